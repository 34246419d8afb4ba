package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.xpressionserver.XPressionServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the server stand-in on a free port and a device joined to it the way the host joins it. */
public abstract class ServerFixture
{
	protected final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
	/**
	 * Not final, because a test may close the server and put a new one on the same port.
	 */
	protected XPressionServerStub server;
	protected XPressionFrame frame;
	protected XPressionDevice device;

	@BeforeEach
	void startServerAndDevice() throws Exception
	{
		server = new XPressionServerStub(0, null, 0, new PrintStream(serverOut, true));
		device = newDevice(server.getPort());
		// Take 20's name and take 11's published field are waited for so that tests start only
		// once both have loaded.
		awaitValue("xprn.sequenceitem.take20.name", "Intro Clip");
		await(() -> device.locateParam("xprn.publishedfields.take11.Title.text") != null);
	}

	@AfterEach
	void closeDeviceAndServer() throws Exception
	{
		// A test may already have closed the device, so it is closed only if it is still open.
		if (!device.isClosed())
		{
			device.close();
		}
		server.close();
	}

	protected XPressionDevice newDevice(int port)
	{
		frame = new XPressionFrame();
		return new XPressionDevice(0, frame, new ConnectionSettings(
				new String[][] { { "address", "localhost" }, { "port", "" + port }, { "node-name", "Studio A" } }));
	}

	/** Runs a command as a user runs it in the host, with name and value pairs as its arguments. */
	protected void command(String id, Object... nameValues)
	{
		Map<String, Object> args = new HashMap<>();
		// Arguments are read in pairs, so command("cmds.take", "takeid", 10) gives the map
		// takeid=10; no arguments give an empty map.
		for (int i = 0; i < nameValues.length; i += 2)
		{
			args.put((String) nameValues[i], nameValues[i + 1]);
		}
		device.executeCommand(new Command(OIDUtils.getFrom(id), args));
	}

	/** A user's change of a param, as the host relays it. */
	protected void set(String oid, Object value) throws ParameterEncodingException
	{
		device.requestParamChange(device.locateParam(oid), value);
	}

	protected Object value(String oid)
	{
		Param<?> p = device.locateParam(oid);
		// Returns null for a param that does not exist, which lets tests wait for params still to
		// be created and for deleted ones to vanish.
		return p == null ? null : p.getValue(0);
	}

	protected void awaitValue(String oid, Object expected)
	{
		await(() -> Objects.equals(expected, value(oid)), oid + " = " + expected);
	}

	protected static void await(BooleanSupplier condition)
	{
		await(condition, "condition");
	}

	public static void await(BooleanSupplier condition, String what)
	{
		// Checks the condition every 20 ms and fails after 10 seconds; a condition that is already
		// true returns at once without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test rather than being ignored.
				fail(e);
			}
		}
	}
}
