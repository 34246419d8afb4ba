/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device.monitor;

public class DeviceMonitor
{
	private final IMonitoredDevice device;

	public DeviceMonitor(IMonitoredDevice device)
	{
		this.device = device;
	}

	void tick()
	{
		device.tickOnline();
	}
}
