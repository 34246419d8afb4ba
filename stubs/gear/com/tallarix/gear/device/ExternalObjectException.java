/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.device;

public class ExternalObjectException extends Exception
{
	public ExternalObjectException(String message)
	{
		super(message);
	}
}
