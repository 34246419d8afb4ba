package com.tallarix.xpression.model;

/**
 *
 * A published value with x, y and z, such as a position, rotation, scale or pivot
 */
public class Vector3D
{
	private float x;
	private float y;
	private float z;

	public Vector3D(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public float getZ()
	{
		return z;
	}
}
