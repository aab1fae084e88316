package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Utilities for creating logging messages.
 */
public final class MessageUtil {

  /** The number of bytes in a tebibyte (Binary prefix unit). */
  public static final long TB = 1024L * 1024 * 1024 * 1024;

  /** The number of bytes in a gibibyte (Binary prefix unit). */
  public static final long GB = 1024L * 1024 * 1024;

  /** The number of bytes in a mebibyte (Binary prefix unit). */
  public static final long MB = 1024L * 1024;

  /** The number of bytes in a kibibyte (Binary prefix unit). */
  public static final long KB = 1024L;

  private MessageUtil() {
    // Private constructor to not instantiate this class since it only provides static methods.
  }

  /**
   * Creates a message from the template and the arguments. Returns the template itself if the
   * formatting fails.
   *
   * @param messageTemplate the {@link MessageFormat} template
   * @param arguments the arguments of the template
   * @return the formatted message
   */
  public static String formMessage(String messageTemplate, Object... arguments) {
    try {
      // A template with a malformed pattern makes format throw, and the raw template is returned
      // without its arguments filled in.
      return MessageFormat.format(messageTemplate, arguments);
    } catch (Exception ignored) {
      // Cannot really log elsewhere
      return messageTemplate;
    }
  }

  /**
   * Creates a {@link LogRecord} from level, cause (optional), messageTemplate and parameters.
   *
   * @param level the level of the record
   * @param cause the throwable attached to the record
   * @param messageTemplate the {@link MessageFormat} template
   * @param parameters the arguments of the template
   * @return the log record
   */
  public static LogRecord logRecord(
      final Level level, final Throwable cause, String messageTemplate, Object... parameters) {
    final String message = MessageUtil.formMessage(messageTemplate, parameters);
    LogRecord logRecord = new LogRecord(level, message);
    logRecord.setThrown(cause);
    return logRecord;
  }

  /**
   * Set the level of the console handlers of the root logger.
   *
   * @param logLevel the level to set
   */
  public static void setConsoleLogLevel(final Level logLevel) {
    // The empty name selects the root logger; handlers attached to child loggers are not changed.
    final Handler[] handlers = Logger.getLogger("").getHandlers();
    for (Handler handler : handlers) {
      if (handler instanceof ConsoleHandler) {
        handler.setLevel(logLevel);
      }
    }
  }

  public static String printDataSize(final long dataSize) {
    final long tb = dataSize / TB;
    // Each unit is taken from the remainder of the next larger one; for example, 1610612736 bytes
    // prints as "1 GiB 512 MiB (1610612736)".
    final long gb = dataSize % TB / GB;
    final long mb = dataSize % GB / MB;
    final long kb = dataSize % MB / KB;
    final long b = dataSize % KB;

    // the two largest units are printed, followed by the raw byte count
    if (tb != 0) {
      return formatIfNonZero(tb, "TiB") + formatIfNonZero(gb, "GiB") + "(" + dataSize + ")";
    } else if (gb != 0) {
      return formatIfNonZero(gb, "GiB") + formatIfNonZero(mb, "MiB") + "(" + dataSize + ")";
    } else if (mb != 0) {
      return formatIfNonZero(mb, "MiB") + formatIfNonZero(kb, "KiB") + "(" + dataSize + ")";
    } else {
      // For zero bytes both parts are empty, so the result is only "(0)".
      return formatIfNonZero(kb, "KiB") + formatIfNonZero(b, "bytes") + "(" + dataSize + ")";
    }
  }

  /**
   * @param value the value
   * @param units then units
   * @return a string with the form [value] [unit] plus a trailing space or an empty string if
   *     value==0
   */
  private static String formatIfNonZero(final long value, final String units) {
    if (value != 0) {
      return value + " " + units + " ";
    } else {
      return "";
    }
  }

  /**
   * Returns a human readable duration.
   *
   * @implNote Use one time unit : mn/s/ms/us respectively minute, second, millisecond and
   *     microsecond. When using minutes, we also add an extra seconds component in order to be
   *     accurate.
   * @param duration A duration in nanoseconds.
   * @return A duration using one time unit (two for minutes).
   */
  public static String prettyFormatDuration(final long duration) {
    final Duration javaDuration = Duration.ofNanos(duration);
    String timeUnit;
    String timeValue;
    // Durations above five minutes are shown as minutes plus seconds, such as "6mn30s"; the "s"
    // unit set here is appended after the seconds part.
    if (javaDuration.compareTo(Duration.ofMinutes(5)) > 0) {
      timeUnit = "s";
      timeValue =
          String.valueOf(javaDuration.toMinutes())
              + "mn"
              + String.valueOf(javaDuration.toSecondsPart());
    } else if (javaDuration.compareTo(Duration.ofSeconds(4)) > 0) {
      // we use seconds (it means duration > 4sec)
      timeValue = String.valueOf(javaDuration.toSeconds());
      timeUnit = "s";
    } else if (javaDuration.compareTo(Duration.ofMillis(4)) > 0) {
      // we use milliseconds (4ms < duration <= 4s)
      timeValue = String.valueOf(javaDuration.toMillis());
      timeUnit = "ms";
    } else {
      // we use microsecond (duration <= 4ms)
      timeValue = String.valueOf(TimeUnit.NANOSECONDS.toMicros(javaDuration.toNanos()));
      timeUnit = "us";
    }
    return timeValue + timeUnit;
  }
}
