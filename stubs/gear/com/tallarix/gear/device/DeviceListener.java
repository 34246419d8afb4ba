/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

public interface DeviceListener
{
	void statusChanged(Device device);

	void deviceChanged(Device device);

	void deviceClosed(Device device);
}
