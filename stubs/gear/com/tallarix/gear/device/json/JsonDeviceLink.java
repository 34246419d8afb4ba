/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device.json;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintStringChoice;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.ParamStruct;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds a device's params from its JSON description. */
public class JsonDeviceLink
{
	private static final JsonDeviceLink single = new JsonDeviceLink();

	public static JsonDeviceLink getDefault()
	{
		return single;
	}

	/**
	 * Puts one param on the device for each entry of payload's "params": oid, name, type (STRING,
	 * INT32, FLOAT32 or STRUCT), value (one or a list), access, and for a struct the template of its
	 * rows' fields.
	 */
	@SuppressWarnings("unchecked")
	public void initDevice(Device device, Map<String, Object> payload) throws ParameterEncodingException
	{
		for (Object entry : (List<Object>) payload.get("params"))
		{
			Map<String, Object> p = (Map<String, Object>) entry;
			ObjectID oid = OIDUtils.getFrom((String) p.get("oid"));
			String name = (String) p.get("name");
			int access = ((Number) p.getOrDefault("access", 0)).intValue();
			Param<?> param;
			switch ((String) p.get("type"))
			{
			case "INT32":
				param = new ParamInt(device, name, oid, access, 0, 0, new Integer[0], 0);
				break;
			case "FLOAT32":
				param = new ParamFloat(device, name, oid, access, 0, 0, new Float[0], 0, null);
				break;
			case "STRUCT":
				param = new ParamStruct(oid, new Map[0], (Map<String, Object>) p.getOrDefault("template", new HashMap<>()));
				break;
			default:
				param = new ParamString(device, name, oid, access, 0, 0, new String[0], 0, 0, null);
			}
			param.setValue(device, param.toSimpleObject(p.get("value")), Param.UpdateType.Init);
			device.putParam(param);
		}
	}

	/** The constraint's kind and, for a string choice, its choices. */
	public static Map<String, Object> serializeConstraint(Constraint constraint)
	{
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", constraint.getClass().getSimpleName());
		if (constraint instanceof ConstraintStringChoice)
		{
			m.put("choices", Arrays.asList(((ConstraintStringChoice) constraint).getChoices()));
		}
		return m;
	}
}
