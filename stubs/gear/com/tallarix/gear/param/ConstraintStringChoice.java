/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.ExternalObject;

/** A list of allowed strings, which a panel may also fetch as an external object. */
public class ConstraintStringChoice extends ConstraintString
{
	private final String[] choices;
	private ExternalObject externalObject;

	public ConstraintStringChoice(String[] choices)
	{
		this.choices = choices;
	}

	public String[] getChoices()
	{
		return choices;
	}

	public ExternalObject getExternalObject()
	{
		return externalObject;
	}

	public void setExternalObject(ExternalObject externalObject)
	{
		this.externalObject = externalObject;
	}
}
