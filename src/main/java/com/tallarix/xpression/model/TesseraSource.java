package com.tallarix.xpression.model;

/**
 *
 * Represents one Tessera source; id is its position in the source list
 */
public class TesseraSource
{
	private String name;
	private String guid;
	private int id;

	public TesseraSource(String name, String guid, int id)
	{
		this.name = name;
		this.guid = guid;
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public int getId()
	{
		return id;
	}
}
