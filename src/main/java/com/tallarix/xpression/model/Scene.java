/*
 * Holds a scene's id, uid, name and size, set once by the constructor and read back unchanged;
 * sceneid and uid are two separate numbers, and nothing here ties one to the other.
 */
package com.tallarix.xpression.model;

/**
 *
 * Represents one scene of the first project
 */
public class Scene
{
	private int sceneid;
	private int uid;
	private String name;
	private int width;
	private int height;

	public Scene(int sceneid, int uid, String name, int width, int height)
	{
		this.sceneid = sceneid;
		this.uid = uid;
		this.name = name;
		this.width = width;
		this.height = height;
	}

	public int getSceneid()
	{
		return sceneid;
	}

	public int getUid()
	{
		return uid;
	}

	public String getName()
	{
		return name;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
