/*
 * Builds a timing record for a finished get-aggregates query and hands it to the
 * QueryTimingCollector under the PIVOT_AD_HOC category. The constructor captures the query, the
 * requesting user and the epoch id. When doLog runs, it measures the time elapsed since the
 * inherited startTime. It then passes a supplier that copies the pivot id, the locations as
 * strings, the measure selections, any additional measure names and any encoded context values
 * into a GaqTiming.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.logging.impl.GaqTiming;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.tech.concurrency.internal.util.ATimingCompleter;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * A {@link ATimingCompleter} that records the timing of a get-aggregates query and hands it to the
 * {@link QueryTimingCollector}.
 *
 * @see ATimingCompleter
 */
public class LogGaqTimingCompleter extends ATimingCompleter<Void> {

  private static final long serialVersionUID = 2195032644298202550L;

  protected static final Logger LOGGER = Logger.getLogger(LogGaqTimingCompleter.class.getName());

  /** The GAQ whose timing is logged. */
  protected final IGetAggregatesQuery query;

  /** The name of the user who called for this GAQ. */
  protected final String user;

  /** Latest epoch when the query was received. */
  protected final long epochId;

  /**
   * The parent completer goes to the superclass. The user and epoch id are kept only for the
   * timing record.
   */
  public LogGaqTimingCompleter(
      final CountedCompleter<?> parent,
      final String user,
      final long epochId,
      final IGetAggregatesQuery query) {
    super(parent);
    this.query = query;
    this.user = user;
    this.epochId = epochId;
  }

  @Override
  protected void doLog(final long durationInMs) {
    // Measured from the inherited nanosecond startTime rather than taken from durationInMs.
    // Conversion truncates, so 2,500,000 ns gives 2 ms. It is computed outside the supplier, so
    // the value does not depend on when the collector calls it.
    long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);

    // The record is passed as a supplier, so GaqTiming is only built when the collector invokes
    // it.
    QueryTimingCollector.collectTiming(
        QueryTimingCollector.QueryCategory.PIVOT_AD_HOC,
        () -> {
          final GaqTiming queryTime = new GaqTiming();
          queryTime.setUser(user);
          queryTime.setRealtime(false);
          queryTime.setQueryTime(elapsedTime);
          queryTime.setPivot(query.getPivotId());
          // Each location is turned into a string so the record holds no live location objects.
          queryTime.setLocations(
              query
                  .getLocations()
                  .stream()
                  .map(InternalLocationUtil::locationToString)
                  .collect(Collectors.toList()));
          queryTime.setMeasures(query.getMeasureSelections());
          queryTime.setEpochId(epochId);

          final Collection<IMeasureMemberDescription> additionalMeasures =
              query.getAdditionalMeasures();

          // A null collection leaves the additional measures unset instead of failing in stream().
          if (additionalMeasures != null) {
            queryTime.setAdditionalMeasures(
                additionalMeasures
                    .stream()
                    .map(IMeasureMemberDescription::getName)
                    .collect(Collectors.toList()));
          }

          List<? extends IContextValue> contextValues = query.getContextValues();
          // Context values are encoded into a fresh string map through an adapter built from the
          // registry. A null list leaves the context values unset.
          if (contextValues != null) {
            Map<String, String> ctx = new HashMap<>();

            ContextValueAdapter.createFromRegistry().encode(contextValues, ctx);

            queryTime.setContextValues(ctx);
          }
          return queryTime;
        });
  }
}
