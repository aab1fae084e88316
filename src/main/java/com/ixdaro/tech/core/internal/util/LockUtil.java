package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.time.Duration;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to acquire locks while logging how long the acquisition took.
 */
public class LockUtil {

	private static final Duration LOCK_DURATION_LOGGING_THRESHOLD =
			Duration.ofSeconds(10);

	private LockUtil() {
		// private utility class constructor
	}

	/**
	 * Acquires the lock. When {@code FINE} logging is enabled, waits longer than the threshold are
	 * logged at {@code FINE}, shorter ones at {@code FINEST}.
	 */
	public static void acquireLock(Lock lockToAcquire, Logger logger) {
		// Timing is only measured when FINE is enabled, so the fast path costs no clock reads.
		if (logger.isLoggable(Level.FINE)) {
			final long before = System.nanoTime();
			lockToAcquire.lock();
			final Duration waitDuration = Duration.ofNanos(System.nanoTime() - before);
			// Only waits longer than 10 s are logged at FINE; shorter ones are logged at FINEST
			// only.
			if (waitDuration.compareTo(LOCK_DURATION_LOGGING_THRESHOLD) > 0) {
				logger.fine(
						MessageUtil.formMessage(
								"Base write lock acquired after {0} ms", waitDuration.toMillis()));
			} else if (logger.isLoggable(Level.FINEST)) {
				logger.finest(
						MessageUtil.formMessage(
								"Base write lock acquired after {0} ms", waitDuration.toMillis()));
			}
		} else {
			lockToAcquire.lock();
		}
	}
}
