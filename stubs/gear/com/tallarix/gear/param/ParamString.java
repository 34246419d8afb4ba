/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

public class ParamString extends Param<String>
{
	ParamString(ObjectID oid)
	{
		super(oid, new String[0], null);
	}

	public ParamString(Device device, String name, ObjectID oid, int readOnly, int type, int widget, String[] value, int minLength, int maxLength, ConstraintString constraint)
	{
		super(oid, value, constraint);
	}

	@Override
	protected String convert(Object o) throws ParameterEncodingException
	{
		if (o == null || o instanceof String)
		{
			return (String) o;
		}
		throw wrongKind(o);
	}

	@Override
	protected String parse(String s)
	{
		return s;
	}

	@Override
	protected String[] newArray(int length)
	{
		return new String[length];
	}
}
