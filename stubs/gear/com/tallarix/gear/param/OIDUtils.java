/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

public class OIDUtils
{
	/** "0x.." strings are numeric ids, the same as getFrom(int) with that number. */
	public static ObjectID getFrom(String oid)
	{
		if (oid.startsWith("0x"))
		{
			return getFrom(Integer.parseInt(oid.substring(2), 16));
		}
		return new ObjectID(oid);
	}

	public static ObjectID getFrom(int oid)
	{
		return new ObjectID(oid);
	}
}
