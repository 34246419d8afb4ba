/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.util;

public interface IMustBeClosed
{
	void close();
}
