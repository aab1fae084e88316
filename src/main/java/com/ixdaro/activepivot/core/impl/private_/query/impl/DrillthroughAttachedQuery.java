/*
 * Attached query that runs a drillthrough on a pivot version and turns each raw record array from
 * the executor into a row that carries its position. The elapsed time is always reported to the
 * query timing collector, whether execution succeeds or fails. The report holds the user, the
 * epoch and details of the query such as its MDX, pivot, locations, measures, result limit and
 * context values.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.DrillthroughRow;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.logging.impl.ATiming;
import com.ixdaro.activepivot.core.impl.internal.logging.impl.MdxTiming;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.activepivot.core.intf.internal.query.IDrillthroughAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.query.impl.ASyncAttachedQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.log.IQueryTiming;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * {@link DrillthroughAttachedQuery} is an implementation of {@link IDrillthroughAttachedQuery} for
 * fetching drillthrough (list of records associated to given locations) from an {@link
 * IInternalActivePivotVersion}.
 */
public class DrillthroughAttachedQuery
    extends ASyncAttachedQuery<
    List<IDrillthroughRow>, IInternalActivePivotVersion, IDrillthroughQuery>
    implements IDrillthroughAttachedQuery {

  /**
   * Taken once from the session in the constructor, so later changes to the session's executor are
   * not seen by this query.
   */
  protected IDrillthroughExecutor drillthroughExecutor;

  /**
   * Constructor.
   *
   * @param originatingQuery originating query
   * @param session pivot version
   */
  public DrillthroughAttachedQuery(
      final IDrillthroughQuery originatingQuery, final IInternalActivePivotVersion session) {
    super(originatingQuery, session);
    // The superclass constructor sets session first, so it can be read here.
    this.drillthroughExecutor = this.session.getDrillthroughExecutor();
  }

  @Override
  public List<IDrillthroughRow> execute() throws QueryException {
    final long startTime = System.nanoTime();
    try {
      // Execute drillthrough
      List<Object[]> rows = this.drillthroughExecutor.execute(originatingQuery);

      // Create proper Drillthrough object from raw list from backends
      final List<IDrillthroughRow> drillthrough = new ArrayList<>();
      // The loop index becomes the row's position, so rows are numbered 0, 1, 2 in the order the
      // executor returned them.
      for (int i = 0; i < rows.size(); i++) {
        drillthrough.add(new DrillthroughRow(rows.get(i), i));
      }
      return drillthrough;
    } finally {
      // Timing is collected in the finally block, so it is recorded even when execution throws; an
      // elapsed time of 2,700,000 ns is truncated to 2 ms.
      final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
      // The timing object is passed as a supplier, so it is built only when the collector calls
      // for it.
      QueryTimingCollector.collectTiming(
          QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> createQueryTiming(elapsedTime));
    }
  }

  @Override
  public String getType() {
    return "DRILLTHROUGH";
  }

  /**
   * Builds a non-realtime timing record for the current user and session epoch, with a details map
   * keyed by name.
   */
  private IQueryTiming createQueryTiming(final long elapsedTime) {
    final String user = ATiming.extractUsername(this.session);

    final MdxTiming queryTime = new MdxTiming();
    queryTime.setRealtime(false);
    queryTime.setUser(user);
    queryTime.setQueryTime(elapsedTime);
    queryTime.setType(this.originatingQuery.getType());
    queryTime.setEpochId(this.session.getEpoch().getId());

    final HashMap<String, Object> desc = new HashMap<>();
    desc.put("mdx", this.originatingQuery.getMdx());
    desc.put("pivot", this.originatingQuery.getPivotId());
    // Locations are turned into strings so that the details map holds readable values and not
    // location objects.
    desc.put(
        "locations",
        originatingQuery.getLocations().stream()
            .map(InternalLocationUtil::locationToString)
            .collect(Collectors.toList()));
    desc.put("measures", originatingQuery.getMeasures());
    desc.put("maxresults", this.originatingQuery.getMaxResults());

    // Context values in query
    final List<? extends IContextValue> contextValues =
        this.originatingQuery.getContextValues();
    // Context values are encoded into a string map only when the query has some, and otherwise
    // none are set on the timing.
    if (contextValues != null) {
      final Map<String, String> ctx = new HashMap<>();
      ContextValueAdapter.createFromRegistry().encode(contextValues, ctx);
      queryTime.setContextValues(ctx);
    }

    queryTime.setDetails(desc);
    return queryTime;
  }

}
