/*
 * Runs the rosstalkex script object against a local XPressionServerStub. It checks that messages
 * reach the server, that script callbacks report either success or a failed connection, and that
 * connections made under a ScriptContext are removed and disconnected when that context is cleaned
 * up. The first test drives the object from JavaScript through Rhino. The second calls it from
 * Java after a lookup that creates no connection.
 */
package com.tallarix.xpression.ogscript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.context.ScriptContext;
import com.tallarix.xpression.device.CommandSender;
import com.tallarix.xpression.device.ServerFixture;
import com.tallarix.xpressionserver.XPressionServerStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/** The rosstalkex object a panel script gets. */
class RossTalkExScriptTest
{
	@Test
	void scriptSendsCallsBackAndClosesWithItsContext() throws Exception
	{
		ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
		// Whatever the server prints goes to serverOut, and later checks search that text for the
		// sent message.
		XPressionServerStub server = new XPressionServerStub(0, null, 0, new PrintStream(serverOut, true));
		int deadPort;
		// Opening and closing a server socket on port 0 gives a local port that nothing listens
		// on, so sending to it must fail.
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		try
		{
			ScriptContext context = new ScriptContext();
			RossTalkExOGScriptObjectFactory factory = new RossTalkExOGScriptObjectFactory();
			Map<?, ?> templates = (Map<?, ?>) factory.getGlobalScriptTemplates("rosstalkex", context);
			// The first template key must start with the sendMessage call.
			assertTrue(templates.keySet().iterator().next().toString().startsWith("rosstalkex.sendMessage("));
			// Any name other than rosstalkex gives no object.
			assertNull(factory.createGlobalObject("other", context));

			List<String> results = new CopyOnWriteArrayList<>();
			// Rhino ties a Context to the current thread, so each enter needs the exit in the
			// finally block.
			Context cx = Context.enter();
			try
			{
				ScriptableObject scope = cx.initStandardObjects();
				ScriptableObject.putProperty(scope, "rosstalkex", Context.javaToJS(factory.createGlobalObject("rosstalkex", context), scope));
				ScriptableObject.putProperty(scope, "results", Context.javaToJS(results, scope));
				// The callback records its first three arguments: a success flag, the message and
				// a reason, which is null on success.
				cx.evaluateString(scope, "var cb = function(s, m, r, e) { results.add(s + ' ' + m + ' ' + r); };"
						+ "rosstalkex.sendMessage('localhost', " + server.getPort() + ", 'TEXT', cb);"
						+ "rosstalkex.sendMessage('localhost', " + deadPort + ", 'LOST', cb);", "test", 1, null);
			}
			finally
			{
				Context.exit();
			}
			// The callbacks can run after evaluateString returns, so the test waits until both
			// have run and the server has received TEXT.
			ServerFixture.await(() -> results.size() == 2 && serverOut.toString().contains("TEXT"), "both callbacks and the message");
			assertEquals(List.of("true TEXT null", "false LOST Connection to host localhost port " + deadPort + " could not be established"), results);

			// The successful send leaves a connection registered for this host and port.
			CommandSender sender = XPressionConnectionManager.getConnection("localhost", server.getPort());
			assertNotNull(sender);
			// Cleaning up the context removes both registry entries and disconnects the live
			// connection.
			context.cleanUp();
			assertNull(XPressionConnectionManager.getConnection("localhost", server.getPort()));
			assertNull(XPressionConnectionManager.getConnection("localhost", deadPort));
			assertFalse(sender.isConnected());
		}
		finally
		{
			server.close();
		}
	}

	@Test
	void aConnectionLookedUpWithoutCreatingLeavesSendsAndCleanUpWorking() throws Exception
	{
		ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
		XPressionServerStub server = new XPressionServerStub(0, null, 0, new PrintStream(serverOut, true));
		try
		{
			ScriptContext context = new ScriptContext();
			// The factory's object is cast so that its Java methods can be called directly.
			RossTalkExOGScriptObject rosstalkex = (RossTalkExOGScriptObject) new RossTalkExOGScriptObjectFactory().createGlobalObject("rosstalkex", context);
			// false means the lookup creates no connection; none is open yet, so the wrapper it
			// returns is not connected.
			CommandSenderWrapper none = rosstalkex.getConnection("localhost", server.getPort(), false);
			assertFalse(none.isConnected());
			// A later send to the same port still gets through after that lookup.
			rosstalkex.sendMessage("localhost", server.getPort(), "AFTER");
			ServerFixture.await(() -> serverOut.toString().contains("AFTER"), "the message");
			// Closing the unconnected wrapper and then the context still leaves no registered
			// connection.
			none.close();
			context.cleanUp();
			assertNull(XPressionConnectionManager.getConnection("localhost", server.getPort()));
		}
		finally
		{
			server.close();
		}
	}
}
