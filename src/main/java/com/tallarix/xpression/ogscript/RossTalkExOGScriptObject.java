/*
 * Gives scripts a "rosstalkex" object that sends RossTalk text to a host and port. sendMessage
 * gets or makes a CommandSenderWrapper for the pair, then moves the actual send onto a queue
 * thread taken from the script context and reports the outcome to an optional script callback on
 * the Swing event thread. Wrappers are cached per host and port and all closed when the context
 * cleans up. A wrapper closed that way is dropped and rebuilt on its next request.
 */
package com.tallarix.xpression.ogscript;

import com.tallarix.common.connection.util.IPeriodicRunnable;
import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.SimpleSubScope;
import com.tallarix.common.util.IMustBeClosed;

import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class RossTalkExOGScriptObject
{
	/**
	 * Property name under which the context's queue thread for RossTalk sends is looked up.
	 */
	public static final String PROP_ROSS_TALK_THREAD = "RossTalk.QueueThread";
	private IStyledElementContext context;
	/**
	 * Keyed by the raw "host:port" text, so differently cased host names get separate wrappers
	 * here.
	 */
	private Map<String, CommandSenderWrapper> commandSenderWrappers;

	public RossTalkExOGScriptObject(IStyledElementContext context)
	{
		this.context = context;
		this.commandSenderWrappers = new HashMap<String,CommandSenderWrapper>();
		// Registers close with the context, so every cached wrapper is closed when the context
		// cleans up.
		context.addElementToCleanUp(new IMustBeClosed() {

			@Override
			public void close()
			{
				RossTalkExOGScriptObject.this.close();
			}
		});
	}

	/**
	 * This method should get auto-triggered when panel-template is removed from a panel.
	 */
	private synchronized void close()
	{
		// Wrappers stay in the map after closing; getConnection later sees hasBeenClosed and
		// builds a new one.
		for(String keys : this.commandSenderWrappers.keySet())
		{
			CommandSenderWrapper csw = this.commandSenderWrappers.get(keys);
			csw.close();
		}
	}

	/**
	 * Synchronized, since sendMessage calls it both on the script's thread and on the queue thread.
	 */
	public synchronized CommandSenderWrapper getConnection(String host, int port, Boolean create)
	{
		CommandSenderWrapper conn = null;
		if(commandSenderWrappers.containsKey(host+":"+port))
		{
			conn = commandSenderWrappers.get(host+":"+port);
			//make sure it was not closed in a previous script run
			if(conn.hasBeenClosed()) {
				commandSenderWrappers.remove(host+":"+port);
				conn = null;
			}
		}

		// The new wrapper is built with null HTTP server, panel interface and device arguments.
		if(conn==null)
		{
			//send in null for xd so it is not registered as the one that is connected
			conn = new CommandSenderWrapper(host, port, create, null, null, null);
			// a wrapper without a sender (create false, none registered) is not kept, so a later
			// request can still create one
			if(conn.getCommandSender()!=null)
				commandSenderWrappers.put(host+":"+port, conn);
		}
		return conn;
	}

	public CommandSenderWrapper sendMessage(String host, int port, String message, Function callback)
	{
		Exception exception=null;
		boolean success=false;
		Object result=null;
		// The wrapper is fetched on the calling thread so it can be returned at once even when the
		// send is deferred.
		CommandSenderWrapper cs = getConnection(host, port, true);
		PeriodicQueueThread thread = getQueueThread();
		if(thread!=null)
		{
			// A call from any other thread queues a second call of this method and returns early,
			// so only that queued call sends and runs the callback.
			if(!thread.isInQueueThread())
			{
				thread.invokeLater(new IPeriodicRunnable() {
					@Override
					public long run()
					{
						sendMessage(host, port, message, callback);
						return -1;
					}
				}, 0);
				// The returned wrapper may not yet be connected; the message has only been queued.
				return cs;
			}
			if(cs!=null && cs.isConnected())
			{
				success = true;
				cs.sendRossTalk(message);
			}
			else
			{
				// This text becomes the callback's third argument, with success false.
				result="Connection to host "+host+" port "+port+" could not be established";
				success = false;
			}
		}
		else
		{
			// With no queue thread, nothing is sent and success stays false.
			result="Unable to queue command for sending";
		}
		final Object fResult = result;
		final Exception fException = exception;
		final Boolean fSuccess = success;
		if(callback!=null)
		{
			// The callback runs later on the Swing event thread with arguments success, message,
			// result and exception.
			SwingUtilities.invokeLater(new Runnable() {
				private ScriptableObject scope = null;
				@Override
				public void run()
				{
					// Each enter is paired with the exit in the finally block, so a throwing
					// callback still leaves the context.
					Context cx = Context.enter();
					if(this.scope==null)
						this.scope=new SimpleSubScope(context);
					// Turning off primitive wrapping passes the Java Boolean and String arguments
					// to the script as plain values.
					cx.getWrapFactory().setJavaPrimitiveWrap(false);
					try {
						callback.call(cx, scope, null,
								new Object[]{fSuccess, message, fResult, fException});
					}
					finally {
						Context.exit();
					}
				}
			});
		}
		return cs;
	}
	public CommandSenderWrapper sendMessage(String host, int port, String message)
	{
		return sendMessage(host, port, message, null);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}

	protected PeriodicQueueThread getQueueThread()
	{
		return AbstractOGScriptCommands.getQueueThread(context, PROP_ROSS_TALK_THREAD);
	}
}
