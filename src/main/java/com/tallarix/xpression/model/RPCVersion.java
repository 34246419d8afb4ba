/*
 * Mutable holder for an RPC name and its major, minor, release and build numbers, filled only
 * through setters since there is no constructor taking them.
 */
package com.tallarix.xpression.model;

public class RPCVersion
{
	/**
	 * Until the setters run, the name is null and the four numbers are 0.
	 */
	private String rpc_name;
	private int rpc_major_ver;
	private int rpc_minor_ver;
	private int rpc_release;
	private int rpc_build;

	public String getRpc_name()
	{
		return rpc_name;
	}

	public void setRpc_name( String rpc_name )
	{
		this.rpc_name = rpc_name;
	}

	public int getRpc_major_ver()
	{
		return rpc_major_ver;
	}

	public void setRpc_major_ver( int rpc_major_ver )
	{
		this.rpc_major_ver = rpc_major_ver;
	}

	public int getRpc_minor_ver()
	{
		return rpc_minor_ver;
	}

	public void setRpc_minor_ver( int rpc_minor_ver )
	{
		this.rpc_minor_ver = rpc_minor_ver;
	}

	public int getRpc_build()
	{
		return rpc_build;
	}

	public void setRpc_build( int rpc_build )
	{
		this.rpc_build = rpc_build;
	}

	public int getRpc_release()
	{
		return rpc_release;
	}

	public void setRpc_release( int rpc_release )
	{
		this.rpc_release = rpc_release;
	}
}
