package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.IComposerHealthEventHandler;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.api.health.JvmMemoryReport;

/**
 * A logging implementation of {@link IComposerHealthEventHandler} that outputs composer-related
 * health events to configured loggers. This handler formats and logs JVM memory reports.
 * 
 * <p>All log messages include MDC (Mapped Diagnostic Context) properties for better
 * traceability and correlation in distributed logging systems.</p>
 *
 */
public class LoggingComposerHealthEventHandler implements ILoggingHealthEventHandler, IComposerHealthEventHandler {

  /**
   * Caches the most recent JVM memory report for delta comparison in subsequent logs.
   */
  protected volatile JvmMemoryReport previousReport;

  /**
   * Logs JVM memory usage reports with delta information compared to previous reports.
   * The cached previous report is used to calculate and highlight memory usage changes.
   * 
   * @param report the JVM memory report to log
   */
  @Override
  public void onJvmMemoryReport(final JvmMemoryReport report) {
    // The MDC properties are set only for the duration of this log call and restored when the
    // propagator closes.
    try (final HealthEventMdcPropagator p = new HealthEventMdcPropagator(report)) {
      // The message is built lazily, so previousReport is read when the log line is rendered. This
      // is still within the try block, before the field is overwritten.
      LOGGER
            .log(
                getLogLevel(report),
                () -> getGenericLog(report)
                    .append(" JVM Memory Usage report: ")
                    .append(report.toString(previousReport))
                    .toString());

      // Cache current report for potential comparison in next log
      previousReport = report;
    }
  }

  /**
   * Rejects unknown events as this handler only accepts composer-specific health events.
   * 
   * @param e the unknown event
   * @throws IllegalStateException always, as this handler doesn't accept generic events
   */
  @Override
  public void onUnknownEvent(final IHealthEvent e) {
    // Any event the dispatcher routes here that is not a JVM memory report fails at dispatch time.
    throw new IllegalStateException("This handler only accepts composer events.");
  }
}
