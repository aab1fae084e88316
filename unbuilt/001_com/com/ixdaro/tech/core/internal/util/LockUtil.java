package com.ixdaro.tech.core.internal.util;

import java.time.Duration;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;

/**
 * Utility class for locking.
 *
 */
public class LockUtil {
  /**
   * Waits longer than this are logged at debug level; shorter ones only at trace level.
   */
  private static final Duration LOCK_DURATION_LOGGING_THRESHOLD = Duration.ofSeconds(10);

  private LockUtil() {}

  /**
   * Acquire a lock and log the blocking time
   * @param lockToAcquire the lock to acquire
   * @param logger the logger to use
   */
  public static void acquireLock(Lock lockToAcquire, Logger logger) {
    // Timing is measured only when debug is on, so the common path is a plain lock() with no clock
    // reads.
    if (logger.isDebugEnabled()) {
      final long before = System.nanoTime();
      lockToAcquire.lock();
      final Duration waitDuration = Duration.ofNanos(System.nanoTime() - before);
      // log the result if it took more than 10s!
      if (waitDuration.compareTo(LOCK_DURATION_LOGGING_THRESHOLD) > 0) {
        logger.debug("Base write lock acquired after {} ms", waitDuration.toMillis());
      } else if(logger.isTraceEnabled()) {
        logger.trace("Base write lock acquired after {} ms", waitDuration.toMillis());
      }
    } else {
      lockToAcquire.lock();
    }
  }

}
