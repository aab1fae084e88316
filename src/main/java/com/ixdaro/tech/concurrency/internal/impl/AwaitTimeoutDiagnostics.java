package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.ThreadDumpUtils;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostics hook triggered when an await times out: it dumps the whole JVM thread state and
 * additional registered context so that the cause of a stall (typically a deadlock) can be
 * diagnosed.
 *
 * <p>The hook is disabled by default and is switched on by setting the {@value #ENABLE_PROPERTY}
 * system property to {@code true}. At most one dump is emitted per minute across the whole JVM.
 *
 * <p>Context {@linkplain #registerContext(Supplier) providers} contribute additional information
 * to the report.
 */
public final class AwaitTimeoutDiagnostics {

	/**
	 * System property that enables the diagnostics hook. Must be explicitly set to {@code true}.
	 */
	public static final String ENABLE_PROPERTY = "ixdaro.concurrency.dumpThreadsOnAwaitTimeout";

	/** Where the diagnostics report is emitted. */
	private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.CONCURRENCY_LOGGER.getName());

	/** Minimum interval between two dumps, across the whole JVM. */
	private static final long MIN_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(1);

	/** Suppliers contributing extra diagnostic context. */
	private static final List<Supplier<String>> CONTEXT_SUPPLIERS = new CopyOnWriteArrayList<>();

	/** Nanotime of the last emitted dump (0 if none), guarded by the class lock. */
	private static long lastDumpNanos;

	private AwaitTimeoutDiagnostics() {}

	/**
	 * Registers a supplier of additional diagnostic context. The supplier is invoked lazily (only
	 * when a dump actually happens); its result, or its failure, is embedded in the report.
	 *
	 * @param contextSupplier supplier of a human-readable context snapshot
	 */
	public static void registerContext(final Supplier<String> contextSupplier) {
		CONTEXT_SUPPLIERS.add(contextSupplier);
	}

	/**
	 * Called when an await timeout expires. Emits a full diagnostics report if the hook is enabled,
	 * according to the global rate limit.
	 *
	 * @param timeout  configured timeout value that has just expired
	 * @param unit     unit of the timeout
	 * @return {@code true} if a dump was actually generated for this timeout, {@code false} if it
	 *     was skipped (disabled or rate-limited).
	 */
	public static boolean onAwaitTimeout(final long timeout, final TimeUnit unit) {
		// Reads the system property on each call, so the hook can be switched on or off at
		// runtime.
		if (Boolean.getBoolean(ENABLE_PROPERTY)) {
			if (tryAcquireDumpSlot()) {
				// The report is built lazily by the logger, so the costly thread dump is skipped
				// if warnings are disabled, even though the slot is consumed.
				LOGGER.atWarn().log(() -> buildReport(timeout, unit));
				return true;
			}
		}
		return false;
	}

	// --------------------------------------------------------------------------------------------
	// Internal: rate limiting & report building
	// --------------------------------------------------------------------------------------------
	/**
	 * Tries to claim a dump slot: succeeds at most once per {@link #MIN_INTERVAL_NANOS} over the JVM.
	 */
	private static synchronized boolean tryAcquireDumpSlot() {
		final long now = System.nanoTime();
		// Subtraction of nanoTime values stays correct across numeric wrap; 0 is kept as the
		// "never dumped" marker.
		if (lastDumpNanos == 0L || now - lastDumpNanos >= MIN_INTERVAL_NANOS) {
			// A real nanoTime of 0 is stored as 1 so it is not mistaken for "no dump yet".
			lastDumpNanos = now == 0L ? 1L : now;
			return true;
		}
		return false;
	}

	/** Resets the static state. For tests only. */
	/* default */ static synchronized void resetForTests() {
		lastDumpNanos = 0L;
		CONTEXT_SUPPLIERS.clear();
	}

	/** Builds the full diagnostics report as a single string. */
	/* default */ static String buildReport(final long timeout, final TimeUnit unit) {
		final StringBuilder report = new StringBuilder(16 * 1024);
		report
				.append("awaitCompletion timed out after ")
				.append(timeout)
				.append(' ')
				.append(unit)
				.append(" in thread \"")
				.append(Thread.currentThread().getName())
				.append("\". Dumping all threads to diagnose the stall.\n");

		for (final Supplier<String> contextSupplier : CONTEXT_SUPPLIERS) {
			report.append("--- Registered context ---\n");
			try {
				report.append(contextSupplier.get()).append('\n');
			} catch (final Exception e) {
				report.append("Failed to evaluate context: ").append(e).append('\n');
			}
		}

		appendThreadDump(report);
		return report.toString();
	}

	// --------------------------------------------------------------------------------------------
	// Internal: report sections
	// --------------------------------------------------------------------------------------------
	private static void appendThreadDump(final StringBuilder report) {
		// Deadlocked threads computed from the standard JVM API (monitor + ownable synchronizers).
		final long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
		report
				.append("--- Deadlocked thread ids: ")
				.append(deadlocked == null ? "none" : Arrays.toString(deadlocked))
				.append(" ---\n")
				.append("--- Thread dump ---")
				.append(ThreadDumpUtils.dumpAllThreads())
				.append('\n');
	}
}
