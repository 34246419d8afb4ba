/*
 * Holds a sequencer group's name, take id and description together with its take items; unlike the
 * other model classes, every field here also has a setter.
 */
package com.tallarix.xpression.model;

import java.util.Collection;

/**
 *
 * Represents a group of the sequencer and the take items in it
 */
public class SequenceGroup
{
	private String name;
	private int takeid;
	private String description;
	/**
	 * The constructor and setItems store the caller's collection itself, so changes made through
	 * it or through getItems show on both sides; a null collection is stored as it is.
	 */
	private Collection<SequenceItem> items;

	public SequenceGroup(String name, int takeid, String description, Collection<SequenceItem> items)
	{
		this.name = name;
		this.takeid = takeid;
		this.description = description;
		this.items = items;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getTakeid()
	{
		return takeid;
	}

	public void setTakeid( int takeid )
	{
		this.takeid = takeid;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public Collection<SequenceItem> getItems()
	{
		return items;
	}

	public void setItems( Collection<SequenceItem> items )
	{
		this.items = items;
	}
}
