/*
 * Logs a debug message and then requests a garbage collection through System.gc, which the JVM
 * treats only as a hint.
 */
package com.ixdaro.tech.core.internal.memory;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;

import org.slf4j.Logger;

/** Utility class for memory related operations. */
public class MemoryUtil {

  public static final Logger LOGGER = TechLoggerConstants.MEMORY_LOGGER;
  private static final String EXPLICIT_GC_ATTEMPT_LOG_MESSAGE =
      "Attempting to explicitly trigger garbage collection";

  private MemoryUtil() {}

  /** Tries to run the Garbage Collector. */
  public static void tryRunGarbageCollection() {
    logGcAttempt();
    System.gc();
  }

  public static void logGcAttempt() {
    LOGGER.debug(EXPLICIT_GC_ATTEMPT_LOG_MESSAGE);
  }
}
