/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.gear.param.ObjectID;

/** Files a device hands to panels (icons, layouts, lists), kept as bytes. */
public class ExternalObject
{
	private final ObjectID oid;
	private final byte[][] bytes;
	private final String type;
	private boolean showStatus;

	public ExternalObject(ObjectID oid, int count)
	{
		this(oid, count, null);
	}

	public ExternalObject(ObjectID oid, int count, String type)
	{
		this.oid = oid;
		this.bytes = new byte[count][];
		this.type = type;
	}

	public void setBytes(byte[] data, int index)
	{
		bytes[index] = data;
	}

	public byte[] getBytes(int index)
	{
		return bytes[index];
	}

	public String getType()
	{
		return type;
	}

	public void setShowStatus(boolean showStatus)
	{
		this.showStatus = showStatus;
	}
}
