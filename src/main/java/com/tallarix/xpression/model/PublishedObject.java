package com.tallarix.xpression.model;

import java.util.Collection;

/**
 * Represents one row from the Published table in the Scene DB.
 * Currently it is only used for the values in published objects.
 * A Row in the DB has the following data.
 * name will be something like Published-1-Y1LVM.Lower_Third
 * id will be 1
 * items will NOT be filled in by an initial select queries. Lazy loading will be used.
 * items will be stored in binary in the db
 *
 */
public class PublishedObject
{
	private Integer id;
	private String name;
	private Collection<OnePublishedField> items;

	public PublishedObject(String name, Integer id, Collection<OnePublishedField> items)
	{
		this.name = name;
		this.id = id;
		this.items = items;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId( Integer id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Keeps only letters, digits, dot, underscore, slash and hyphen, e.g. "Published-1-Y1LVM.Lower
	 * Third" becomes "Published-1-Y1LVM.LowerThird".
	 */
	public String getNameNoSpace()
	{
		//this needs to be the same regex as OGLRenderer
		return name.replaceAll("[^A-Za-z0-9\\.\\_/-]","");
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Collection<OnePublishedField> getItems()
	{
		return items;
	}

	/**
	 * items may stay null until it is loaded later, so callers of getItems must allow for null.
	 */
	public void setItems( Collection<OnePublishedField> items )
	{
		this.items = items;
	}
}
