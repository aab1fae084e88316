package com.ixdaro.web.spring.internal.websocket.endpoint;

import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.QuantityMonitor;

/**
 * Statistic for the whole endpoint.
 *
 */
public class EndPointStatistics extends AbstractStatistics {

  /** Identifier of the statistic for the time of the activity. */
  public static final String LATEST_SESSION_ACTIVITY = "Lastest Activity Time";

  /** Identifier of the statistic for the average time processing an activity. */
  public static final String AVG_SESSION_PROCESSING = "Avg Processing Ttime";

  /** Identifier of the statistic for the total count of opened sessions. */
  public static final String TOTAL_NUMBER_OPENED_SESSIONS = "Total Count of opened sessions";

  /** Identifier of the statistic for the total count of closed sessions. */
  public static final String TOTAL_NUMBER_CLOSED_SESSIONS = "Total Count of closed sessions";

  protected final QuantityMonitor sessionsOpened = new QuantityMonitor("Session Opened");
  protected final QuantityMonitor sessionsClosed = new QuantityMonitor("Session Closed");
  protected final QuantityMonitor activity = new QuantityMonitor("Session Activity");

  /**
   * Constructor.
   *
   * @param name Name of the endpoint.
   */
  public EndPointStatistics(String name) {
    super(name);

    registerMonitoredStatistic(sessionsOpened, "COUNT", TOTAL_NUMBER_OPENED_SESSIONS);
    registerMonitoredStatistic(sessionsClosed, "COUNT", TOTAL_NUMBER_CLOSED_SESSIONS);
    registerMonitoredStatistic(activity, "LATEST", LATEST_SESSION_ACTIVITY);
  }

  @Override
  public Class<?> getType(String statisticName) {
    return Object.class;
  }

  @Override
  protected void enableStandaloneStatistics() {
    // Both enabling and disabling standalone statistics start the counters from zero.
    reset();
  }

  @Override
  protected void disableStandaloneStatistics() {
    reset();
  }

  /** Reset the statistics for the endpoint. */
  protected void reset() {
    sessionsOpened.reset();
    sessionsClosed.reset();
    activity.reset();
  }

  /**
   * Called when a session is being opened.
   *
   * @param id Identifier of the session.
   */
  public void onSessionOpened(String id) {
    // Each opened or closed session adds 1 to a COUNT monitor; the id is not used.
    sessionsOpened.recordQuantity(1L);
  }

  /**
   * Called when a session is being closed.
   *
   * @param id Identifier of the session.
   */
  public void onSessionClosed(String id) {
    sessionsClosed.recordQuantity(1L);
  }

  /**
   * Called when a message is being received by a session
   *
   * @param sessionId Identifier of the session.
   */
  public void onSessionMessage(String sessionId) {
    // This monitor is registered as LATEST, so it records the wall-clock time of the last message,
    // in epoch milliseconds, not a count.
    activity.recordQuantity(System.currentTimeMillis());
  }
}
