/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

/** Marks a device that a user may remove from its frame at any time. */
public interface IAlwaysRemovableDevice
{
}
