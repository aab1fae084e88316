package com.ixdaro.tech.logging.common.internal;

import com.ixdaro.tech.logging.common.internal.backend.LoggingBackendInspector;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the appropriate logger between a new logger and legacy loggers, based on their explicit
 * configuration.
 *
 * <p>Checks whether each logger is explicitly configured in the logging backend (rather than
 * inheriting from parent).
 */
public final class LoggerSwitcher {
  /** The logger name for internal logging messages. */
  public static final String LOGGER_NAME = "atoti.server.tech.logging";

  /**
   * Internal warnings go to this fixed name, so they can be silenced or routed without touching
   * the loggers being selected.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);
  /**
   * The backend is detected once, when the class is first loaded; a backend bound later is not
   * seen.
   */
  private static final LoggingBackendInspector INSPECTOR = LoggingBackendInspector.detect();
  /**
   * Concurrent set so that several threads selecting at once still log each legacy name at most
   * once.
   */
  private static final Set<String> WARNED_LOGGERS = ConcurrentHashMap.newKeySet();

  private LoggerSwitcher() {}

  /**
   * Selects the appropriate logger based on explicit configuration.
   *
   * @param newLogger the new logger (preferred)
   * @param oldLoggers the old loggers (deprecated fallback, checked in order)
   * @return the first logger that is explicitly configured, or newLogger if none are configured
   */
  public static Logger select(Logger newLogger, Collection<Logger> oldLoggers) {
    // Converts to an array and delegates, so both overloads keep the same order and rules.
    return select(newLogger, oldLoggers.toArray(Logger[]::new));
  }

  /**
   * Selects the appropriate logger based on explicit configuration.
   *
   * @param newLogger the new logger (preferred)
   * @param oldLoggers the old loggers (deprecated fallback, checked in order)
   * @return the first logger that is explicitly configured, or newLogger if none are configured
   */
  public static Logger select(Logger newLogger, Logger... oldLoggers) {
    // The new logger wins whenever it is configured, even if legacy loggers are configured too.
    if (INSPECTOR.isExplicitlyConfigured(newLogger.getName())) {
      return newLogger;
    }

    // Order matters: with two configured legacy loggers, the earlier one is returned and only it
    // is warned about.
    for (Logger oldLogger : oldLoggers) {
      if (INSPECTOR.isExplicitlyConfigured(oldLogger.getName())) {
        warnLegacyLoggerOnce(oldLogger.getName(), newLogger.getName());
        return oldLogger;
      }
    }

    // With nothing configured, or an empty legacy list, the new logger is used and no warning is
    // logged.
    return newLogger;
  }

  private static void warnLegacyLoggerOnce(String oldLoggerName, String newLoggerName) {
    // add returns false for a name already present, so repeated selections stay silent.
    if (WARNED_LOGGERS.add(oldLoggerName)) {
      LOGGER.warn(
          "Legacy logger '{}' is still explicitly configured. Please migrate your logging configuration to use '{}' instead.",
          oldLoggerName,
          newLoggerName);
    }
  }
}
