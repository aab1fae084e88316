package com.ixdaro.tech.core.internal.log;

import java.text.MessageFormat;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods for message formatting.
 *
 */
public final class MessageUtil {

  public static final long TB = 1024L * 1024L * 1024L * 1024L;
  public static final long GB = 1024L * 1024L * 1024L;
  public static final long MB = 1024L * 1024L;
  public static final long KB = 1024;

  private MessageUtil() {
    super();
  }

  /**
   * Formats the prototype with {@link MessageFormat#format(String, Object...)}, falling back to the
   * input prototype if formatting fails.
   *
   * @param prototype the starting prototype.
   * @param params parameters in valid sequence order 1,2,3...
   * @return the formatted string or the input prototype also in case of failing formatting.
   */
  public static String formMessage(final String prototype, final Object... params) {

    try {
      // Any formatting failure, such as a malformed pattern, returns the raw prototype instead of
      // throwing.
      return MessageFormat.format(prototype, params);
    } catch (final Exception e) {

      // if the text cannot be formatted back off to the original text
      return prototype;
    }

  }

  /**
   * @param dataSize in bytes
   * @return a pretty print of the input data size in bytes.
   */
  public static String printDataSize(final long dataSize) {

    // Each unit is the remainder of the next larger one, e.g. 1,572,864 bytes gives mb=1, kb=512,
    // so the output is "1 MiB 512 KiB (1572864)".
    final long tb = dataSize / TB;
    final long gb = (dataSize % TB) / GB;
    final long mb = (dataSize % GB) / MB;
    final long kb = (dataSize % MB) / KB;
    final long b = dataSize % KB;

    // Only the two largest non-zero-leading units are shown; smaller ones are left to the raw byte
    // count in parentheses.
    if (tb != 0) {
      final StringBuilder builder = new StringBuilder();
      buildDataSize(builder, tb, "TiB");
      buildDataSize(builder, gb, "GiB");
      builder.append("(").append(dataSize).append(")");
      return builder.toString();
    } else if (gb != 0) {
      final StringBuilder builder = new StringBuilder();
      buildDataSize(builder, gb, "GiB");
      buildDataSize(builder, mb, "MiB");
      builder.append("(").append(dataSize).append(")");
      return builder.toString();
    } else if (mb != 0) {
      final StringBuilder builder = new StringBuilder();
      buildDataSize(builder, mb, "MiB");
      buildDataSize(builder, kb, "KiB");
      builder.append("(").append(dataSize).append(")");
      return builder.toString();
    } else {
      final StringBuilder builder = new StringBuilder();
      buildDataSize(builder, kb, "KiB");
      buildDataSize(builder, b, "bytes");
      builder.append("(").append(dataSize).append(")");
      // With 0 bytes no unit is printed, so the result is just "(0)".
      return builder.toString();
    }
  }

  private static void buildDataSize(final StringBuilder builder, final long size, final String unit) {
    // Zero-valued units are skipped, and each printed unit ends with a trailing space.
    if (size != 0) {
      builder.append(size).append(" ").append(unit).append(" ");
    }
  }

  /**
   * @param duration the duration in nanoseconds
   * @return a human friendly representation of the duration.
   */
  public static String prettyFormatDuration(final long duration) {
    final Duration d = Duration.ofNanos(duration);
    // The thresholds are strict: exactly 5 minutes falls to the seconds form, and exactly 4
    // seconds falls to milliseconds.
    if (d.compareTo(Duration.ofMinutes(5)) > 0) {
      // Output looks like "7mn3s"; the minutes are a total, and the seconds are only what is left
      // after those minutes.
      return d.toMinutes() + "mn" + d.toSecondsPart() + "s";
    } else if (d.compareTo(Duration.ofSeconds(4)) > 0) {
      return d.toSeconds() + "s";
    } else if (d.compareTo(Duration.ofMillis(4)) > 0) {
      return d.toMillis() + "ms";
    }
    // Anything up to 4 ms is shown in whole microseconds, truncated.
    return TimeUnit.NANOSECONDS.toMicros(d.toNanos()) + "us";
  }


}
