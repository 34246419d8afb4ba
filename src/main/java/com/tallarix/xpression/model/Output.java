package com.tallarix.xpression.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 *
 * Represents a row from the output table of the Scene DB
 */
public class Output
{
	private int id;
	private String name;
	private String description;

	private Collection<OutputLayer> layers;

	public Output(int id, String name, String description, Collection<OutputLayer> layers)
	{
		this.setId(id);
		this.setName(name);
		this.setDescription(description);
		this.setLayers(layers);

	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Returns a new empty list when layers is null, so anything added to that list is not kept.
	 */
	public Collection<OutputLayer> getLayers()
	{
		if(layers==null)
		{
			return new ArrayList<OutputLayer>();
		}
		return layers;
	}

	/**
	 * Rebuilds the layer list so it always holds layers -3 through 3 plus any others in l, in
	 * ascending order.
	 */
	public void setLayers( Collection<OutputLayer> l )
	{
		//make sure there are at least 3,2,1,0,-1,-2,-3
		//lWith123 is the new list of layers
		ArrayList<OutputLayer> lWith123 = new ArrayList<OutputLayer>();
		//collects all the layer numbers, the defaults plus those that are in l
		ArrayList<Integer> layersToAdd = new ArrayList<Integer>();
		layersToAdd.add(-3);//this will be added by default
		layersToAdd.add(-2);//this will be added by default
		layersToAdd.add(-1);//this will be added by default
		layersToAdd.add(0);//this will be added by default
		layersToAdd.add(1);//this will be added by default
		layersToAdd.add(2);//this will be added by default
		layersToAdd.add(3);//this will be added by default



		// A layer number already in the list is not added twice, so duplicates in l keep a single
		// slot.
		for(OutputLayer ol : l)
		{
			if(!layersToAdd.contains(ol.getLayer()))
			{
				layersToAdd.add(ol.getLayer());
			}
		}
		//sort them in ascending order
		Collections.sort(layersToAdd);
		//now add them all
		for(Integer i : layersToAdd)
		{
			Boolean found = false;
			//add the actual layer
			for(OutputLayer ol : l)
			{
				//if the layer number is the same add the existing layer
				if(ol.getLayer() == i)
				{
					lWith123.add(ol);
					found = true;//flag so we don't need to add a new one
					break;//since we found it we don't need to search more
				}
			}
			if(!found)
			{
				// Placeholder layer with an empty scene name and take id 0.
				lWith123.add(new OutputLayer(i, "", 0));
			}
		}
		//lWith123 contains at least -3,-2,-1,0,1,2,3
		//point the output to lWith123
		layers = lWith123;
	}
}
