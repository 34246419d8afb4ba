/* Stand-in for the gear host API: only the members the XPression plug-in calls. */
package com.tallarix.common.connection.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One worker thread that runs queued work, each after its delay, again while it asks to. */
public class PeriodicQueueThread implements IQueueThread
{
	private Thread thread;
	private final ScheduledExecutorService executor;

	public PeriodicQueueThread(String name)
	{
		executor = new ScheduledThreadPoolExecutor(1, r -> {
			thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		});
	}

	public void invokeLater(IPeriodicRunnable runnable, long delay)
	{
		executor.schedule(() -> {
			long next = runnable.run();
			if (next >= 0)
			{
				invokeLater(runnable, next);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public boolean isInQueueThread()
	{
		return Thread.currentThread() == thread;
	}
}
