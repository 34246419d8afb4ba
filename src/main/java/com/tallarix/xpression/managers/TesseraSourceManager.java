/*
 * Holds the source list keyed by GUID, so adding a source with a known GUID replaces it, and
 * answers lookups from GUID to name or numeric ID.
 */
package com.tallarix.xpression.managers;

import com.tallarix.xpression.model.TesseraSource;

import java.util.HashMap;
import java.util.Map;

public class TesseraSourceManager
{
	private Map<String,TesseraSource> sources;
	
	public TesseraSourceManager()
	{
		sources = new HashMap<String,TesseraSource>();
	}

	public void clearSources()
	{
		sources.clear();
	}

	public void addSource(String name, String guid, int count)
	{
		if(!sources.containsKey(guid))
		{
			sources.put(guid, new TesseraSource(name,guid,count));
		}
		else
		{
			sources.replace(guid, new TesseraSource(name,guid,count));
		}
	}

	public String getSourceWithID(String guid)
	{
		if(sources.containsKey(guid))
		{
			return sources.get(guid).getName();
		}
		
		// Unknown GUIDs give an empty name here and -1 from getIDforUID.
		return "";
	}

	public int getIDforUID(String guid)
	{
		if(sources.containsKey(guid))
		{
			return sources.get(guid).getId();
		}
		
		return -1;
	}

	/**
	 * Places each name at the index of its source's ID, so the IDs must be below the number of
	 * sources to fit; if two sources share an ID, the later one in map order overwrites the first.
	 * Returns null rather than an empty array when there are no sources.
	 */
	public String[] getSources()
	{
		if(sources.size() == 0)
		{
			return null;
		}
		
		String[] retsources = new String[sources.size()];
		for(String key : sources.keySet())
		{
			TesseraSource item = sources.get(key);
			int index = item.getId();
			retsources[index] = item.getName();
		}
		return retsources;
	}

	
}
