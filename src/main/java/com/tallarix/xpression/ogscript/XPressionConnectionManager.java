/*
 * Keeps a process-wide static map from a normalized "host:port" key to a CommandSender, so
 * wrappers for the same device can share one sender. Registration stores or replaces an entry,
 * unregistering removes it, and lookup returns null when none is stored.
 */
package com.tallarix.xpression.ogscript;

import com.tallarix.xpression.device.CommandSender;

import java.util.HashMap;
import java.util.Map;

public class XPressionConnectionManager
{
	private static Map<String, CommandSender> commandSenders = new HashMap<String, CommandSender>();

	public static void registerRossTalkExConnection(String host, int port, CommandSender cs) {
		// Keys use the host lowercased and trimmed, so " Host " with port 7788 gives "host:7788".
		String name = host.toLowerCase().trim() +":"+port;
		if(commandSenders.containsKey(host+":"+port)) {
			commandSenders.replace(name, cs);
		}
		else {
			commandSenders.put(name, cs);
		}
	}

	public static void unregisterRossTalkExConnection(String host, int port) {
		String name = host.toLowerCase().trim() +":"+port;
		if(commandSenders.containsKey(name)) {
			commandSenders.remove(name);
		}
	}

	public static CommandSender getConnection(String host, int port) {
		// A host or port with no registered sender gives null, which CommandSenderWrapper uses to
		// decide whether to create one.
		String name = host.toLowerCase().trim() +":"+port;
		if(commandSenders.containsKey(name)) {
			return commandSenders.get(name);
		}
		return null;
	}
}
