/*
 * Holds one material's guid, id, lock and visibility flags, folder id and name; the constructor
 * sets them all, yet only the name can be read back.
 */
package com.tallarix.xpression.model;

/**
 *
 * Represents one material of the first project
 */
public class XpressionMaterial
{
	private String guid;
	private int id;
	private int locked;
	private int visible;
	private int folderid;
	private String name;

	public XpressionMaterial(String guid, int id, int locked, int visible, int folderid, String name)
	{
		this.guid = guid;
		this.id = id;
		this.locked = locked;
		this.visible = visible;
		this.folderid = folderid;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
