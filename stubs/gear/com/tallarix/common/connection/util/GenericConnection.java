/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.connection.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection that hands what arrives to its processor. start() makes the first attempt
 * before it returns; a failed or lost connection is tried again every second until
 * destroyConnection().
 */
public class GenericConnection
{
	public interface ICommandProcessor
	{
		void connected(Socket socket, DataInputStream in, DataOutputStream out);

		/** Reads and handles one command; false stops reading from this socket. */
		boolean readAndProcessCommand(Socket socket, DataInputStream in, DataOutputStream out) throws IOException;

		void disconnected(Socket socket);
	}

	private final String host;
	private final int port;
	private ICommandProcessor processor;
	private volatile boolean started;
	private volatile boolean destroyed;
	private volatile Socket socket;

	public GenericConnection(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProcessor(ICommandProcessor processor)
	{
		this.processor = processor;
	}

	public void start()
	{
		started = true;
		connect();
		Thread reader = new Thread(this::readLoop, "connection " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	private void connect()
	{
		Socket s = new Socket();
		try
		{
			s.connect(new InetSocketAddress(host, port), 2000);
			socket = s;
			processor.connected(s, new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
		}
		catch (IOException e)
		{
			close(s);
		}
	}

	private void readLoop()
	{
		while (!destroyed)
		{
			Socket s = socket;
			if (s == null)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (!destroyed)
				{
					connect();
				}
				continue;
			}
			try
			{
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				while (!destroyed && processor.readAndProcessCommand(s, in, out))
				{
				}
			}
			catch (IOException e)
			{
			}
			close(s);
			socket = null;
			processor.disconnected(s);
		}
	}

	private static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	public void destroyConnection()
	{
		destroyed = true;
		Socket s = socket;
		if (s != null)
		{
			close(s);
		}
	}

	public boolean isStarted()
	{
		return started;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}
}
