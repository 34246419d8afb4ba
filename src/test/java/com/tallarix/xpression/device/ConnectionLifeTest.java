package com.tallarix.xpression.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.gear.param.Param;
import com.tallarix.xpression.ogscript.XPressionConnectionManager;
import com.tallarix.xpressionserver.XPressionServerStub;

import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Heartbeat, losing and finding the server, reconnect, reload and close. */
class ConnectionLifeTest extends ServerFixture
{
	@Test
	void heartbeatAfterFiveQuietSeconds() throws InterruptedException
	{
		long lastTx;
		// Polls once a second until the last send time stops changing, so the quiet period is
		// measured only after the start-up traffic has ended.
		do
		{
			lastTx = device.getCommandSender().getLastTxTime();
			Thread.sleep(1000);
		}
		while (lastTx != device.getCommandSender().getLastTxTime());
		long quietSince = lastTx;
		await(() -> device.getCommandSender().getLastTxTime() > quietSince, "a version request");
		long gap = device.getCommandSender().getLastTxTime() - quietSince;
		// The next send must come between 5 and 7 seconds after the last one; the upper bound
		// leaves room for timing slack.
		assertTrue(gap >= 5000 && gap < 7000, "sent after " + gap + " ms");
	}

	@Test
	void offlineWhileTheServerIsGoneOnlineWhenItIsBack() throws Exception
	{
		int port = server.getPort();
		server.close();
		await(() -> !device.isOnline(), "offline");
		// A connection check while nothing listens must not bring the device back online.
		device.checkConnection();
		assertFalse(device.isOnline());

		// The new stub reuses the old port, so the device finds it again with its unchanged
		// settings and reloads the take items.
		server = new XPressionServerStub(port, null, 0, new PrintStream(serverOut, true));
		await(device::isOnline, "online again");
		awaitValue("xprn.sequenceitem.take11.name", "Full Title");
	}

	@Test
	void reInitRefreshAllAndRebootReloadEverything() throws Exception
	{
		CommandSender before = device.getCommandSender();
		device.reInitDevice();
		// reInitDevice replaces the command sender, so a different object shows that a new
		// connection was made.
		assertNotSame(before, device.getCommandSender());
		awaitValue("xprn.sequenceitem.take11.name", "Full Title");

		// The version name is blanked first, so that awaitValue can only pass once refreshAll has
		// fetched it again.
		device.locateParam("xprn.rpcversion.name").setValue(device, "", Param.UpdateType.Report);
		device.refreshAll();
		awaitValue("xprn.rpcversion.name", "XPression RPC");
		awaitValue("xprn.sequenceitem.take11.name", "Full Title");

		// After a reboot, and again after a second reInitDevice, both the sequencer items and the
		// published fields load again.
		device.reboot();
		awaitValue("xprn.sequenceitem.take10.name", "Anchor Name");
		device.reInitDevice();
		awaitValue("xprn.publishedfields.take11.Title.text", "Tonight");
	}

	@Test
	void closingTheLastDeviceClosesItsConnection()
	{
		CommandSender sender = device.getCommandSender();
		device.close();
		// With its only device closed, the connection manager holds no connection for this host
		// and port, and the old sender is disconnected.
		assertNull(XPressionConnectionManager.getConnection("localhost", server.getPort()));
		assertFalse(sender.isConnected());
	}
}
