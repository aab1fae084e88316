/*
 * Logs a FINE-level message on the memory logger, then asks the JVM to run garbage collection;
 * logGcAttempt can also be called alone to log without making the request.
 */
package com.ixdaro.tech.core.internal.memory;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;

import java.util.logging.Logger;

public class MemoryUtil {

  public static final Logger LOGGER = TechLoggerConstants.MEMORY_LOGGER;

  private static final String EXPLICIT_GC_ATTEMPT_LOG_MESSAGE =
      "Attempting to explicitly trigger garbage collection";

  private MemoryUtil() {}

  /** Request to run garbage collector to the JVM. */
  public static void tryRunGarbageCollection() {
    logGcAttempt();
    // The JVM may ignore this request, so the log records only an attempt.
    System.gc();
  }

  public static void logGcAttempt() {
    LOGGER.fine(EXPLICIT_GC_ATTEMPT_LOG_MESSAGE);
  }
}
