package com.tallarix.xpression.ogscript;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.xpression.device.CommandSender;
import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.httpserver.LocalHTTPServer;
import com.tallarix.xpression.panelInterface.PanelInterface;

/**
 *
 * A command sender wrapper that identifies the commands sent from this object  / and script.
 * We also associate generated rosstalk requests with a wrapper, so when messages come back they can be
 * forwarded to the correct script.
 *
 *
 */

public class CommandSenderWrapper
{


	private CommandSender cs;
	private GenericConnection connection;

	/**
	 * A boolean to determine if the close method has been run in this instance.
	 */
	private boolean isclosed;

	/**
	 * Reuses the CommandSender already registered for host and port; with none registered and
	 * create false, cs stays null and this wrapper is not registered.
	 */
	public CommandSenderWrapper(String host, int port, boolean create, LocalHTTPServer httpserver, PanelInterface pi, XPressionDevice xd)
	{
		cs = XPressionConnectionManager.getConnection(host, port);
		if(cs == null) {
			if(create) {
				connection = new GenericConnection(host,port);
				// initialize the connection
				cs = new CommandSender(connection, httpserver, pi, xd);

				connection.start();

				XPressionConnectionManager.registerRossTalkExConnection(host, port, cs);
				// Reads the sender back from the manager so this wrapper holds the same instance
				// other wrappers will get.
				cs = XPressionConnectionManager.getConnection(host, port);
			}
		}
		else {
			connection = cs.getGenericConnection();
			// update the xd and pi for the new panel
			cs.setXpressionDevice(xd);
			cs.setPanelInterface(pi);
			// we may be sharing a connection, therefore we need to resend the xpression authentication message
			// before we can send any data to the device.
			cs.setInitialized(false);
			cs.sendAuthenticationMessage();
		}

		//register the use of the command sender
		if(cs != null ) {
			// Each wrapper registers its own use; close passes this wrapper back to release only
			// that use.
			cs.registerUse(this);
			isclosed = false;
		}
	}

	public void sendRossTalk(String command)
	{
		cs.sendRossTalk(command);
	}

	public void close()
	{
		// a wrapper made without a sender has no use to release
		if(cs != null)
			cs.close(this);
		// Marks this wrapper as closed so RossTalkExOGScriptObject discards it and builds a new
		// one on the next request.
		isclosed = true;
	}

	public boolean isConnected()
	{
		return cs != null && cs.isConnected();
	}

	public CommandSender getCommandSender()
	{
		return cs;
	}

	public GenericConnection getConnection()
	{
		return connection;
	}

	public boolean hasBeenClosed()
	{
		return this.isclosed;
	}
}
