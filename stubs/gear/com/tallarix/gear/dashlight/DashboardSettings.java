/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.device.Device;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DashboardSettings
{
	private static final FrameConnectionManager frameConnectionManager = new FrameConnectionManager();

	public static FrameConnectionManager getFrameConnectionManager()
	{
		return frameConnectionManager;
	}

	/** The devices the host has connected. */
	public static class FrameConnectionManager
	{
		private final Set<Device> devices = ConcurrentHashMap.newKeySet();

		public void registerDevice(Device device)
		{
			devices.add(device);
		}

		public void unregisterDevice(Device device)
		{
			devices.remove(device);
		}
	}
}
