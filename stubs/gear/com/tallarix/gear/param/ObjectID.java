/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

/** A param's id: a number (written "0xFF16") or a string such as "xprn.outputs". */
public class ObjectID
{
	private final String strOID;

	ObjectID(String strOID)
	{
		this.strOID = strOID;
	}

	ObjectID(int oid)
	{
		this(String.format("0x%04X", oid));
	}

	public String getStrOID()
	{
		return strOID;
	}

	@Override
	public String toString()
	{
		return strOID;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ObjectID && ((ObjectID) o).strOID.equals(strOID);
	}

	@Override
	public int hashCode()
	{
		return strOID.hashCode();
	}
}
