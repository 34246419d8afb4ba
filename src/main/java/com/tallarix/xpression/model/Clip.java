package com.tallarix.xpression.model;

/**
 *
 * Represents one clip from the clip store
 */
public class Clip
{
	private int id;
	private String name;
	private String guid;

	public Clip(int id, String name, String guid)
	{
		this.id = id;
		this.name = name;
		this.guid = guid;
	}

	public String getName()
	{
		return name;
	}

	public String getGuid()
	{
		return guid;
	}
}
