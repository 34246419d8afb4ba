/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A frame holding devices; its status is the worst of theirs. */
public class GearFrame
{
	private final ConnectionSettings settings;
	private final List<Device> devices = new CopyOnWriteArrayList<>();

	public GearFrame(ConnectionSettings settings)
	{
		this.settings = settings;
	}

	public void addDevice(Device device)
	{
		devices.add(device);
	}

	void removeDevice(Device device)
	{
		devices.remove(device);
	}

	public List<Device> getDevices()
	{
		return devices;
	}

	public int getStatus()
	{
		int status = 0;
		for (Device d : devices)
		{
			status = Math.max(status, d.getStatus());
		}
		return status;
	}

	public String getStatusText()
	{
		return devices.size() + " device(s)";
	}

	String getNodeName()
	{
		return settings.getSetting("node-name");
	}
}
