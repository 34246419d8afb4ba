/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.util;

public class XMLUtils
{
	/** Escapes &amp; &lt; &gt; &quot; and &apos; for use in XML text and attributes. */
	public static String replaceSpecialCharacters(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
