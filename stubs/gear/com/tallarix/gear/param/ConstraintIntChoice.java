/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

public class ConstraintIntChoice extends ConstraintNumber
{
	private final NamedChoice[] choices;

	public ConstraintIntChoice(NamedChoice[] choices)
	{
		this.choices = choices;
	}
}
