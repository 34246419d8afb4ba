/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A device's settings (address, port, node-name, ...), all kept as strings. */
public class ConnectionSettings
{
	private final Map<String, String> settings = new ConcurrentHashMap<>();

	/** Pairs of name and value. */
	public ConnectionSettings(String[][] pairs)
	{
		for (String[] pair : pairs)
		{
			settings.put(pair[0], pair[1]);
		}
	}

	public boolean hasSetting(String name)
	{
		return settings.containsKey(name);
	}

	public String getSetting(String name)
	{
		return settings.get(name);
	}

	public String getPersistentSetting(String name)
	{
		return settings.get(name);
	}

	public void setPersistentSetting(String name, String value)
	{
		settings.put(name, value);
	}
}
