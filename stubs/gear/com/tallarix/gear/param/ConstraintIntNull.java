/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

/** Any integer is allowed. */
public class ConstraintIntNull extends ConstraintNumber
{
}
