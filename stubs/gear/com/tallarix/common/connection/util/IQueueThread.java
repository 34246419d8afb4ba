/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.connection.util;

/** A thread that runs queued work in order. */
public interface IQueueThread
{
}
