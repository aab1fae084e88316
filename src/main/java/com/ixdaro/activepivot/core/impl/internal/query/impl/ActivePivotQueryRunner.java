package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesTimeLimit;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.api.query.IActivePivotQueryRunner;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughQuery;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Class responsible for querying an {@link IActivePivotVersion}.
 *
 * <p>The runner uses a builder pattern.
 */
public class ActivePivotQueryRunner
    implements IActivePivotQueryRunner, IActivePivotQueryRunner.ICanRun,
        IActivePivotQueryRunner.IHasPivot, IActivePivotQueryRunner.IHasCoordinates {

  /**
   * A map of the coordinates that are provided by the user at each query level.
   *
   * @see #fullIdentifierCoordinates
   */
  @Getter protected final Map<String, Object> singleLevelCoordinates;

  /**
   * A map of the coordinates that are provided by the user at each query level.
   *
   * <p>Differs from {@link #singleLevelCoordinates} by the key, which provides the fully qualified
   * {@link LevelIdentifier identifier} of the level to apply this coordinate to.
   *
   * <p>Possibly less convenient, but less ambiguous.
   */
  @Getter protected final Map<LevelIdentifier, Object> fullIdentifierCoordinates;

  /** The measures to query. */
  @Getter protected final Set<String> measures;

  /** The {@link ICubeFilter} to apply. */
  protected ICubeFilter filter;

  /**
   * Context values keyed by their context interface, so a later value of the same interface
   * replaces the earlier one.
   */
  @Getter protected final Map<Class<? extends IContextValue>, IContextValue> contextValues;

  /**
   * Creates a new {@link IActivePivotQueryRunner runner}.
   *
   * @return The query runner.
   */
  @Deprecated(since = "6.1.0", forRemoval = true)
  public static IHasPivot create() {
    return new ActivePivotQueryRunner();
  }

  /**
   * All collections start empty and the filter starts null, so a runner with nothing set queries
   * no measures at the coordinates given by the converter's defaults.
   */
  public ActivePivotQueryRunner() {
    this.singleLevelCoordinates = new HashMap<>();
    this.fullIdentifierCoordinates = new HashMap<>();
    this.measures = new HashSet<>();
    this.filter = null;
    this.contextValues = new HashMap<>();
  }

  /** {@inheritDoc} */
  @Override
  public ICanRun forMeasures(String... measures) {
    // Measures are collected in a set, so a measure passed twice is queried once.
    Collections.addAll(this.measures, measures);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withCoordinate(String level, Object coordinate) {
    // A later coordinate for the same level name replaces the earlier one.
    singleLevelCoordinates.put(level, coordinate);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withCoordinate(LevelIdentifier level, Object coordinate) {
    fullIdentifierCoordinates.put(level, coordinate);
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withWildcardCoordinate(String level) {
    // A null coordinate marks the level as a wildcard.
    return withCoordinate(level, null);
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withWildcardCoordinate(LevelIdentifier level) {
    return withCoordinate(level, null);
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withWildcardCoordinates(String... levels) {
    // Stays null when no levels are given, so an empty call returns null instead of this runner.
    IHasCoordinates hasCoordinates = null;
    for (String level : levels) {
      hasCoordinates = withWildcardCoordinate(level);
    }
    return hasCoordinates;
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withWildcardCoordinates(LevelIdentifier... levels) {
    IHasCoordinates hasCoordinates = null;
    for (LevelIdentifier level : levels) {
      hasCoordinates = withWildcardCoordinate(level);
    }
    return hasCoordinates;
  }

  /** {@inheritDoc} */
  @Override
  public IHasCoordinates withDefaultCoordinates() {
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ICanRun withTimeLimit(int limit) {
    // The limit is read as a number of seconds.
    return withContextValues(QueriesTimeLimit.of(limit, TimeUnit.SECONDS));
  }

  /** {@inheritDoc} */
  @Override
  public ICanRun withCubeFilter(ICubeFilter filter) {
    this.filter = filter;
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public <T extends IContextValue> ICanRun withContextValues(final T... values) {
    // Each value is stored under its context interface, replacing any value already set for that
    // interface.
    Arrays.stream(values)
        .forEach(value -> contextValues.put(value.getContextInterface(), value));
    return this;
  }

  /** {@inheritDoc} */
  @Override
  public ICellSet run(IActivePivotVersion pivot) throws QueryException {
    return apply(pivot, pivot::execute);
  }

  /** {@inheritDoc} */
  @Override
  public CompletionStage<ICellSet> runAsync(IActivePivotVersion pivot) throws QueryException {
    return apply(pivot, pivot::executeAsync);
  }

  /**
   * Runs the query asynchronously on the given internal pivot version, under a completer bound to
   * the given interruptor.
   */
  public IFutureQueryResult<ICellSet> runAsync(
      IInternalActivePivotVersion pivot, IInterruptor interrupter) throws QueryException {
    // The completer is bound to the interruptor, so interrupting it can stop the running query.
    final CountedCompleter<?> completer = new CompletionSync(interrupter);
    return apply(pivot, gaq -> pivot.executeAsync(completer, gaq));
  }

  /** {@link IQueryAction query action} to run a query on a pivot version. */
  @FunctionalInterface
  protected interface IQueryAction<R> {

    /**
     * Runs an {@link IGetAggregatesQuery aggregates query} on a pivot version, returning the result
     * of type {@code R}.
     */
    R apply(IGetAggregatesQuery query) throws QueryException;
  }

  /**
   * Builds a single-location aggregates query and runs the action under this runner's context
   * values and filter.
   */
  public <R> R apply(IActivePivotVersion pivot, IQueryAction<R> action) throws QueryException {
    final ILocationConverter locationConverter = pivot.getLocationConverter();
    final ILocation queryLocation = createQueryLocation(pivot, locationConverter);

    final GetAggregatesQuery query = GetAggregatesQuery.builder()
        .pivotId(pivot.getId())
        .locations(Collections.singleton(queryLocation))
        .measureSelections(measures)
        .build();

    final IContext ctx = pivot.getContext();
    // The user context is snapshotted before it is changed, so the caller's values can be put
    // back.
    final IContextSnapshot previousSnapshot = ContextUtils.snapshotUserContext(ctx);

    try {
      setContext(ctx);
      return action.apply(query);
    } finally {
      // Restores the snapshot even when the query throws, so the values set here never leak into
      // later queries on the same context.
      ctx.restore(previousSnapshot);
    }
  }

  /** {@inheritDoc} */
  @Override
  public List<IDrillthroughRow> runDrillthrough(IActivePivotVersion pivot) throws QueryException {
    // Offset 0 with maxResults -1 and formatted results.
    return runDrillthrough(pivot, 0, -1, true);
  }

  /**
   * Creates a new drillthrough query at the location defined by this
   * {@link ActivePivotQueryRunner runner}, then executes it on the provided pivot.
   *
   * @param pivot the pivot on which to execute the query
   * @param offset the number of rows to skip from the start of the data
   * @param maxResults the maximum number of rows to return
   * @param isFormatted formatted or raw results expected
   * @return the drillthrough rows
   * @throws QueryException if retrieving the results fails
   */
  public List<IDrillthroughRow> runDrillthrough(
      IActivePivotVersion pivot, int offset, int maxResults, boolean isFormatted)
      throws QueryException {
    final ILocationConverter locationConverter = pivot.getLocationConverter();
    final ILocation queryLocation = createQueryLocation(pivot, locationConverter);

    final DrillthroughQuery query = DrillthroughQuery.builder()
        .locations(List.of(queryLocation))
        .measures(measures)
        .pivotId(pivot.getId())
        .firstResult(offset)
        .maxResults(maxResults)
        .formatted(isFormatted)
        .build();

    final IContext ctx = pivot.getContext();
    // Same snapshot and restore as the aggregates path, so drillthrough leaves the user context
    // unchanged.
    final IContextSnapshot previousSnapshot = ContextUtils.snapshotUserContext(ctx);

    try {
      setContext(ctx);
      return pivot.execute(query);
    } finally {
      ctx.restore(previousSnapshot);
    }
  }

  /** {@inheritDoc} */
  @Override
  public List<IDrillthroughHeader> runDrillthroughHeader(IActivePivotVersion pivot)
      throws QueryException {
    final ILocationConverter locationConverter = pivot.getLocationConverter();
    final ILocation queryLocation = createQueryLocation(pivot, locationConverter);

    final DrillthroughHeadersQuery query = new DrillthroughHeadersQuery(pivot.getId(), measures, List.of(queryLocation), null);

    final IContext ctx = pivot.getContext();
    // Same snapshot and restore as the aggregates path, so header queries leave the user context
    // unchanged.
    final IContextSnapshot previousSnapshot = ContextUtils.snapshotUserContext(ctx);

    try {
      setContext(ctx);
      return pivot.execute(query);
    } finally {
      ctx.restore(previousSnapshot);
    }
  }

  /**
   * Merges both coordinate maps into one map keyed by level identifier, then converts it to a
   * location.
   */
  private ILocation createQueryLocation(final IActivePivotVersion pivot,
      final ILocationConverter locationConverter) {

    final Map<LevelIdentifier, Object> queryParameters = new HashMap<>(
        fullIdentifierCoordinates.size() + singleLevelCoordinates.size());

    // Identifier coordinates go in first, so a short-name coordinate that resolves to the same
    // level overrides them.
    queryParameters.putAll(fullIdentifierCoordinates);

    // Each short level name is resolved against the pivot to its full identifier.
    singleLevelCoordinates.forEach((key, value) -> queryParameters.put(
        HierarchiesUtil.getLevel(pivot, null, null, key).getIdentifier(),
        value
    ));

    return locationConverter.convert(queryParameters, true);
  }

  /**
   * Only writes to the context; callers must snapshot first and restore afterwards.
   */
  protected void setContext(IContext ctx) {
    for (Map.Entry<Class<? extends IContextValue>, IContextValue> entry : contextValues.entrySet()) {
      ctx.set(entry.getKey(), entry.getValue());
    }

    // A null filter leaves whatever cube filter the context already holds.
    if (this.filter != null) {
      CubeFilter.setInContext(ctx, this.filter);
    }
  }
}
