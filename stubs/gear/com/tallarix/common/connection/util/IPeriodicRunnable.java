/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.connection.util;

public interface IPeriodicRunnable
{
	/** Runs once; a result of 0 or more runs it again after that many milliseconds. */
	long run();
}
