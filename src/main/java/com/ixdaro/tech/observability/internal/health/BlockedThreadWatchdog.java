package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.internal.util.ThreadDumpUtils;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background watchdog  that periodically scans the JVM for blocked threads and
 * triggers a full thread dump when blocking is detected.
 *
 * <p>This guard monitors threads in the {@link Thread.State#BLOCKED} state
 * and automatically captures diagnostic information when issues occur.</p>
 *
 * <p><b>Behavior:</b></p>
 * <ul>
 *   <li>Scans at regular intervals for blocked thread count changes</li>
 *   <li>Logs INFO message when blocking state changes</li>
 *   <li>Dumps thread stack traces to the blocked-thread logger when the blocked count is non-zero
 *   and differs from the previous scan</li>
 *   <li>Avoids repeated dumps while the blocked count stays the same</li>
 * </ul>
 *
 * <p><b>Example:</b></p>
 * <pre>{@code
 * // Create a watchdog that scans every 5 seconds
 * BlockedThreadWatchdog watchdog = new BlockedThreadWatchdog(5000);
 *
 * // Watchdog automatically runs in background
 * // Dumps threads when blocking is detected
 *
 * // Shutdown when done
 * watchdog.close();
 * }</pre>
 *
 * @implNote This class creates a daemon thread that runs until {@link #close()} is called.
 *
 */
public class BlockedThreadWatchdog implements AutoCloseable {

	/**
	 * Logger for system health monitoring (INFO level for state changes).
	 */
	private static final Logger LOGGER = LoggerSwitcher.select(
			LoggerFactory.getLogger("atoti.server.monitoring.health"),
			List.of(LoggerFactory.getLogger("com.ixdaro.apm.health")));

	/**
	 * Logger for detailed thread dumps.
	 */
	private static final Logger BLOCKED_THREAD_LOGGER = LoggerSwitcher.select(
			LoggerFactory.getLogger("atoti.server.monitoring.health.blocked-thread"),
			List.of(LoggerFactory.getLogger("com.ixdaro.apm.health.blocked-thread")));

	/**
	 * Name assigned to the watchdog's background scanning thread.
	 */
	private static final String SCAN_THREAD_NAME = "BlockedThreadWatchdog";

	/**
	 * Scheduled executor that runs periodic scans for blocked threads.
	 */
	private final ScheduledExecutorService scheduler;

	/**
	 * Count of blocked threads from the previous scan (used to detect changes).
	 */
	private long lastBlockedCount = 0;

	/**
	 * Creates a new watchdog with the specified scan interval.
	 *
	 * <p>The watchdog immediately starts running on a daemon thread that will
	 * not prevent JVM shutdown.</p>
	 *
	 * @param scanIntervalMs time between scans in milliseconds
	 */
	public BlockedThreadWatchdog(final long scanIntervalMs) {
		this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
			final Thread t = new Thread(null, r, SCAN_THREAD_NAME);
			// Without the daemon flag, a watchdog that was never closed would keep the JVM alive.
			t.setDaemon(true); // Don't prevent JVM shutdown
			return t;
		});

		// Schedule periodic scans
		scheduler.scheduleAtFixedRate(this::scan, scanIntervalMs, scanIntervalMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Performs a single scan of all threads to detect blocking.
	 *
	 * <p>This method:</p>
	 * <ol>
	 *   <li>Queries all active threads for their states</li>
	 *   <li>Counts threads in {@link Thread.State#BLOCKED} state</li>
	 *   <li>If count is non-zero and different from last scan:
	 *     <ul>
	 *       <li>Logs INFO message with the count change</li>
	 *       <li>Dumps full thread stacks to the blocked-thread logger</li>
	 *     </ul>
	 *   </li>
	 *   <li>Updates internal counter for next comparison</li>
	 * </ol>
	 */
	private void scan() {
		final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

		// getThreadInfo returns null for threads that died after getAllThreadIds, so those are
		// filtered out.
		final long blockedCount = Arrays.stream(threadBean.getThreadInfo(threadBean.getAllThreadIds()))
				.filter(Objects::nonNull)
				.map(ThreadInfo::getThreadState)
				.filter(Thread.State.BLOCKED::equals)
				.count();

		// A dump is produced only on change: going from 3 to 3 blocked threads logs nothing, 3 to
		// 4 logs again, and dropping to 0 only resets the counter.
		if (blockedCount > 0 && blockedCount != lastBlockedCount) {
			LOGGER.info("Detected {} blocked thread(s) (previous scan: {}); dumping all threads.", blockedCount, lastBlockedCount);
			// The dump is supplied lazily, so it is only built if the log level is enabled
			BLOCKED_THREAD_LOGGER.atInfo().log(ThreadDumpUtils::dumpAllThreads);
		}

		// Only the scheduler thread touches this field, since the executor is single-threaded and
		// the scans do not overlap.
		lastBlockedCount = blockedCount;
	}

	/**
	 * Gracefully shuts down the watchdog's background thread.
	 *
	 * <p>Stops the periodic scanning and allows the background thread to terminate.</p>
	 *
	 * @implNote Shutdown is non-blocking. The thread will terminate after its
	 *           current scan (if in progress) completes.
	 */
	@Override
	public void close() {
		// An exception thrown from scan would cancel the remaining runs of scheduleAtFixedRate
		// without notice.
		scheduler.shutdown();
	}
}
