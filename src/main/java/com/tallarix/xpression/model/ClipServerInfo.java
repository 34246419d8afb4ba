package com.tallarix.xpression.model;

/**
 *
 * Host, HTTP port and SSL support of the clip server, as reported by XPression
 */
public class ClipServerInfo
{
	private String hostname;
	private int port;
	private int supportsSSL;

	public String getHostname()
	{
		return hostname;
	}

	public void setHostname( String hostname )
	{
		this.hostname = hostname;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int port )
	{
		this.port = port;
	}

	public int getSupportsSSL()
	{
		return supportsSSL;
	}

	public void setSupportsSSL( int supportsSSL )
	{
		this.supportsSSL = supportsSSL;
	}
}
