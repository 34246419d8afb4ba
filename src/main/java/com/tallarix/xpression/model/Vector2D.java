package com.tallarix.xpression.model;

/**
 *
 * A published value with x and y, such as a texture position
 */
public class Vector2D
{
	private float x;
	private float y;

	public Vector2D(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}
}
