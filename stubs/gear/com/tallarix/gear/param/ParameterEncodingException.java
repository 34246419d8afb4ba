/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.gear.param;

/** Thrown when a value is not of a param's kind. */
public class ParameterEncodingException extends Exception
{
	public ParameterEncodingException(String message)
	{
		super(message);
	}
}
