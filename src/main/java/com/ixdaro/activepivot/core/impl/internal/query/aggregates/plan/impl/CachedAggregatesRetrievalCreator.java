package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.QueryContext;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.CacheRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache.IAggregatesCacheKey;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * Implementation of {@link AggregatesRetrievalCreator} which checks the {@link
 * IAggregatesCache} before creating any retrieval.
 */
public class CachedAggregatesRetrievalCreator extends AggregatesRetrievalCreator {

  private static final Logger LOGGER =
      Logger.getLogger(CachedAggregatesRetrievalCreator.class.getName());

  protected final AggregatesRetrievalCreator underlyingCreator;
  protected final IContextSnapshot contextSnapshot;
  protected final QueryContext queryContext;
  protected final IAggregatesCache<ICachedAggregates> cache;
  protected final IMeasuresProvider measuresProvider;

  /**
   * Constructor.
   *
   * @param underlyingCreator The underlying creator to delegate to when cached values are invalid
   *     or absent
   * @param context Context of the current thread. Used to get the {@link IQueryCache}.
   * @param contextSnapshot Context of the query
   * @param cache The cache to check for pre-computed values
   * @param measuresProvider The measures provider used to detect additional measures
   */
  public CachedAggregatesRetrievalCreator(
      final AggregatesRetrievalCreator underlyingCreator,
      final IContext context,
      final IContextSnapshot contextSnapshot,
      final IAggregatesCache<ICachedAggregates> cache,
      final IMeasuresProvider measuresProvider) {
    super(underlyingCreator.plan);
    this.underlyingCreator = underlyingCreator;
    this.contextSnapshot = contextSnapshot;
    this.cache = cache;
    this.measuresProvider = measuresProvider;

    // A cached retrieval stands for the whole query result at a location, so it is only built over
    // an unpartitioned plan; a partitioned underlying creator is rejected at construction.
    if (underlyingCreator.plan.partitioning != PartitioningSnapshot.NONE) {
      throw new IllegalStateException(
          "Only the top-level partitioned plan can be cached. Current partitioning: "
              + underlyingCreator.plan.partitioning);
    }

    // The query context is shared through the thread's query cache, so every creator built during
    // the same query reuses one context and therefore one query id.
    final IQueryCache queryCache = context.get(IQueryCache.class);
    createQueryContext(queryCache);
    // Read back from the query cache rather than using the object just created, because another
    // creator of the same query may have registered it first.
    queryContext = (QueryContext) queryCache.get(QueryContext.class);
  }

  /**
   * Add a {@link QueryContext} to the provided {@link IQueryCache} if there isn't one, populated
   * by the {@link IAggregatesCache}.
   *
   * @param queryCache the query cache to populate
   * @return true if the context was added, false if it wasn't (because it had one already)
   */
  protected boolean createQueryContext(final IQueryCache queryCache) {
    // The cache fills the context only once per query; a second call leaves the existing context
    // and its query id untouched.
    if (!queryCache.containsKey(QueryContext.class)) {
      final QueryContext context = new QueryContext();

      // Let the cache populate the query context
      cache.populateQueryCacheContext(context);

      // Register the context in the query cache
      queryCache.put(QueryContext.class, context);
      return true;
    }

    return false;
  }

  @Override
  public IPrimitiveRetrieval[] createPrimitiveRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final Collection<? extends IMeasureMember> measures,
      final IGlobalAggregateProviderVersion provider,
      final IPartitioningSnapshot partitioning,
      final boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    // The underlying creator is always called with cacheResult false so it does not wrap its own
    // result in a second cache layer; the original measures are passed as dependencies.
    final PlanningResult<IPrimitiveRetrieval> result =
        doCreatePrimitiveRetrievals(
            parents,
            location,
            measures,
            cacheResult,
            (retrievalParents, retrievalLocation, retrievalMeasures) ->
                new PlanningResult<>(
                    plan,
                    underlyingCreator.createPrimitiveRetrievals(
                        retrievalParents,
                        retrievalLocation,
                        retrievalMeasures,
                        provider,
                        partitioning,
                        false,
                        measures)));
    return result.resultRetrievals;
  }

  @Override
  public PlanningResult<IPrimitiveRetrieval> createPrimitiveAggregationRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final IScopeLocation prefetchLocation,
      final IScopeLocation computeLocation,
      final Collection<? extends IMeasureMember> measures,
      final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      final Map<
              ? extends IAnalysisAggregationProcedure<?>,
              ? extends Map<String, ? extends DatabasePrefetchRequest>>
          databaseRequests,
      final IPartitioningSnapshot partitioning,
      final boolean cacheResult) {
    return doCreatePrimitiveRetrievals(
        parents,
        location,
        measures,
        cacheResult,
        (retrievalParents, retrievalLocation, retrievalMeasures) ->
            underlyingCreator.createPrimitiveAggregationRetrievals(
                retrievalParents,
                retrievalLocation,
                prefetchLocation,
                computeLocation,
                retrievalMeasures,
                aggregationProcedures,
                databaseRequests,
                partitioning,
                false));
  }

  @Override
  public PlanningResult<IPrimitiveRetrieval> createRangeSharingPrimitiveRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final Collection<? extends IMeasureMember> measures,
      final IPartitioningSnapshot partitioning,
      final boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    return doCreatePrimitiveRetrievals(
        parents,
        location,
        measures,
        cacheResult,
        (retrievalParents, retrievalLocation, retrievalMeasures) ->
            underlyingCreator.createRangeSharingPrimitiveRetrievals(
                retrievalParents, retrievalLocation, retrievalMeasures, partitioning, false,
                measures));
  }

  /**
   * Creates the {@link IPrimitiveRetrieval}s for the given measures, going through the {@link
   * IAggregatesCache} when the result should be cached.
   *
   * <p>If the result is not cached, the supplier is called directly. Otherwise a single {@link
   * PrimitiveAggregatesCacheRetrieval} is created, the cache is looked up for each measure, and the
   * supplier is called with that retrieval as parent. If the supplier returns no retrieval, a
   * {@link NoOpPrimitiveAggregatesRetrieval} is returned instead.
   *
   * @param parents Downstream parents to the retrieval(s).
   * @param location The location the retrievals are to be created at
   * @param measures The measures to create retrievals for
   * @param cacheResult whether the result should be cached or not
   * @param underlyingRetrievalsCreator a {@link PrimitiveRetrievalSupplier} which creates the
   *     underlying retrievals
   * @return a {@code PlanningResult} as described in the method description.
   */
  @SuppressWarnings("unchecked")
  protected PlanningResult<IPrimitiveRetrieval> doCreatePrimitiveRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      Collection<? extends IMeasureMember> measures,
      boolean cacheResult,
      PrimitiveRetrievalSupplier underlyingRetrievalsCreator) {
    // Only the first parent is used as the parent of the cache retrieval; a null first parent
    // yields a result holding a single null retrieval and nothing is planned.
    var parent = parents[0];
    if (parent == null) {
      return new PlanningResult<>(plan, new IPrimitiveRetrieval[] {null});
    }

    // Uncached requests skip the lock and the cache entirely.
    if (!cacheResult) {
      return underlyingRetrievalsCreator.create(parents, location, measures);
    }

    // The field is read once into a local so the lock acquired and released below is taken on the
    // same cache object.
    final var cacheSnapshot = cache;

    PrimitiveAggregatesCacheRetrieval retrieval;
    final List<IAggregatesCacheKey> keys = new ArrayList<>();
    // The read lock is held while checking the discarded flag and inserting keys, so the cache
    // cannot be discarded between the check and the puts.
    cacheSnapshot.acquireReadLock();
    try {
      // An empty measure list would create a cache retrieval with no keys, so it is delegated
      // directly.
      if (cacheSnapshot.isDiscarded() || measures.isEmpty()) {
        return underlyingRetrievalsCreator.create(parents, location, measures);
      }

      // Caching is all-or-nothing for the batch: if any single measure is refused, none of them
      // goes through the cache.
      if (!shouldCacheMeasures(measures, cacheSnapshot)) {
        return underlyingRetrievalsCreator.create(parents, location, measures);
      }

      retrieval =
          new PrimitiveAggregatesCacheRetrieval(parent, plan, location, cache, queryContext);

      // Each measure gets its own key; on a miss the retrieval registers itself in the cache as
      // the value that will later hold the result, so other queries can find it.
      for (var measure : measures) {
        IAggregatesCacheKey key =
            cacheSnapshot.createCacheKey(location, measure, plan.getFilter(), contextSnapshot, queryContext);
        keys.add(key);
        getAggregate(key, retrieval);
      }
    } finally {
      cacheSnapshot.releaseReadLock();
    }

    // The underlying retrievals are created after the lock is released, with the cache retrieval
    // as their parent, so the cache retrieval becomes their consumer.
    PrimitiveAggregatesCacheRetrieval[] retrievals = new PrimitiveAggregatesCacheRetrieval[] {retrieval};

    var underlyingResult = underlyingRetrievalsCreator.create(retrievals, location, measures);
    IPrimitiveRetrieval[] underlyingRetrievals = underlyingResult.resultRetrievals;
    // When the underlying creator plans nothing, the cache retrieval is detached from the real
    // parent and a no-op retrieval with 0 measures takes its place.
    if (underlyingRetrievals.length == 0) {
      retrieval.removeParentRetrieval(parent);
      // The detached cache retrieval never runs, so the entries it registered are taken out of
      // the cache; another query would otherwise wait on it forever.
      for (var key : keys) {
        cacheSnapshot.remove(key, retrieval);
      }
      IPrimitiveRetrieval[] emptyRetrievals =
          new IPrimitiveRetrieval[] {
            new NoOpPrimitiveAggregatesRetrieval(
                parent, location, plan, 0, plan.getHierarchicalMapping())
          };
      return new PlanningResult<>(plan, emptyRetrievals);
    }

    // Exactly one underlying retrieval is expected because the cache retrieval forwards all
    // measure calls to a single delegate.
    assert underlyingRetrievals.length == 1 : "Retrievals: " + Arrays.toString(underlyingRetrievals);
    retrieval.setUnderlyingRetrieval(underlyingRetrievals[0]);

    // Register each measure as a dependency in the holders of every underlying retrieval.
    for (int i = 0; i < underlyingResult.resultRetrievals.length; i++) {
      if (underlyingResult.resultRetrievals[i] != null) {
        final var retr = underlyingResult.resultRetrievals[i];
        for (IMeasureMember dependency : measures) {
          // The index i is the position of the retrieval in the underlying result, passed so
          // dependency counts are tracked per retrieval slot.
          retr.getExecutionPlan().incrementDependencyInHolders(dependency, location, i);
        }
      }
    }

    // The returned plan result keeps the underlying result's data but exposes the cache retrieval
    // as the result, so callers consume through the cache.
    return new PlanningResult<>(underlyingResult, retrievals);
  }

  /**
   * Returns whether every measure of the list should be cached.
   *
   * @param measures The {@link Collection} of {@link IMeasureMember} to test
   * @param cache The {@link IAggregatesCache} deciding which measures are cached
   * @return {@code true} if the cache accepts every measure, {@code false} otherwise
   */
  protected boolean shouldCacheMeasures(
      final Collection<? extends IMeasureMember> measures,
      final IAggregatesCache<ICachedAggregates> cache) {
    // Stops at the first refused measure; an empty collection returns true.
    for (IMeasureMember measure : measures) {
      if (!cache.shouldCacheMeasure(measure)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public PlanningResult<IPostProcessedRetrieval> createPostProcessedRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      final IPartitioningSnapshot partitioning,
      final boolean cacheResult,
      final Collection<? extends IMeasureMember> dependencies) {
    // Unlike the primitive variants, the caller's dependencies are forwarded unchanged.
    return doCreatePostProcessedRetrievals(
        parents,
        location,
        measure,
        postProcessor,
        cacheResult,
        (retrievalParents, retrievalLocation, retrievalMeasures, retrievalPostProcessor) ->
            underlyingCreator.createPostProcessedRetrievals(
                retrievalParents,
                retrievalLocation,
                retrievalMeasures,
                retrievalPostProcessor,
                partitioning,
                false,
                dependencies));
  }

  @Override
  public PlanningResult<IPostProcessedRetrieval> createRangeSharingPostProcessedRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final IPostProcessedMeasure measure,
      final ILinearPostProcessor postProcessor,
      final IPartitioningSnapshot partitioning,
      final boolean cacheResult) {
    // The cast is sound because this path always receives an ILinearPostProcessor, which is handed
    // back to the supplier unchanged.
    return doCreatePostProcessedRetrievals(
        parents,
        location,
        measure,
        postProcessor,
        cacheResult,
        (retrievalParents, retrievalLocation, retrievalMeasure, retrievalPostProcessor) ->
            underlyingCreator.createRangeSharingPostProcessedRetrievals(
                retrievalParents,
                retrievalLocation,
                retrievalMeasure,
                (ILinearPostProcessor) retrievalPostProcessor,
                partitioning,
                false));
  }

  protected PlanningResult<IPostProcessedRetrieval> doCreatePostProcessedRetrievals(
      final ISubTask<?>[] parents,
      final IScopeLocation location,
      final IPostProcessedMeasure measure,
      final IPostProcessor postProcessor,
      final boolean cacheResult,
      final PostProcessorRetrievalSupplier retrievalSupplier) {

    // Same contract as the primitive path: only the first parent is used and a null first parent
    // yields a single null retrieval.
    var parent = parents[0];
    if (parent == null) {
      return new PlanningResult<>(plan, new IPostProcessedRetrieval[] {null});
    }

    if (!cacheResult) {
      return retrievalSupplier.create(parents, location, measure, postProcessor);
    }

    final var cacheSnapshot = cache;

    PostProcessedCacheRetrieval retrieval;
    cacheSnapshot.acquireReadLock();
    try {
      // Post-processed retrievals carry exactly one measure, so the acceptance check is a single
      // call.
      if (cacheSnapshot.isDiscarded() || !cache.shouldCacheMeasure(measure)) {
        return retrievalSupplier.create(parents, location, measure, postProcessor);
      }

      retrieval =
          new PostProcessedCacheRetrieval(
              plan, parent, location, measure, postProcessor, cache, queryContext);
      IAggregatesCacheKey key =
          cacheSnapshot.createCacheKey(location, measure, plan.getFilter(), contextSnapshot, queryContext);
      getAggregate(key, retrieval);
    } finally {
      cacheSnapshot.releaseReadLock();
    }

    var retrievals = new PostProcessedCacheRetrieval[] {retrieval};

    var underlyingResult = retrievalSupplier.create(retrievals, location, measure, postProcessor);
    // Unlike the primitive path there is no empty-result fallback; the underlying result must hold
    // at least one retrieval.
    retrieval.setUnderlyingRetrieval(underlyingResult.resultRetrievals[0]);

    // Register the measure as a dependency in the holders of every underlying retrieval
    for (int i = 0; i < underlyingResult.resultRetrievals.length; i++) {
      if (underlyingResult.resultRetrievals[i] != null) {
        final var retr = underlyingResult.resultRetrievals[i];
        retr.getExecutionPlan().incrementDependencyInHolders(measure, location, i);
      }
    }

    return new PlanningResult<>(underlyingResult, retrievals);
  }

  /**
   * Fetches an aggregate value from the cache and returns it if it is valid. Otherwise returns
   * {@code null}.
   *
   * @param key the key used to fetch the aggregate
   * @param retrieval the retrieval to register in the cache and store the key in when no value is
   *     present
   * @return the value if it was found and valid, null otherwise
   */
  protected ICachedAggregates getAggregate(
      IAggregatesCacheKey key, final CacheRetrieval retrieval) {
    // Additional measures are never looked up or stored; they are recorded as non-cacheable so the
    // retrieval computes them without publishing.
    if (measuresProvider.isAdditionalMeasure(key.getMeasure().getName())) {
      retrieval.addNonCacheableElement(key);
      return null;
    }

    ICachedAggregates cachedObject = cache.getValue(key);
    if (cachedObject == null) {
      // A race with another query is resolved by putIfAbsent: if another value was inserted
      // meanwhile, that value is checked below instead of this retrieval being registered.
      cachedObject = cache.putIfAbsent(key, retrieval, retrieval.getSize(), false);
      if (cachedObject == null) {
        retrieval.addElement(key);
        return null;
      }
    }

    switch (getStatus(queryContext, cachedObject)) {
      // An entry still being computed by this same query cannot be waited on without risking a
      // cycle, so the measure is computed again without caching.
      case SAME_QUERY -> {
        LOGGER.log(
            Level.FINE,
            "The aggregate for measure {0} and location {1} is being computed multiple times in the same query",
            new Object[] {key.getMeasure().getName(), key.getLocation()});
        retrieval.addNonCacheableElement(key);
        return null;
      }
      case INVALID -> {
        // The stale entry is removed only if it is still the same object, then the lookup is
        // retried; recursion ends once a valid entry or an empty slot is found.
        cache.remove(key, cachedObject);
        return getAggregate(key, retrieval);
      }
      default -> {
        return cachedObject;
      }
    }
  }

  /**
   * Returns the {@link CachedAggregatesStatus} of {@code cachedObject}, needed to determine whether
   * the cached aggregate's value can be used.
   *
   * @param queryContext the current {@link QueryContext}
   * @param cachedObject the cached object to test the validity of
   * @return the status of {@code cachedObject}
   */
  public static CachedAggregatesStatus getStatus(
      final QueryContext queryContext, final ICachedAggregates cachedObject) {
    // A missing object is treated as invalid so callers fall back to recomputation.
    if (cachedObject == null) {
      return CachedAggregatesStatus.INVALID;
    } else if (cachedObject.getComputingQueryId() == queryContext.getQueryId()) {
      return CachedAggregatesStatus.SAME_QUERY;
    } else if (cachedObject instanceof CacheRetrieval cachedRetrieval
        && cachedRetrieval.getError() != null) {
      return CachedAggregatesStatus.INVALID;
    } else {
      return CachedAggregatesStatus.VALID;
    }
  }

  /**
   * Possible statuses for a value in the cache when executing the current query.
   *
   * <ul>
   *   <li>VALID: The value is valid and can be used.
   *   <li>SAME_QUERY: The value is being computed in the current query and cannot be used.
   *   <li>INVALID: The value is not present in the cache or is not valid and must be removed from
   *       the cache.
   * </ul>
   */
  public enum CachedAggregatesStatus {
    VALID,
    SAME_QUERY,
    INVALID
  }

  @FunctionalInterface
  protected interface PrimitiveRetrievalSupplier {
    PlanningResult<IPrimitiveRetrieval> create(
        final ISubTask<?>[] parents,
        final IScopeLocation location,
        final Collection<? extends IMeasureMember> measures);
  }

  @FunctionalInterface
  protected interface PostProcessorRetrievalSupplier {
    PlanningResult<IPostProcessedRetrieval> create(
        final ISubTask<?>[] parents,
        final IScopeLocation location,
        final IPostProcessedMeasure measure,
        final IPostProcessor postProcessor);
  }

  /** Aggregates retrieval backed by the {@link IAggregatesCache}. */
  public static class PrimitiveAggregatesCacheRetrieval extends CacheRetrieval
      implements IPrimitiveRetrieval {

    protected @Getter IPrimitiveRetrieval underlyingRetrieval;

    /**
     * Constructor.
     *
     * @param parent The parent retrieval of this retrieval.
     * @param executionPlan The execution plan this retrieval will belong to.
     * @param location The scope location of this retrieval.
     * @param cache The cache to store the result in, if it can be cached.
     * @param queryContext the {@link QueryContext} of the current query.
     */
    public PrimitiveAggregatesCacheRetrieval(
        final ISubTask<?> parent,
        final ExecutionPlan executionPlan,
        final IScopeLocation location,
        final IAggregatesCache<ICachedAggregates> cache,
        final QueryContext queryContext) {
      super(parent, executionPlan, location, cache, queryContext);
    }

    public void setUnderlyingRetrieval(IPrimitiveRetrieval retrieval) {
      this.underlyingRetrieval = retrieval;
    }

    @Override
    public int getPreferredCompletionPoolId() {
      // The pool id, measure operations and hierarchical mapping all delegate to the underlying
      // retrieval, so they require setUnderlyingRetrieval to have been called first.
      assert underlyingRetrieval != null
          : "Getting the pool should only be called after the underlying retrieval is set.";
      return underlyingRetrieval.getPreferredCompletionPoolId();
    }

    @Override
    public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
      assert underlyingRetrieval != null
          : "Cannot add measure while underlying retrieval has not yet been set.";
      return underlyingRetrieval.addMeasures(measures);
    }

    @Override
    public Collection<? extends IMeasureMember> getMeasures() {
      // Unlike the mutating methods, this returns null with a warning instead of asserting, so
      // callers such as toString can run before the delegate is set.
      if (underlyingRetrieval == null) {
        LOGGER.warning(
            "Tried to call getMeasures() on a cached retrieval for which the underlying retrieval was not yet set.");
        return null;
      }
      return underlyingRetrieval.getMeasures();
    }

    @Override
    public void clearMeasures() {
      assert underlyingRetrieval != null
          : "Cannot clear measures while underlying retrieval has not yet been set.";
      underlyingRetrieval.clearMeasures();
    }

    /**
     * Primitive cache retrievals do not track non-cacheable keys, so measures skipped by the cache
     * are simply served by the child.
     */
    @Override
    public void addNonCacheableElement(IAggregatesCacheKey key) {
      // Non-cacheable elements are ignored.
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void completeResult() throws Throwable {
      startElapsedTimer();

      // The result is always taken from the single child retrieval; zero or several children is a
      // planning error.
      if (getChildren().size() != 1) {
        throw new IxdaRoRuntimeException(
            "A PrimitiveCacheRetrieval that does not compute its result from the cached aggregates is "
                + "supposed to use the result from its (existing and unique) child retrieval. "
                + this
                + " has an incorrect number of children retrievals : "
                + getChildren().size()
                + "\n"
                + getChildren());
      }
      IAggregatesRetrieval childRetrieval = (IAggregatesRetrieval) getChildren().get(0);
      setRawResult(childRetrieval.getResult());

      // The parent completion is called last, after the raw result is set, so it sees the child's
      // result.
      super.completeResult();
    }

    @Override
    public IInternalAggregatesRetrievalResult getFullResult() {
      return getRawResult();
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
      return underlyingRetrieval.getHierarchicalMapping();
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append(getClass().getSimpleName() + ": [ location = " + getLocation());

      builder.append(", measures = ");
      if (underlyingRetrieval == null) {
        builder.append("NO UNDERLYING RETRIEVAL");
      } else {
        var measures = getMeasures();

        if (measures.isEmpty()) {
          builder.append("NONE");
        }
        var iterator = measures.iterator();
        while (iterator.hasNext()) {
          builder.append(iterator.next());
          if (iterator.hasNext()) {
            builder.append(", ");
          }
        }
      }

      builder.append("]");

      return builder.toString();
    }

    @Override
    protected IInternalAggregatesRetrievalResult getCacheableResult(
        final IInternalAggregatesRetrievalResult result, String measure) {
      // Primitive values are cloned after restriction so the cached entry does not share storage
      // with the live query result.
      return result.restrictToMeasures(measure).clonePrimitives();
    }

    @Override
    public Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
      var subtaskRetrievals = super.getSubtaskRetrievals();

      // Remove the primitive aggregates writers from the printed subtask list.
      subtaskRetrievals.removeIf(PrimitiveCacheAggregatesWriter.class::isInstance);

      return subtaskRetrievals;
    }

    /**
     * {@inheritDoc}
     *
     * @return The measures for which the underlying {@link IPrimitiveRetrieval} contains data
     *     relevant to the result.
     */
    @Override
    public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
      var measureDependencies = new HashSet<IAggregatesRetrievalDescription>();
      // One dependency is reported per measure of the underlying retrieval, all at this location
      // and the plan filter.
      underlyingRetrieval
          .getMeasures()
          .forEach(
              measure ->
                  measureDependencies.add(
                      new AggregatesRetrievalDefinition(
                          location, executionPlan.getFilter(), measure)));
      return measureDependencies;
    }

    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
      return Collections.singleton(underlyingRetrieval);
    }
  }

  /** Aggregates retrieval backed by the {@link IAggregatesCache}. */
  protected static class PostProcessedCacheRetrieval extends CacheRetrieval
      implements IPostProcessedRetrieval {

    protected final IPostProcessedMeasure measure;

    protected final IPostProcessor postProcessor;

    protected @Setter IPostProcessedRetrieval underlyingRetrieval;

    /**
     * Constructor.
     *
     * @param executionPlan The execution plan this retrieval will belong to.
     * @param parent The parent retrieval of this retrieval.
     * @param location The scope location of this retrieval.
     * @param measure The measure.
     * @param postProcessor The post-processor.
     * @param cache The cache to store the result in, if it can be cached.
     * @param queryContext the {@link QueryContext} of the current query.
     */
    public PostProcessedCacheRetrieval(
        final ExecutionPlan executionPlan,
        final ISubTask<?> parent,
        final IScopeLocation location,
        final IPostProcessedMeasure measure,
        final IPostProcessor postProcessor,
        final IAggregatesCache<ICachedAggregates> cache,
        final QueryContext queryContext) {
      super(parent, executionPlan, location, cache, queryContext);
      this.measure = measure;
      this.postProcessor = postProcessor;
    }

    @Override
    public IPostProcessor getPostProcessor() {
      return this.postProcessor;
    }

    @Override
    public IPostProcessedMeasure getMeasure() {
      return measure;
    }

    @Override
    public Collection<? extends IPostProcessedMeasure> getMeasures() {
      return Collections.singleton(measure);
    }

    @Override
    public void addElement(final IAggregatesCacheKey key) {
      // Every key registered on this retrieval must match its own measure, location and filter,
      // otherwise an exception is thrown.
      checkKey(key);
      super.addElement(key);
    }

    @Override
    public void addNonCacheableElement(IAggregatesCacheKey key) {
      checkKey(key);
    }

    /**
     * Filters are compared with Objects.equals since either filter may be null.
     */
    protected void checkKey(final IAggregatesCacheKey key) {
      if (key.getMeasure().equals(measure)
          && key.getLocation().equals(location)
          && Objects.equals(key.getFilter(), getFilter())) {
        return;
      }
      throw new IxdaRoRuntimeException(
          "The key for measure "
              + key.getMeasure()
              + ", location "
              + key.getLocation()
              + " and filter "
              + key.getFilter()
              + " does not match the associated retrieval for measure "
              + measure
              + ", location "
              + location
              + " and filter "
              + getFilter());
    }

    @Override
    protected void completeResult() throws Throwable {
      startElapsedTimer();
      setRawResult(underlyingRetrieval.getResult());
      stopElapsedTimer();
      super.completeResult();
    }

    @Override
    protected IInternalAggregatesRetrievalResult getCacheableResult(
        IInternalAggregatesRetrievalResult result, String measure) {
      // No clone is made here, unlike the primitive case; the restricted result is cached as is.
      return result.restrictToMeasures(measure);
    }

    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
      return Collections.singleton(underlyingRetrieval);
    }

    /**
     * {@inheritDoc}
     *
     * @return The measures the underlying {@link IPostProcessedRetrieval} depends on.
     */
    @Override
    public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
      return Collections.singleton(
          new AggregatesRetrievalDefinition(
              location,
              executionPlan.getFilter(),
              underlyingRetrieval
                  .getMeasures()));
    }

    @Override
    public void addChild(final ISubTask<?> child) {
      super.addChild(child);
      // Children added to the cache retrieval are also linked to the underlying retrieval so it
      // can feed them; children added before the delegate is set are not relinked here.
      if (child instanceof IAggregatesRetrieval childRetrieval) {
        // The underlying retrieval may not be set yet.
        if (underlyingRetrieval == null) {
          return;
        }
        // Guarded to avoid adding the same parent twice.
        if (!childRetrieval.getParents().contains(underlyingRetrieval)) {
          childRetrieval.addParentRetrieval(underlyingRetrieval);
        }
      }
    }
  }
}
