/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.common.util.NamedChoice;

/** String values with a label each; free text is allowed when the flag is true. */
public class ConstraintStringStringChoice extends ConstraintString
{
	private final NamedChoice[] choices;
	private final boolean allowFreeText;

	public ConstraintStringStringChoice(NamedChoice[] choices, boolean allowFreeText)
	{
		this.choices = choices;
		this.allowFreeText = allowFreeText;
	}
}
