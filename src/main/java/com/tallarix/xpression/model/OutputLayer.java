/*
 * Describes one layer of an output as a layer number, the scene name on it and a take id;
 * Output.setLayers makes placeholder layers with an empty scene name and take id 0 to fill missing
 * numbers.
 */
package com.tallarix.xpression.model;

/**
 *
 * Represents a layer of an output that is determined by the stage
 */
public class OutputLayer
{
	private int layer;
	private String sceneName;
	private int takeid;

	public OutputLayer(int l, String s, int t)
	{
		this.setLayer( l );
		this.setSceneName( s );
		this.setTakeid( t );
	}

	public String getSceneName()
	{
		return sceneName;
	}

	public void setSceneName( String sceneName )
	{
		this.sceneName = sceneName;
	}

	public int getTakeid()
	{
		return takeid;
	}

	public void setTakeid( int takeid )
	{
		this.takeid = takeid;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer( int layer )
	{
		this.layer = layer;
	}
}
