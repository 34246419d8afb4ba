/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.lnf;

/** The host's UI mode, from the system properties gear.touch and gear.narrow. */
public class UIUtils
{
	public static boolean isTouchUI()
	{
		return Boolean.getBoolean("gear.touch");
	}

	public static boolean isNarrowMode()
	{
		return Boolean.getBoolean("gear.narrow");
	}
}
