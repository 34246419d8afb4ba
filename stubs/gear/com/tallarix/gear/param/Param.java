/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A device parameter: an id, an array of values of one kind and a constraint. A param that stands
 * for a field of a struct row writes every change back into that row.
 */
public abstract class Param<T>
{
	public enum UpdateType
	{
		Init, Report, SetResponse
	}

	private final ObjectID oid;
	private T[] value;
	private Constraint constraint;
	private Map<String, Object> row;
	private String field;

	protected Param(ObjectID oid, T[] value, Constraint constraint)
	{
		this.oid = oid;
		this.value = value;
		this.constraint = constraint;
	}

	/** One value converted to this param's kind; a value of another kind throws. */
	protected abstract T convert(Object o) throws ParameterEncodingException;

	/** A typed or saved string read as this param's kind. */
	protected abstract T parse(String s) throws ParameterEncodingException;

	protected abstract T[] newArray(int length);

	public ObjectID getOid()
	{
		return oid;
	}

	public synchronized T[] getValue()
	{
		return value;
	}

	public synchronized T getValue(int index)
	{
		return value[index];
	}

	public int getElementCount()
	{
		return getValue().length;
	}

	public Constraint getConstraint()
	{
		return constraint;
	}

	public void replaceConstraint(Constraint oldConstraint, Constraint newConstraint)
	{
		constraint = newConstraint;
	}

	/** Sets all values from one value or an array of them. */
	public synchronized void setValue(Device device, Object newValue, UpdateType type) throws ParameterEncodingException
	{
		Object[] in = newValue instanceof Object[] ? (Object[]) newValue : new Object[] { newValue };
		T[] converted = newArray(in.length);
		for (int i = 0; i < in.length; i++)
		{
			converted[i] = convert(in[i]);
		}
		value = converted;
		writeBack();
	}

	/** Sets the value at one index, growing the array when the index lies past its end. */
	public synchronized void setValue(Device device, Object newValue, int index, UpdateType type) throws ParameterEncodingException
	{
		T converted = convert(newValue);
		if (index >= value.length)
		{
			value = Arrays.copyOf(value, index + 1);
		}
		value[index] = converted;
		writeBack();
	}

	/** A saved String, Number or List turned into a value that setValue takes. */
	public Object toSimpleObject(Object saved) throws ParameterEncodingException
	{
		if (saved instanceof List)
		{
			List<?> list = (List<?>) saved;
			Object[] out = new Object[list.size()];
			for (int i = 0; i < out.length; i++)
			{
				out[i] = toSimpleObject(list.get(i));
			}
			return out;
		}
		if (saved instanceof String)
		{
			try
			{
				return parse((String) saved);
			}
			catch (NumberFormatException e)
			{
				throw new ParameterEncodingException(oid + ": not a number: " + saved);
			}
		}
		return saved;
	}

	void bindToRow(Map<String, Object> row, String field)
	{
		this.row = row;
		this.field = field;
	}

	private void writeBack()
	{
		if (row != null)
		{
			row.put(field, row.get(field) instanceof Object[] ? value : value[0]);
		}
	}

	protected ParameterEncodingException wrongKind(Object o)
	{
		return new ParameterEncodingException(oid + " can't take " + (o == null ? "null" : o.getClass().getSimpleName()));
	}
}
