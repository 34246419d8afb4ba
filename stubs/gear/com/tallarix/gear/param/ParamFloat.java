/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamFloat extends Param<Float>
{
	ParamFloat(ObjectID oid)
	{
		super(oid, new Float[0], null);
	}

	public ParamFloat(Device device, String name, ObjectID oid, int readOnly, int type, int widget, Float[] value, int precision, ConstraintNumber constraint)
	{
		super(oid, value, constraint);
	}

	@Override
	protected Float convert(Object o) throws ParameterEncodingException
	{
		if (o instanceof Number)
		{
			return ((Number) o).floatValue();
		}
		throw wrongKind(o);
	}

	@Override
	protected Float parse(String s)
	{
		return Float.valueOf(s.trim());
	}

	@Override
	protected Float[] newArray(int length)
	{
		return new Float[length];
	}
}
