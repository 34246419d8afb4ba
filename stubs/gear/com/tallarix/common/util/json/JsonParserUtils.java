/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/** JSON reading and writing, handed on to Jackson. */
public class JsonParserUtils
{
	private static final JsonParserUtils single = new JsonParserUtils();
	private final ObjectMapper mapper = new ObjectMapper();

	public static JsonParserUtils getDefault()
	{
		return single;
	}

	public Map<String, Object> jsonToMap(String json) throws JsonProcessingException
	{
		return mapper.readValue(json, new TypeReference<Map<String, Object>>()
		{
		});
	}

	public String serializeJSON(Map<String, Object> map)
	{
		try
		{
			return mapper.writeValueAsString(map);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
