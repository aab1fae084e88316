package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AggregatesEntry;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.ContextNode;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * {@link IStatistics} implementation for {@link ContextNode}.
 *
 * <p>Logs:
 *
 * <ul>
 *   <li>The latest nb of planned retrievals.
 *   <li>The latest nb of impact computed.
 *   <li>The latest nb of aggregate entries processed.
 * </ul>
 */
public class ContextNodeStatistics extends StreamNodeStatistics implements IStatistics {

  private static final Logger LOGGER = Logger.getLogger(ContextNodeStatistics.class.getName());

  /** Statistic name for {@link #getNbOfPlannedRetrievals()}. */
  public static final String NB_OF_PLANNED_RETRIEVALS = "Plan retrievals - Count of latest event";
  /** Statistic name for {@link #getLatestPlanRetrievalsDuration()}. */
  public static final String LATEST_PLAN_RETRIEVALS_DURATION = "Plan retrievals - latest (ms)";
  /** Statistic name for {@link #getAvgPlanRetrievalsDuration()}. */
  public static final String AVG_PLAN_RETRIEVALS_DURATION = "Plan retrievals - avg (ms)";
  /** Statistic name for {@link #getMaxPlanRetrievalsDuration()}. */
  public static final String MAX_PLAN_RETRIEVALS_DURATION = "Plan retrievals - max (ms)";
  /** Statistic name for {@link #getNbOfImpactComputations()}. */
  public static final String NB_OF_IMPACT_COMPUTATIONS = "Nb of impact computations - latest event";
  /** Statistic name for {@link #getNbOfEntriesProcessed()}. */
  public static final String NB_OF_ENTRIES_PROCESSED = "Nb of impacted entries - latest event";

  /** The number of planned calls to retrieve cells for the latest event. */
  protected final AtomicInteger nbOfPlannedRetrievals = new AtomicInteger();

  /** The number of impacts computed for the underlying {@link ContextNode} since last reset. */
  protected final AtomicInteger nbOfImpactComputations = new AtomicInteger();

  /** The nb of aggregate entries updated by the latest continuous aggregate queries updates. */
  protected final AtomicInteger nbOfEntriesProcessed = new AtomicInteger();

  /**
   * The durations to compute updates for each event, per {@link IAggregatesContinuousHandlerInfo}
   * and {@link ILocation} owned by the {@link ContextNode context node}.
   */
  protected final ConcurrentMap<Object, ConcurrentMap<IAggregatesContinuousHandlerInfo, Map<ILocation, Long>>>
      eventComputeImpactsDuration = new ConcurrentHashMap<>();

  /** The durations to plan the retrievals of cells. */
  protected final EventStatistics planRetrievalTimingStatistics =
      new EventStatistics("Retrieval planning timing statistics");

  /**
   * Ctor.
   */
  public ContextNodeStatistics() {
    // Delegates so that both constructors register the same six standalone statistics.
    this("Context Node Statistics");
  }

  /**
   * Named constructor.
   *
   * @param name The name for this component.
   */
  public ContextNodeStatistics(String name) {
    super(name);
    // Each name registered here must also be handled in getType and getValue, or lookups for it
    // fall through to the parent class.
    registerStandaloneStatistic(NB_OF_PLANNED_RETRIEVALS);
    registerStandaloneStatistic(NB_OF_IMPACT_COMPUTATIONS);
    registerStandaloneStatistic(NB_OF_ENTRIES_PROCESSED);
    registerStandaloneStatistic(LATEST_PLAN_RETRIEVALS_DURATION);
    registerStandaloneStatistic(AVG_PLAN_RETRIEVALS_DURATION);
    registerStandaloneStatistic(MAX_PLAN_RETRIEVALS_DURATION);
  }

  @Override
  protected void enableStandaloneStatistics() {
    // The planning timings are switched before the parent, so a caller of either toggle finds both
    // levels in the same state.
    this.planRetrievalTimingStatistics.enableAll();
    super.enableStandaloneStatistics();
  }

  @Override
  protected void disableStandaloneStatistics() {
    this.planRetrievalTimingStatistics.disableAll();
    super.disableStandaloneStatistics();
  }

  @Override
  protected void reset() {
    // Only the three counters and the planning timings are cleared here; the per-event durations
    // map is emptied through clearEntryStats instead.
    this.nbOfPlannedRetrievals.set(0);
    this.nbOfImpactComputations.set(0);
    this.nbOfEntriesProcessed.set(0);
    this.planRetrievalTimingStatistics.reset();
    super.reset();
  }

  @Override
  protected Class<?> getType(String statisticName) {
    // Names are matched ignoring case, so a lookup in any casing resolves to the same statistic.
    if (statisticName.equalsIgnoreCase(NB_OF_PLANNED_RETRIEVALS)) {
      return Integer.class;
    } else if (statisticName.equalsIgnoreCase(NB_OF_IMPACT_COMPUTATIONS)) {
      return Integer.class;
    } else if (statisticName.equalsIgnoreCase(NB_OF_ENTRIES_PROCESSED)) {
      return Integer.class;
    } else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
      // The three planning durations come from EventStatistics as longs, while the counters are
      // ints.
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
      return Long.class;
    } else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
      return Long.class;
    } else {
      return super.getType(statisticName);
    }
  }

  /**
   * @param statisticName The name of the statistics.
   * @return The value of the statistic.
   * @throws Exception In case of a failure while getting the value.
   */
  @Override
  protected Object getValue(String statisticName) throws Exception {
    if (statisticName.equalsIgnoreCase(NB_OF_PLANNED_RETRIEVALS)) {
      return getNbOfPlannedRetrievals();
    } else if (statisticName.equalsIgnoreCase(NB_OF_IMPACT_COMPUTATIONS)) {
      return getNbOfImpactComputations();
    } else if (statisticName.equalsIgnoreCase(NB_OF_ENTRIES_PROCESSED)) {
      return getNbOfEntriesProcessed();
    } else if (statisticName.equalsIgnoreCase(LATEST_PLAN_RETRIEVALS_DURATION)) {
      return getLatestPlanRetrievalsDuration();
    } else if (statisticName.equalsIgnoreCase(AVG_PLAN_RETRIEVALS_DURATION)) {
      return getAvgPlanRetrievalsDuration();
    } else if (statisticName.equalsIgnoreCase(MAX_PLAN_RETRIEVALS_DURATION)) {
      return getMaxPlanRetrievalsDuration();
    } else {
      return super.getValue(statisticName);
    }
  }

  /**
   * Sets the {@link #nbOfPlannedRetrievals} to a certain amount.
   *
   * @param nbOfPlannedRetrievals The number of retrievals planned.
   */
  public void setNbOfPlannedRetrievals(int nbOfPlannedRetrievals) {
    // This overwrites the previous value rather than adding to it, so the counter only ever
    // reflects the latest event.
    this.nbOfPlannedRetrievals.set(nbOfPlannedRetrievals);
  }

  /**
   * Sets the {@link #nbOfImpactComputations} to a certain amount.
   *
   * @param nbOfImpactComputations The number of impact computed.
   */
  public void setNbOfImpactComputations(int nbOfImpactComputations) {
    this.nbOfImpactComputations.set(nbOfImpactComputations);
  }

  /**
   * Sets the amount of updated aggregate entries.
   *
   * @param nbOfEntriesProcessed The number of aggregate entries processed.
   */
  public void setNbOfEntriesProcessed(int nbOfEntriesProcessed) {
    this.nbOfEntriesProcessed.set(nbOfEntriesProcessed);
  }

  /**
   * @return The number of planned retrievals for the latest processed event.
   */
  public int getNbOfPlannedRetrievals() {
    return this.nbOfPlannedRetrievals.get();
  }

  /**
   * @return The latest number of impacts computed.
   */
  public int getNbOfImpactComputations() {
    return this.nbOfImpactComputations.get();
  }

  /**
   * @return The number of aggregate entries updated for the latest processed event.
   */
  public int getNbOfEntriesProcessed() {
    return this.nbOfEntriesProcessed.get();
  }

  /**
   * @return The latest continuous queries retrievals planning duration.
   */
  public long getLatestPlanRetrievalsDuration() {
    return this.planRetrievalTimingStatistics.getLatestDuration();
  }

  /**
   * @return The average continuous queries retrievals planning duration.
   */
  public long getAvgPlanRetrievalsDuration() {
    return this.planRetrievalTimingStatistics.getAvgDuration();
  }

  /**
   * @return The maximum continuous queries retrievals planning duration.
   */
  public long getMaxPlanRetrievalsDuration() {
    return this.planRetrievalTimingStatistics.getMaxDuration();
  }

  /**
   * Adds the latest duration for retrieval planning.
   *
   * @param duration The latest duration.
   */
  public void recordPlanRetrievalDuration(long duration) {
    this.planRetrievalTimingStatistics.recordDuration(duration);
  }

  /**
   * Records the impacts computation durations statistics taken from the {@link HandlerNodeStatistics
   * handler statistics} for the provided {@code event} and {@code handlerInfo}.
   *
   * @param event The event.
   * @param handlerInfo The {@link IAggregatesContinuousHandlerInfo handler info} owning the end
   *     statistics.
   * @param handlerStatistics The {@link HandlerNodeStatistics handler statistics} collected after
   *     all the event has been processed.
   */
  public void recordComputeImpactsStats(
      Object event,
      IAggregatesContinuousHandlerInfo handlerInfo,
      HandlerNodeStatistics handlerStatistics) {
    // The handler's durations are taken before its entry statistics are cleared at the end;
    // reversing the two calls would record the cleared state.
    var computeImpactTimes = handlerStatistics.onComputeImpactsFinished(event);
    // computeIfAbsent keeps one inner map per event even when several handlers record concurrently
    // for the same event.
    var eventTiming =
        eventComputeImpactsDuration.computeIfAbsent(event, e -> new ConcurrentHashMap<>());

    // A second call for the same event and handler replaces the earlier durations instead of
    // merging them.
    eventTiming.put(handlerInfo, computeImpactTimes);

    handlerStatistics.clearEntryStats(event);
  }

  /**
   * Distributes the {@link ContextNodeStatistics#eventComputeImpactsDuration compute impacts
   * statistics} associated to the provided {@code event} on the given continuous query, summing the
   * durations of the continuous entries it shares.
   *
   * @param event The event.
   * @param continuousQueryEntries The index of the entries shared by the continuous queries being
   *     updated.
   * @param snapshot The snapshot of the underlying {@link ContextNode context node}.
   * @param continuousQueryMonitor The {@link ContinuousQueryNodeMonitor} to record the duration on.
   */
  public void distributeComputeImpactsStatisticsOnContinuousQuery(
      Object event,
      IBitmap continuousQueryEntries,
      ContextNode<?>.Snapshot snapshot,
      ContinuousQueryNodeMonitor continuousQueryMonitor) {
    // A null monitor skips the whole distribution, so nothing is recorded for that query.
    if (null != continuousQueryMonitor) {
      long computeImpactsDuration = 0;
      // This is null when no durations were recorded for the event; every entry is then logged as
      // missing inside the loop.
      var eventTiming = this.eventComputeImpactsDuration.get(event);
      var contextNode = continuousQueryMonitor.contextNode;
      // Keying by location and handler counts each shared pair once, so two entries with the same
      // pair add one duration, not two. With pairs of 3 ms and 5 ms the query gets 8 ms.
      var durationsForQuery = new HashMap<Pair<ILocation, IAggregatesContinuousHandlerInfo>, Long>();

      continuousQueryEntries.forEachBit(
          entryIndex -> {
            var handler = contextNode.getHandlerInfo(entryIndex);
            var entry = snapshot.getEntry(entryIndex);
            var location = entry.getLocation();
            // A handler that never recorded for the event has no map, and its duration is logged
            // as missing.
            var handlerTiming = eventTiming == null ? null : eventTiming.get(handler);
            var entryDuration = handlerTiming == null ? null : handlerTiming.get(location);
            // A missing duration is only logged, so that entry adds nothing to the total.
            if (entryDuration == null) {
              LOGGER.warning(
                  "Unavailable impact computation duration for the AggregatesEntry "
                      + entry
                      + ", "
                      + "while computing the updates for event "
                      + event
                      + ".");
            } else {
              durationsForQuery.put(
                  new Pair<>(location, handler), eventTiming.get(handler).get(location));
            }
            // Returning true keeps the bitmap iteration going over every set entry.
            return true;
          });

      for (Long duration : durationsForQuery.values()) {
        computeImpactsDuration += duration;
      }

      // The total is recorded even when it is 0 because every entry lacked a duration.
      continuousQueryMonitor.recordComputeImpactsDuration(event, computeImpactsDuration);
    }
  }

  /**
   * Clears the recorded impacts computation durations of all events.
   *
   * @param event The processed event.
   */
  public void clearEntryStats(Object event) {
    // The whole map is emptied whatever event is passed, so durations recorded for other events in
    // progress are lost as well.
    this.eventComputeImpactsDuration.clear();
  }
}
