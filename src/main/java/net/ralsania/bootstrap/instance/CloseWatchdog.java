package net.ralsania.bootstrap.instance;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A cancellable delayed close of a {@link Closeable}, so a blocking call on it is ended after a bound.
 *
 * Arm a {@link Guard} around the blocking call and close the guard when the call returns; if the bound passes first, the target is closed.
 */
public final class CloseWatchdog
{
	private static final System.Logger LOGGER = System.getLogger(CloseWatchdog.class.getName());

	/** The delayed-task seam: schedules a task after a delay in milliseconds. */
	public interface Scheduler
	{
		Future<?> schedule(Runnable aTask, long aDelay);
	}

	/** A cancellable guard handle: {@link #close} cancels the delayed action. */
	public static final class Guard implements AutoCloseable
	{
		private final Future<?> task;

		private Guard(final Future<?> aTask)
		{
			task = aTask;
		}

		/** Cancel the armed action. */
		@Override
		public void close()
		{
			// false means a close already in progress is not interrupted; once the delayed close
			// has started, it still completes.
			task.cancel(false);
		}
	}

	/** The one shared daemon timer thread. */
	private static final Scheduler DAEMON = daemonScheduler();

	private final Scheduler scheduler;

	/** Uses the given scheduler. */
	public CloseWatchdog(final Scheduler aScheduler)
	{
		scheduler = aScheduler;
	}

	/** A watchdog on the one shared daemon timer thread. */
	public static CloseWatchdog daemon()
	{
		return new CloseWatchdog(DAEMON);
	}

	/** Arm a close of {@code aTarget} after {@code aTimeoutMillis}; close the guard to disarm. */
	public Guard guard(final Closeable aTarget, final long aTimeoutMillis)
	{
		// Closing the target from the timer thread is what unblocks a caller stuck in I/O on it;
		// the close is not guaranteed to run if the guard is closed first.
		return new Guard(scheduler.schedule(() -> closeQuietly(aTarget), aTimeoutMillis));
	}

	private static void closeQuietly(final Closeable aTarget)
	{
		try
		{
			aTarget.close();
		}
		catch (final IOException e)
		{
			// A failed close is only logged at DEBUG, because a timeout has no caller left to
			// report to.
			LOGGER.log(System.Logger.Level.DEBUG, "Single instance: watchdog close: " + e);
		}
	}

	private static Scheduler daemonScheduler()
	{
		final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable ->
		{
			final Thread thread = new Thread(runnable, "instance-watchdog");
			// Daemon, so a pending watchdog never keeps the JVM from exiting.
			thread.setDaemon(true);
			return thread;
		});

		// Cancelled tasks are removed from the queue at once, so frequent arm and disarm cycles do
		// not pile up entries until their delay expires.
		executor.setRemoveOnCancelPolicy(true);

		return (final Runnable aTask, final long aDelay) -> executor.schedule(aTask, aDelay, TimeUnit.MILLISECONDS);
	}
}
