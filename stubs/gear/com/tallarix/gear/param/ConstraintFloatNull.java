/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

/** Any float is allowed; the precision is how many decimals a panel shows. */
public class ConstraintFloatNull extends ConstraintNumber
{
	private int displayPrecision;

	public void setDisplayPrecision(int displayPrecision)
	{
		this.displayPrecision = displayPrecision;
	}
}
