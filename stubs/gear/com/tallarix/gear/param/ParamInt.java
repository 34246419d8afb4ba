/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamInt extends Param<Integer>
{
	ParamInt(ObjectID oid)
	{
		super(oid, new Integer[0], null);
	}

	public ParamInt(Device device, String name, ObjectID oid, int readOnly, int type, int widget, Integer[] value, int precision, ConstraintNumber constraint)
	{
		super(oid, value, constraint);
	}

	public ParamInt(Device device, String name, ObjectID oid, int readOnly, int type, int widget, Integer[] value, int precision)
	{
		this(device, name, oid, readOnly, type, widget, value, precision, null);
	}

	@Override
	protected Integer convert(Object o) throws ParameterEncodingException
	{
		if (o instanceof Number)
		{
			return ((Number) o).intValue();
		}
		throw wrongKind(o);
	}

	@Override
	protected Integer parse(String s)
	{
		return Integer.valueOf(s.trim());
	}

	@Override
	protected Integer[] newArray(int length)
	{
		return new Integer[length];
	}
}
