/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import java.util.HashMap;
import java.util.Map;

/**
 * A param whose values are rows of named fields. Each field of a row can be reached as its own
 * param, "<oid>.<row>.<field>", and a field holding rows reaches further the same way.
 */
public class ParamStruct extends Param<Map<String, Object>>
{
	/** Field name to "INT32", "FLOAT32", "STRING", or the template of nested rows. */
	private final Map<String, Object> template;

	public ParamStruct(ObjectID oid, Map<String, Object>[] rows, Map<String, Object> template)
	{
		super(oid, rows, null);
		this.template = template;
	}

	/**
	 * The param of "<row>.<field>" (or "<row>.<field>.<row>.<field>" for nested rows), or null when
	 * there is no such row or field.
	 */
	@SuppressWarnings("unchecked")
	public Param<?> locate(String path)
	{
		String[] parts = path.split("\\.", 3);
		try
		{
			Map<String, Object> row = getValue(Integer.parseInt(parts[0]));
			Object kind = template.get(parts[1]);
			Object value = row.get(parts[1]);
			ObjectID oid = OIDUtils.getFrom(getOid() + "." + parts[0] + "." + parts[1]);
			Param<?> field;
			if (kind instanceof Map || value instanceof Map[])
			{
				field = new ParamStruct(oid, new Map[0], kind instanceof Map ? (Map<String, Object>) kind : new HashMap<>());
			}
			else if ("INT32".equals(kind) || value instanceof Integer)
			{
				field = new ParamInt(oid);
			}
			else if ("FLOAT32".equals(kind) || value instanceof Float || value instanceof Double)
			{
				field = new ParamFloat(oid);
			}
			else
			{
				field = new ParamString(oid);
			}
			field.setValue(null, value, UpdateType.Init);
			field.bindToRow(row, parts[1]);
			if (parts.length < 3)
			{
				return field;
			}
			return field instanceof ParamStruct ? ((ParamStruct) field).locate(parts[2]) : null;
		}
		catch (RuntimeException | ParameterEncodingException e)
		{
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, Object> convert(Object o) throws ParameterEncodingException
	{
		if (o instanceof Map)
		{
			return (Map<String, Object>) o;
		}
		throw wrongKind(o);
	}

	@Override
	protected Map<String, Object> parse(String s) throws ParameterEncodingException
	{
		throw wrongKind(s);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, Object>[] newArray(int length)
	{
		return new Map[length];
	}
}
