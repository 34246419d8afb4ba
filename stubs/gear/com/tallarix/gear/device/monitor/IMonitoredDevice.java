/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device.monitor;

public interface IMonitoredDevice
{
	/** Called every second; true while the device is online. */
	boolean tickOnline();
}
