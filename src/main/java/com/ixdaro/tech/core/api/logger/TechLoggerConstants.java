package com.ixdaro.tech.core.api.logger;

import java.util.logging.Logger;

/** Provides loggers under tracks ({@link Logger#getName()}) for the base technical components. */
public final class TechLoggerConstants {

  /** Only static loggers are exposed, so no instance is needed. */
  private TechLoggerConstants() {}

  /** Root of every logger name of the server. */
  public static final String SERVER = "atoti.server";

  /** Root of the loggers of the base technical components. */
  public static final String TECH = SERVER + ".tech";

  /**
   * Names are dotted paths, so java.util.logging treats them as a tree. A logger with no level of
   * its own takes the level of its nearest configured parent; for example, THREADS_LOGGER and
   * FENCE_LOGGER follow CONCURRENCY_LOGGER. The static fields keep the loggers reachable, so
   * levels set on them are not lost.
   */
  public static final Logger REGISTRY_LOGGER = Logger.getLogger(TECH + ".registry");
  public static final Logger CONCURRENCY_LOGGER = Logger.getLogger(TECH + ".concurrency");
  public static final Logger THREADS_LOGGER = Logger.getLogger(TECH + ".concurrency.threads");
  public static final Logger FENCE_LOGGER = Logger.getLogger(TECH + ".concurrency.fence");
  /**
   * The monitoring loggers sit under SERVER rather than TECH, so settings made on TECH do not
   * reach them.
   */
  public static final Logger JMX_LOGGER = Logger.getLogger(SERVER + ".monitoring.jmx");
  public static final Logger OBSERVABILITY_LOGGER = Logger.getLogger(SERVER + ".monitoring");
  public static final Logger HEALTH_EVENT_LOGGER = Logger.getLogger(SERVER + ".monitoring.health");
  public static final Logger TIMINGS_LOGGER = Logger.getLogger(SERVER + ".monitoring.timings");
  public static final Logger STOP_WATCH_LOGGER =
      Logger.getLogger(SERVER + ".monitoring.timings.stop_watch");
  public static final Logger NUMA_LOGGER = Logger.getLogger(TECH + ".numa");
  public static final Logger MEMORY_LOGGER = Logger.getLogger(SERVER + ".memory");
  public static final Logger UTILITIES_LOGGER = Logger.getLogger(TECH + ".utilities");
  public static final Logger PROPERTY_LOGGER = Logger.getLogger(TECH + ".property");
  public static final Logger FORMATTER_LOGGER = Logger.getLogger(TECH + ".formatter");
  public static final Logger FEATURE_LOGGER = Logger.getLogger(TECH + ".feature");
  public static final Logger CONDITION_LOGGER = Logger.getLogger(TECH + ".condition");
  public static final Logger CODE_GENERATION_LOGGER = Logger.getLogger(TECH + ".code_generation");
  public static final Logger MVCC_LOGGER = Logger.getLogger(TECH + ".mvcc");
  public static final Logger DICTIONARY_LOGGER = Logger.getLogger(TECH + ".dictionary");
  public static final Logger PARTITIONING_LOGGER = Logger.getLogger(TECH + ".partitioning");
  public static final Logger BITMAP_LOGGER = Logger.getLogger(TECH + ".bitmap");
  public static final Logger RECORDS_LOGGER = Logger.getLogger(TECH + ".records");
  public static final Logger CHUNKS_LOGGER = Logger.getLogger(TECH + ".chunks");
  public static final Logger CHUNKS_COMPRESSION_LOGGER = Logger.getLogger(TECH + ".chunks.compression");
  /**
   * This logger sits under SERVER + ".memory", so it follows MEMORY_LOGGER, not CHUNKS_LOGGER.
   */
  public static final Logger CHUNKS_ALLOCATION_LOGGER = Logger.getLogger(SERVER + ".memory.allocation");
}
