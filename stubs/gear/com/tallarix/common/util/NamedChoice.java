/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.util;

/** One choice of a constraint: a value and the name shown for it. */
public class NamedChoice
{
	private final Object value;
	private final String name;

	public NamedChoice(Object value, String name)
	{
		this.value = value;
		this.name = name;
	}
}
