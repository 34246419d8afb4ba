/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.connection.util.PeriodicQueueThread;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class AbstractOGScriptCommands
{
	private static final Map<IStyledElementContext, Map<String, PeriodicQueueThread>> threads = new WeakHashMap<>();

	/** One queue thread for each context and name. */
	public static synchronized PeriodicQueueThread getQueueThread(IStyledElementContext context, String name)
	{
		return threads.computeIfAbsent(context, c -> new WeakHashMap<>()).computeIfAbsent(name, PeriodicQueueThread::new);
	}
}
