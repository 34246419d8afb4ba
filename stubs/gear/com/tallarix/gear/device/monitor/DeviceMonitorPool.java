/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device.monitor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ticks each added monitor's device once a second on one timer thread. */
public class DeviceMonitorPool
{
	private final List<DeviceMonitor> monitors = new CopyOnWriteArrayList<>();

	public DeviceMonitorPool()
	{
		new Timer("device monitor", true).schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				for (DeviceMonitor m : monitors)
				{
					try
					{
						m.tick();
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, 1000, 1000);
	}

	public void addDevice(DeviceMonitor monitor)
	{
		monitors.add(monitor);
	}

	public void removeDevice(DeviceMonitor monitor)
	{
		monitors.remove(monitor);
	}
}
