package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal extension of {@link IActivePivotAggregatesRetriever}, exposing the planning and the execution of the
 * retrievals.
 *
 * @see IActivePivotAggregatesRetriever
 */
public interface IInternalActivePivotAggreggatesRetriever extends IActivePivotAggregatesRetriever {

  /**
   * Completes the retrieval planning.
   * @param completer the completer associated with the planning
   */
  void completePlanning(final CancellableCountedCompleter<?> completer);

  /**
   * Completes the retrieval planning.
   *
   * @param planningTask the task doing the planning
   */
  void completePlanning(IRootSubTask planningTask);

  /**
   * @return the {@link IActivePivotVersion} used for retrieval.
   */
  IActivePivotVersion getActivePivot();

  /**
   * Prefetch data for the given measures providers and the given queries.
   * @param rootQuery the query requiring a prefetch
   * @param prefetchQueries all the prefetch queries
   */
  void prefetch(
      final IInternalMeasuresProvider rootQuery,
      final Collection<? extends IAggregatesRetrievalDescription> prefetchQueries);

  /**
   * Executes all the planned retrievals.
   */
  void executeAll();

  /**
   * Completes the planning with the given completer, then executes all planned retrievals.
   * @param action the completer given to {@link #completePlanning(CancellableCountedCompleter)}.
   */
  public default void executeAllPlanned(final CancellableCountedCompleter<?> action) {
    // Planning must be completed before execution, because executeAll runs only the retrievals
    // that planning recorded.
    this.completePlanning(action);

    this.executeAll();
  }

  /**
   * @return the number of planned queries.
   */
  int getNumPlannedRetrievals();

  /**
   * @return a snapshot of the context used by this {@link IActivePivotAggregatesRetriever}.
   */
  IContextSnapshot ensureContext();

  /**
   * Restore the context of the {@link IActivePivotAggregatesRetriever}.
   * @param aggregatesRetrieverContext A copy of the context used by the {@link IActivePivotAggregatesRetriever}.
   *
   */
  void restoreContext(final IContextSnapshot aggregatesRetrieverContext);

  /**
   * @return the measures provider of current query.
   */
  IInternalMeasuresProvider getMeasuresProvider();

  /**
   * @return the map of the used {@link IPartialAggregateProvider}s.
   */
  Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProviders();

  /**
   * Fills the given set with the retrievals needed for the given locations and measures.
   * @param currentLocations Collection of {@link ILocation ILocations}
   * @param currentMeasures Collection of {@link IMeasureMember measures}
   * @param measuresProvider The measures provider to get retrievals for
   * @param cubeFilter The cube filter to use
   * @param result The set to fill with the retrievals
   */
  void getRetrievals(
      Collection<ILocation> currentLocations,
      Collection<IMeasureMember> currentMeasures,
      IInternalMeasuresProvider measuresProvider,
      ICubeFilter cubeFilter,
      Set<IAggregatesRetrieval> result);

  /**
   * Visits all the roots of an aggregates retriever's retrievals using the provided visitor.
   *
   * @param <C> Context's type to use for visiting the roots.
   * @param visitor The visitor to use for visiting the roots.
   * @param args any arbitrary arguments to populate the context.
   */
  <C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(
      IRetrievalGraphVisitor<C> visitor, final Object... args);

  /**
   * @param builder  Filled with the current query plan.
   * @param level    The indentation level for logs.
   * @param optimize Flag to conditionally activate query optimization.
   */
  void appendCurrentPlan(StringBuilder builder, int level, boolean optimize);

  /**
   * Retrieves aggregates for a collection of locations and measure members.
   *
   * @param locations      The locations to retrieve aggregates at.
   * @param measureMembers The measure members to retrieve aggregates for.
   * @return The retrieved aggregates.
   * @throws RetrievalException if some problem occurs during the retrieval.
   */
  ICellSet retrieveAggregates(Collection<ILocation> locations, Collection<String> measureMembers)
          throws RetrievalException;

  /**
   * @return the plan of the query.
   */
  IQueryPlan getQueryPlan();

  /**
   * @return the list of query plans used during the retrieval.
   */
  List<IQueryPlan> getUnderlyingQueryPlans();

  /**
   * @return {@code true} if query plan should be generated.
   */
  boolean queryPlanExport();

  /**
   * @return {@code true} if the size of the results need to be kept, {@code false} otherwise.
   */
  boolean needsResultSizes();

  /**
   * Get or create the {@link IExecutionPlan} for the given parameters.
   *
   * @param partitioningSnapshot the partitioning snapshot to use.
   * @param cubeFilter         the cube filter to use.
   * @param measuresProvider   the measures provider used for retrieval.
   * @param needDatabaseResult whether the result of the database retrieval is needed.
   * @return the execution plan corresponding to the query
   */
  IExecutionPlan getOrCreateExecutionPlan(
      IPartitioningSnapshot partitioningSnapshot,
      ICubeFilter cubeFilter,
      IInternalMeasuresProvider measuresProvider,
      boolean needDatabaseResult);

  /**
   * Narrows the return type to the internal scoped result, so internal callers get it without
   * casting.
   */
  @Override
  IInternalScopedAggregatesRetrievalResult getResults(
      final IMeasuresProvider measuresProvider,
      final Collection<? extends IAggregatesRetrievalDescription> prefetchQueries);
}
