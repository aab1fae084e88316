/*
 * Routes each logging call to one of two java.util.logging loggers given by the caller: the legacy
 * one when its own level was explicitly set to something other than INFO, otherwise the new one.
 * Every entry point applies that rule through useOldLogger on each call, with no stored state, so
 * changing the legacy logger's level at runtime changes where later calls go. The level-named
 * methods only fix the level and delegate to the two log overloads.
 */
package com.ixdaro.tech.core.internal.log;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A switcher mechanism to redirect logs calls to either the new {@link TechLoggerConstants} logger
 * or the preexisting component legacy {@link Logger instances} based on their configuration.
 *
 * <p>The legacy {@link Logger} is used when its level is explicitly set to a level other than
 * {@link #DEFAULT_LEVEL}; otherwise the new logger is used.
 *
 * @see Level
 * @see Logger
 */
public final class LoggerSwitcher {
  /**
   * Treated as the "not configured" level: a legacy logger explicitly set to INFO routes to the
   * new logger, just like one whose level was never set.
   */
  public static final Level DEFAULT_LEVEL = Level.INFO;

  /**
   * Private so the class is used only through its static methods.
   */
  private LoggerSwitcher() {}

  /**
   * The supplier is passed on unevaluated, so the message text is built only if the chosen logger
   * accepts the level; a null oldLogger throws NullPointerException inside useOldLogger.
   */
  public static void log(
      final Logger oldLogger,
      final Logger newLogger,
      final Level level,
      final Supplier<String> message) {
    if (LoggerSwitcher.useOldLogger(oldLogger)) {
      oldLogger.log(level, message);
    } else {
      newLogger.log(level, message);
    }
  }

  public static void log(
      final Logger oldLogger,
      final Logger newLogger,
      final Level level,
      final Supplier<String> message,
      final Throwable thrown) {
    if (LoggerSwitcher.useOldLogger(oldLogger)) {
      oldLogger.log(level, thrown, message);
    } else {
      newLogger.log(level, thrown, message);
    }
  }

  /**
   * Uses the same routing rule as log, so a caller guarding costly work checks the logger that
   * would actually receive the message.
   */
  public static boolean isLoggable(
      final Logger oldLogger, final Logger newLogger, final Level level) {
    if (LoggerSwitcher.useOldLogger(oldLogger)) {
      return oldLogger.isLoggable(level);
    } else {
      return newLogger.isLoggable(level);
    }
  }

  /**
   * For example, finer with the legacy logger set to FINE goes to the legacy logger, while with
   * the legacy level unset it goes to the new one.
   */
  public static void severe(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.SEVERE, message);
  }

  public static void severe(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.SEVERE, message, t);
  }

  public static void warning(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.WARNING, message);
  }

  public static void warning(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.WARNING, message, t);
  }

  public static void info(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.INFO, message);
  }

  public static void info(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.INFO, message, t);
  }

  public static void fine(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINE, message);
  }

  public static void fine(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINE, message, t);
  }

  public static void finer(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINER, message);
  }

  public static void finer(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINER, message, t);
  }

  public static void finest(
      final Logger oldLogger, final Logger newLogger, final Supplier<String> message) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINEST, message);
  }

  public static void finest(
      final Logger oldLogger,
      final Logger newLogger,
      final Supplier<String> message,
      final Throwable t) {
    LoggerSwitcher.log(oldLogger, newLogger, Level.FINEST, message, t);
  }

  /**
   * Unlike the other entry points, the message is a ready-made string, so the caller builds it
   * whether or not it gets logged.
   */
  public static void logp(
      final Logger oldLogger,
      final Logger newLogger,
      final Level level,
      final String sourceClass,
      final String sourceMethod,
      final String msg) {
    if (LoggerSwitcher.useOldLogger(oldLogger)) {
      oldLogger.logp(level, sourceClass, sourceMethod, msg);
    } else {
      newLogger.logp(level, sourceClass, sourceMethod, msg);
    }
  }

  public static boolean useOldLogger(final Logger oldLogger) {
    // getLevel returns only the level set on this logger itself, not one inherited from a parent,
    // so a legacy logger that merely inherits FINE still counts as unset and the new logger is
    // used.
    return oldLogger.getLevel() != LoggerSwitcher.DEFAULT_LEVEL && oldLogger.getLevel() != null;
  }
}
