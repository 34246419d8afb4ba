/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

public class ConstraintIntRange extends ConstraintNumber
{
	private final int min;
	private final int max;

	public ConstraintIntRange(int min, int max)
	{
		this.min = min;
		this.max = max;
	}
}
