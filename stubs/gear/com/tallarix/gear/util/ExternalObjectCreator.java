/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.util;

import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.param.OIDUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalObjectCreator
{
	private static final ExternalObjectCreator single = new ExternalObjectCreator();

	public static ExternalObjectCreator getDefault()
	{
		return single;
	}

	/** An external object holding the bytes at url; a missing resource (null url) throws. */
	public ExternalObject createExternalObject(int oid, String type, URL url) throws IOException
	{
		if (url == null)
		{
			throw new IOException("No resource for external object " + oid);
		}
		try (InputStream in = url.openStream())
		{
			ExternalObject eo = new ExternalObject(OIDUtils.getFrom(oid), 1, type);
			eo.setBytes(in.readAllBytes(), 0);
			return eo;
		}
	}

	/** Whether a panel draws the device's status over this icon. */
	public void setShowStatus(ExternalObject eo, boolean show)
	{
		eo.setShowStatus(show);
	}
}
