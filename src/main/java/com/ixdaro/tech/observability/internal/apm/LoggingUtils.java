package com.ixdaro.tech.observability.internal.apm;

import io.opentelemetry.api.trace.Span;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.spi.LoggingEventBuilder;

/**
 * Utils to log information about exceptions, their cause, and the stack trace.
 *
 */
public class LoggingUtils {

    /** Number of milliseconds in a second. */
    private static final long ONE_SEC_INTO_MILLISEC = 1000L;

    /** Number of milliseconds in a minute. */
    private static final long ONE_MIN_INTO_MILLISEC = 60L * ONE_SEC_INTO_MILLISEC;

    /** Number of milliseconds in a hour. */
    private static final long ONE_HOUR_INTO_MILLISEC = 60L * ONE_MIN_INTO_MILLISEC;

    /** Number of bytes in a kilobyte (KB). */
    private static final long ONE_KB_INTO_BYTES = 1024L;

    /** Number of bytes in a megabyte (MB). */
    private static final long ONE_MB_INTO_BYTES = 1024L * ONE_KB_INTO_BYTES;

    /** Number of bytes in a gigabyte (GB). */
    private static final long ONE_GB_INTO_BYTES = 1024L * ONE_MB_INTO_BYTES;

    /** Number of bytes in a terabyte (TB). */
    private static final long ONE_TB_INTO_BYTES = 1024L * ONE_GB_INTO_BYTES;
   /**
     * Private constructor.
     */
    private LoggingUtils() {
    // Nothing to do
  }

    /**
     * Generates a short detail with exception information and its root cause, in the following
     * format: "<b>exception message ... caused by root cause: (exception class simple name) message</b>"
     *
     * @param e The exception to get information from
     * @return A short detail with exception information and its root cause
     */
  public static String getMessageWithRootCauseDetail(final Throwable e) {
      // Uses the class name when the message is null, so the text before "caused by" is never
      // "null".
      final String message = e.getMessage();
      return String.format(
              "%s ... caused by root cause: %s",
              message == null ? e.getClass().getName() : message,
              getRootCauseDetail(e)
      );
  }

    /**
     * Generates a short detail of the root cause of an exception in the following format:
     * "<b>(exception class simple name) message</b>".
     *
     * @param throwable The {@link Throwable} to get information from
     * @return A short detail of the root cause of the exception
     */
    protected static String getRootCauseDetail(final Throwable throwable) {
        // A null root cause means the throwable has no cause.
        final Throwable rootCause = LoggingUtils.getRootCause(throwable);

        final String rootCauseDetail;

        if (rootCause == null) {
            rootCauseDetail = "(no root cause)";
        } else {
            final String rootCauseMessage = rootCause.getMessage();
            // A null root message is shown as empty text rather than "null".
            rootCauseDetail = String.format("(%s) %s", rootCause.getClass().getSimpleName(),
                    rootCauseMessage == null ? "" : rootCauseMessage);
        }

        return rootCauseDetail;
    }

    /**
     * Retrieves the root cause, which is the most deeply {@link Throwable#getCause nested cause} of
     * a throwable.
     *
     * @param t The throwable to get the root cause for
     * @return The most deeply {@link Throwable#getCause nested cause} of the provided throwable,
     *         otherwise null if
     *         this Throwable does not have {@link Throwable#getCause nested causes}
     *
     */
    public static Throwable getRootCause(final Throwable t) {
        final List<Throwable> causeList = LoggingUtils.getCauseStack(t);
        if (causeList.isEmpty()) {
            return null;
        } else {
            // The last element of the cause stack is the most deeply nested cause.
            return causeList.getLast();
        }
    }

    /**
     * Computes the list of {@link Throwable#getCause nested causes} of the provided Throwable,
     * ranked from the most
     * directly to the most deeply nested cause. An empty list means that provided Throwable does not
     * have any cause of exception.
     *
     * @param t The throwable to get the causes for
     * @return The list of {@link Throwable#getCause nested causes} of the provided Throwable, ranked
     *         from the most
     *         directly to the most deeply nested cause. An empty list means that provided Throwable
     *         does not have any
     *         cause of exception.
     *
     */
    public static List<Throwable> getCauseStack(final Throwable t) {
        final List<Throwable> causeStack = new ArrayList<>();

        Throwable current = t;
        // t must be non-null, or this line throws a NullPointerException.
        Throwable nextCause = current.getCause();

        // We check that the next cause exists and is not the current cause throwable (prevent from
        // infinite loop)
        while (nextCause != null && !nextCause.equals(current)) {
            causeStack.add(nextCause);
            current = nextCause;
            nextCause = nextCause.getCause();
        }

        return causeStack;
    }

    /**
     * Returns the printed stack trace of an exception.
     *
     * @param exception The {@link Throwable} to get information from
     * @return The stack trace of an exception in a string
     */
    public static String getExceptionStack(final Throwable exception) {
        // 1000 is only the initial capacity. The writer grows as the trace is printed.
        final StringWriter strWriter = new StringWriter(1000);
        final PrintWriter pWriter = new PrintWriter(strWriter);

        exception.printStackTrace(pWriter);

        return strWriter.toString();
    }

    /**
     * Generates a string description of a time in milliseconds in an adaptive form. E.g.
     * <code>258 ms</code> or <code>40318 ms (40.3 s)</code> or <code>1286476 ms (21.4 min)</code>
     *
     * @param messageBuilder The coming message
     * @param msTime         The time in milliseconds
     */
    public static void buildAdaptiveTimeDesc(final StringBuilder messageBuilder, final long msTime) {
        // The raw millisecond value is always printed, and a unit form is added only from one
        // second up.
        messageBuilder.append(msTime).append(" ms");

        if (msTime >= ONE_SEC_INTO_MILLISEC) {
            if (msTime < ONE_MIN_INTO_MILLISEC) {
                // The time is expressed in seconds
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (msTime / (double) ONE_SEC_INTO_MILLISEC)) / 10.0)
                        .append(" s)");
            } else if (msTime < ONE_HOUR_INTO_MILLISEC) {
                // The time is expressed in minutes
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (msTime / (double) ONE_MIN_INTO_MILLISEC)) / 10.0)
                        .append(" min)");
            } else {
                // The time is expressed in hours
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (msTime / (double) ONE_HOUR_INTO_MILLISEC)) / 10.0)
                        .append(" h)");
            }
        }
    }

    /**
     * Generates a string description of a size in KB, MB, or GB in an adaptive form. E.g.
     * <code>14 bytes</code>
     * or
     * <code>2467482 bytes (2.4 MB)</code>
     *
     * @param messageBuilder The coming message
     * @param bytesSize      The size in bytes
     */
    public static void buildAdaptiveSizeDesc(final StringBuilder messageBuilder, final long bytesSize) {
        messageBuilder.append(bytesSize).append(" bytes");

        // Below 1024 bytes only the byte count is printed. Negative sizes also take this branch.
        if (bytesSize >= ONE_KB_INTO_BYTES) {
            if (bytesSize < ONE_MB_INTO_BYTES) {
                // The size is expressed in KB
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (bytesSize / (double) ONE_KB_INTO_BYTES)) / 10.0)
                        .append(" KB)");
            } else if (bytesSize < ONE_GB_INTO_BYTES) {
                // The size is expressed in MB
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (bytesSize / (double) ONE_MB_INTO_BYTES)) / 10.0)
                        .append(" MB)");
            } else {
                // The size is expressed in GB
                messageBuilder.append(" (")
                        .append(Math.round(10.0 * (bytesSize / (double) ONE_GB_INTO_BYTES)) / 10.0)
                        .append(" GB)");
            }
        }
    }

    /**
     * Returns a description of a size in bytes in "value.subvalue UNIT" format, using the largest
     * unit among TB, GB, MB and KB that is non zero.
     *
     * @param byteCount the size in bytes
     * @return the description
     */
    public static String getSizeDesc(final long byteCount) {
        // Each unit is the remainder of the next larger unit, so every value falls between 0 and
        // 1023, except tb.
        final long tb = byteCount / ONE_TB_INTO_BYTES;
        final long gb = (byteCount % ONE_TB_INTO_BYTES) / ONE_GB_INTO_BYTES;
        final long mb = (byteCount % ONE_GB_INTO_BYTES) / ONE_MB_INTO_BYTES;
        final long kb = (byteCount % ONE_MB_INTO_BYTES) / ONE_KB_INTO_BYTES;
        final long b = (byteCount % ONE_KB_INTO_BYTES);
        if (tb != 0) {
            return pnz(tb, gb, "TB");
        } else if (gb != 0) {
            return pnz(gb, mb, "GB");
        } else if (mb != 0) {
            return pnz(mb, kb, "MB");
        } else {
            // With fewer than 1024 bytes in total, kb is 0 and the result starts with "0.".
            return pnz(kb, b, "KB");
        }
    }

    private static String pnz(long value, long subValue, String suffix) {
        // subValue is the count in the next smaller unit, not a decimal fraction. For example, 1
        // GB + 5 MB gives "1.5 GB".
        return value + "." + subValue + " " + suffix;
    }

    /**
     * Logs a message formatted with the given values, adding each value with its key as a key-value
     * pair of the log event.
     *
     * @param loggerBuilder The logging event builder to use
     * @param format        The format of the message to log (to be formatted by the values of the
     *                      entries)
     * @param contextValues The key-value entries to log; entries keyed by {@link LoggingConstants#NO_KEY}
     *                      are only used to format the message
     */
    public static void logWithKeyValues(final LoggingEventBuilder loggerBuilder,
                                        final String format, final List<Map.Entry<String, Object>> contextValues) {
        LoggingEventBuilder builder = loggerBuilder;
        // Values keep the order of the entries, so they fill the format placeholders in list
        // order, including entries with NO_KEY.
        final Object[] values = new Object[contextValues.size()];

        for (int i = 0; i < contextValues.size(); i++) {
            final Map.Entry<String, Object> entry = contextValues.get(i);
            values[i] = entry.getValue();
            // When the key is "NO_KEY", we do not add a marker for the key
            if (!LoggingConstants.NO_KEY.equals(entry.getKey())) {
                // addKeyValue may return a different builder, so the returned one is kept.
                builder = builder.addKeyValue(entry.getKey(), entry.getValue());
            }
        }
        try (final SpanContextMdcPropagator propagator = new SpanContextMdcPropagator(
                Span.current().getSpanContext())) {
            // The message is logged while the span context is in the MDC.
            builder.log(format, values);
        }
    }
}
