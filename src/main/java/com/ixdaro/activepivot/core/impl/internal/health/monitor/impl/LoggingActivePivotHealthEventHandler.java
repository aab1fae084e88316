/*
 * Turns ActivePivot health events into single log lines. Each callback calls LoggerSwitcher.log
 * with the old logger from HealthEventLoggingUtil, LOGGER, the level from getLogLevel and a lambda
 * that builds the message from getGenericLog. Query and continuous-query events append the pivot
 * id through appendPivotInformation, except the query-started event, which adds only the query.
 * Transaction events append the schema id and the impacted pivot ids through
 * appendSchemaInformation. Any event routed to onUnknownEvent is rejected with an exception rather
 * than logged.
 */
package com.ixdaro.activepivot.core.impl.internal.health.monitor.impl;

import com.ixdaro.activepivot.core.impl.api.observability.AActivePivotHealthEvent;
import com.ixdaro.activepivot.core.impl.api.observability.AActivePivotSchemaHealthEvent;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotContinuousQueryRegistered;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotContinuousQueryUnregistered;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotContinuousQueryUpdated;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryDone;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryFailed;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotQueryStarted;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionCommittedEvent;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionRolledBackEvent;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionStartedEvent;
import com.ixdaro.activepivot.core.impl.api.observability.IActivePivotHealthEventHandler;
import com.ixdaro.activepivot.core.impl.api.observability.SlowActivePivotQuery;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ILoggingHealthEventHandler;
import com.ixdaro.tech.observability.internal.health.HealthEventLoggingUtil;

/**
 * Default {@link IActivePivotHealthEventHandler} that simply logs all the events it receives.
 */
public class LoggingActivePivotHealthEventHandler
        implements IActivePivotHealthEventHandler, ILoggingHealthEventHandler {

  /** prefix used to log the query. */
  private static final String QUERY_PREFIX = "query=";
  /** prefix used to log the duration. */
  private static final String EXECUTION_TIME_PREFIX = "execution_time=";

  @Override
  public void onActivePivotQueryDone(ActivePivotQueryDone q) {
    // The text is built inside the lambda, so an event is only read when the message is produced.
    // The result looks like "<generic> Pivot = p1 query=<query> execution_time=12ms". QUERY_PREFIX
    // can follow at once because appendPivotInformation ends with a space.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(QUERY_PREFIX)
                            .append(q.getQuery())
                            .append(" ")
                            .append(EXECUTION_TIME_PREFIX)
                            .append(q.getDuration())
                            .append("ms")
                            .toString());
  }

  @Override
  public void onActivePivotQueryStarted(ActivePivotQueryStarted q) {
    // Unlike the other query callbacks, this one adds no pivot information. It writes its own
    // literal " query=" with a leading space instead of QUERY_PREFIX.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () -> getGenericLog(q).append(" query=").append(q.getQuery()).toString());
  }

  @Override
  public void onSlowActivePivotQuery(SlowActivePivotQuery q) {
    // Only the query type is logged, not the full query text as in onActivePivotQueryDone.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(QUERY_PREFIX)
                            .append(q.getQuery().getType())
                            .append(" ")
                            .append(EXECUTION_TIME_PREFIX)
                            .append(q.getDuration())
                            .append("ms")
                            .toString());
  }

  @Override
  public void onActivePivotQueryFailed(ActivePivotQueryFailed q) {
    // The cause is written into the text and is also passed as a separate last argument to the
    // logging call, in addition to the message lambda.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(QUERY_PREFIX)
                            .append(q.getQuery())
                            .append(" ")
                            .append(EXECUTION_TIME_PREFIX)
                            .append(q.getDuration())
                            .append("ms")
                            .append(" exception=")
                            .append(q.getCause())
                            .toString(),
            q.getCause());
  }

  @Override
  public void onActivePivotContinuousQueryRegistered(ActivePivotContinuousQueryRegistered q) {
    // Because the pivot information ends with a space and " Registered " starts with one, the
    // output has two spaces before "Registered".
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(" Registered ")
                            .append(QUERY_PREFIX)
                            .append(q.getQuery())
                            .toString());
  }

  @Override
  public void onActivePivotContinuousQueryUnregistered(ActivePivotContinuousQueryUnregistered q) {
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(" Unregistered ")
                            .append(QUERY_PREFIX)
                            .append(q.getQuery())
                            .toString());
  }

  @Override
  public void onActivePivotContinuousQueryUpdated(ActivePivotContinuousQueryUpdated q) {
    // " Updated " is followed by " new_query=", so the new and old queries both appear in one
    // line, new first.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendPivotInformation(getGenericLog(q), q)
                            .append(" Updated ")
                            .append(" new_query=")
                            .append(q.getNewQuery())
                            .append(" old_query=")
                            .append(q.getOldQuery())
                            .toString());
  }

  /**
   * Appends to the given builder and returns that same builder, so the result can be chained. The
   * trailing space separates the pivot id from whatever the caller appends next.
   */
  private StringBuilder appendPivotInformation(
          StringBuilder stringBuilder, final AActivePivotHealthEvent activePivotHealthEvent) {
    return stringBuilder
            .append(" ")
            .append("Pivot = ")
            .append(activePivotHealthEvent.getPivotId())
            .append(" ");
  }

  @Override
  public void onActivePivotTransactionStarted(ActivePivotTransactionStartedEvent q) {
    // A null database transaction id ends the line with "."; otherwise the line ends with ", fired
    // by database transaction <id>".
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendSchemaInformation(getGenericLog(q), q)
                            .append(" ActivePivot transaction ")
                            .append(q.getTransactionId())
                            .append(" started")
                            .append(
                                    q.getDatabaseTransactionId() == null
                                            ? "."
                                            : ", fired by database transaction " + q.getDatabaseTransactionId())
                            .toString());
  }

  @Override
  public void onActivePivotTransactionCommitted(ActivePivotTransactionCommittedEvent q) {
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () -> {
              // The three durations are appended in a fixed order: total, transaction, then
              // commit. Each label is written before its value is filled in.
              final StringBuilder builder =
                      appendSchemaInformation(getGenericLog(q), q)
                              .append(" ActivePivot transaction ")
                              .append(q.getTransactionId())
                              .append(" was successfully committed on epoch ")
                              .append(q.getEpochId())
                              .append(". total_duration=");

              // A negative duration is shown as N/A, so a total of -1 gives "total_duration=N/A".
              printDurationIfAny(builder, q.getTotalDuration());
              builder.append(", transaction_duration=");

              printDurationIfAny(builder, q.getTransactionDuration());
              builder.append(", commit_duration=");

              printDurationIfAny(builder, q.getCommitDuration());

              return builder.toString();
            });
  }

  /**
   * Methods to log durations, replaces negative ones with N/A.
   */
  private void printDurationIfAny(final StringBuilder sb, final long duration) {
    // Zero still counts as a measured value and is printed as "0ms". Only values below zero become
    // N/A.
    if (duration >= 0) {
      sb.append(duration).append("ms");
    } else {
      sb.append("N/A");
    }
  }

  @Override
  public void onActivePivotTransactionRolledBack(ActivePivotTransactionRolledBackEvent q) {
    // The text reports the epoch that the database rollback returned to, taken from
    // getDatabaseRollBackEpochId.
    LoggerSwitcher.log(
            HealthEventLoggingUtil.OLD_LOGGER,
            LOGGER,
            getLogLevel(q),
            () ->
                    appendSchemaInformation(getGenericLog(q), q)
                            .append(" ActivePivot transaction ")
                            .append(q.getTransactionId())
                            .append(" was successfully rolled-back.")
                            .append(" The database is once again set to previous epoch ")
                            .append(q.getDatabaseRollBackEpochId())
                            .toString());
  }

  /**
   * Unlike appendPivotInformation, this adds no trailing space. Each caller starts its own text
   * with a space, as in " ActivePivot transaction ".
   */
  private StringBuilder appendSchemaInformation(
          StringBuilder stringBuilder,
          final AActivePivotSchemaHealthEvent activePivotSchemaHealthEvent) {
    return stringBuilder
            .append(" ")
            .append("ActivePivotSchema = ")
            .append(activePivotSchemaHealthEvent.getSchemaId())
            .append(", ")
            .append("Pivots = ")
            .append(activePivotSchemaHealthEvent.getImpactedPivotIds().toString());
  }

  @Override
  public void onUnknownEvent(IHealthEvent e) throws IllegalStateException {
    // Nothing is logged here. Any event that reaches this method makes the handler throw
    // IllegalStateException.
    throw new IllegalStateException("This handler only accepts activepivot events.");
  }
}
