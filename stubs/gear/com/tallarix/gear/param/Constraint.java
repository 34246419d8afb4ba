/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

public abstract class Constraint
{
}
