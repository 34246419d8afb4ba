/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param.cmd;

import com.tallarix.gear.param.ObjectID;

import java.util.Map;

/** A command a user runs on a device, with its named arguments. */
public class Command
{
	private final ObjectID commandID;
	private final Map<String, Object> arguments;

	public Command(ObjectID commandID, Map<String, Object> arguments)
	{
		this.commandID = commandID;
		this.arguments = arguments;
	}

	public ObjectID getCommandID()
	{
		return commandID;
	}

	public Map<String, Object> getArguments()
	{
		return arguments;
	}
}
