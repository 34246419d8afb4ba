/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A device's params by id; it may be read while another thread changes it. */
public class ParamTable implements Iterable<Param<?>>
{
	private final Map<ObjectID, Param<?>> params = new ConcurrentHashMap<>();

	public void put(Param<?> param)
	{
		params.put(param.getOid(), param);
	}

	public Param<?> get(ObjectID oid)
	{
		return params.get(oid);
	}

	public void delete(Param<?> param)
	{
		params.remove(param.getOid());
	}

	public Iterator<ObjectID> keys()
	{
		return params.keySet().iterator();
	}

	@Override
	public Iterator<Param<?>> iterator()
	{
		return params.values().iterator();
	}
}
