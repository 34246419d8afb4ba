/*
 * Creates a fresh device before each test and closes it afterwards; the device gets the node name
 * Studio A and a localhost port where nothing is listening.
 */
package com.tallarix.xpression.device;

import com.tallarix.common.connection.ConnectionSettings;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A device created as the host creates it, for a port where nothing listens. */
public abstract class OfflineDeviceFixture
{
	protected XPressionDevice device;

	@BeforeEach
	void startDevice() throws Exception
	{
		device = deviceWithoutServer(false);
	}

	@AfterEach
	void closeDevice()
	{
		device.close();
	}

	protected static XPressionDevice deviceWithoutServer(boolean hideDevice) throws IOException
	{
		int port;
		// Binding port 0 lets the system pick a free port, which is released again at once, so the
		// device's connection attempts find no listener there.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		return new XPressionDevice(0, new XPressionFrame(), new ConnectionSettings(
				new String[][] { { "address", "localhost" }, { "port", "" + port }, { "node-name", "Studio A" } }), hideDevice);
	}
}
