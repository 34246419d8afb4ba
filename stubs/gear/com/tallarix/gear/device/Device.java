/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

import com.tallarix.gear.device.monitor.DeviceMonitorPool;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamStruct;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device in a frame's slot: its params, listeners, online state and alarm.
 */
public abstract class Device
{
	/** Ticks every monitored device once a second. */
	protected static final DeviceMonitorPool dmp = new DeviceMonitorPool();

	private final int slot;
	private final GearFrame frame;
	private final ParamTable params = new ParamTable();
	private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean online;
	private volatile boolean closed;
	private int alarmLevel;

	public Device(int slot, GearFrame frame)
	{
		this.slot = slot;
		this.frame = frame;
	}

	public abstract void requestParamChange(Param<?> param, int index, Object newValue) throws ParameterEncodingException;

	public abstract ExternalObject getExternalObject(int oid, boolean storeInCache) throws ExternalObjectException;

	public abstract void restorePersistentValues(Map<String, Object> objects) throws ParameterEncodingException;

	public int getSlot()
	{
		return slot;
	}

	public String getLongName()
	{
		return frame.getNodeName();
	}

	public String getBaseURL()
	{
		return frame.getNodeName() + "/" + slot;
	}

	public ParamTable getParams()
	{
		return params;
	}

	public void putParam(Param<?> param)
	{
		params.put(param);
	}

	public Param<?> getParam(ObjectID oid)
	{
		return params.get(oid);
	}

	public Param<?> locateParam(int oid)
	{
		return getParam(OIDUtils.getFrom(oid));
	}

	/** A param by id, or a field of a struct param's row as "<struct oid>.<row>.<field>". */
	public Param<?> locateParam(String oid)
	{
		Param<?> param = getParam(OIDUtils.getFrom(oid));
		for (int dot = oid.lastIndexOf('.'); param == null && dot > 0; dot = oid.lastIndexOf('.', dot - 1))
		{
			Param<?> struct = getParam(OIDUtils.getFrom(oid.substring(0, dot)));
			if (struct instanceof ParamStruct)
			{
				return ((ParamStruct) struct).locate(oid.substring(dot + 1));
			}
		}
		return param;
	}

	/** The host shows no param as read-only. */
	public boolean isReadOnly()
	{
		return false;
	}

	/** A host sends the param's current value to its panels again; the stand-in has none. */
	public void resetParam(Param<?> param)
	{
	}

	public void resetParam(Param<?> param, int index)
	{
	}

	public void addDeviceListener(DeviceListener listener)
	{
		listeners.add(listener);
	}

	public void notifyStatusChanged()
	{
		for (DeviceListener l : listeners)
		{
			l.statusChanged(this);
		}
	}

	public void notifyDeviceChanged()
	{
		for (DeviceListener l : listeners)
		{
			l.deviceChanged(this);
		}
	}

	public boolean isOnline()
	{
		return online;
	}

	public void setOnline(boolean online)
	{
		if (this.online != online)
		{
			this.online = online;
			notifyStatusChanged();
		}
	}

	/** The alarm level is the device's status; a change tells the listeners. */
	public void setAlarmStatus(int level, String text)
	{
		if (alarmLevel != level)
		{
			alarmLevel = level;
			notifyDeviceChanged();
		}
	}

	public int getStatus()
	{
		return alarmLevel;
	}

	public void updateAlarmStatus()
	{
		notifyStatusChanged();
	}

	/** Called once the device's params are built. */
	protected void doInitDevice()
	{
		notifyDeviceChanged();
	}

	/** The host runs a user's command here. */
	public boolean executeCommand(Command command)
	{
		return reallyExecuteCommand(command);
	}

	protected boolean reallyExecuteCommand(Command command)
	{
		return false;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void close()
	{
		closed = true;
		frame.removeDevice(this);
		for (DeviceListener l : listeners)
		{
			l.deviceClosed(this);
		}
	}
}
