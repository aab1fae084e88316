package com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.IFilterCacheEntry;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.BitmapPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.structure.PivotVersionKeys;
import com.ixdaro.activepivot.core.impl.private_.structure.TopologySubVersion;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.core.internal.util.EnvTest;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.context.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Internal implementation of {@link APartitionedAggregateProviderVersion} to use with index based
 * aggregate providers.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class IndexedPartitionedAggregateProviderVersion
    extends APartitionedAggregateProviderVersion<
        IndexedPartitionedAggregateProviderVersion, IndexedPartitionedAggregateProviderBase>
    implements IInternalAggregateProviderVersion {

  public IndexedPartitionedAggregateProviderVersion(
      final IEpoch epoch, final IndexedPartitionedAggregateProviderBase base) {
    super(epoch, base);
  }

  protected IndexedPartitionedAggregateProviderVersion(
      final IEpoch epoch,
      final IndexedPartitionedAggregateProviderBase base,
      final List<? extends IHierarchyVersion> hierarchies,
      final ISquashableAggregateProviderVersion[] partitions,
      final IPartitioningSnapshot partitioningSnapshot) {
    super(epoch, base, hierarchies, partitions, partitioningSnapshot);
  }

  @Override
  protected IndexedPartitionedAggregateProviderVersion asVersion() {
    return this;
  }

  @Override
  public IPrimitiveRetrieval[] createRetrievals(
      final ISubTask<?>[] parents,
      final IExecutionPlan executionPlan,
      final IScopeLocation location,
      final IAggregateProviderExecutionContext executionContext) {
    // The caller must pass the context built by createExecutionContext of this version; any other
    // type fails this cast.
    final IndexedPartitionedExecutionContext partitionedContext =
        (IndexedPartitionedExecutionContext) executionContext;
    final IInternalHierarchicalMapping mapping = getHierarchicalMapping();

    final IScopeLocation retrievalLoc;
    final StandardScopeLocation retrievalStandardLoc;
    switch (InternalLocationUtil.hasAnalysisLevelCoordinates(location, mapping)) {
      case NO:
        {
          retrievalLoc = location;
          retrievalStandardLoc =
              StandardScopeLocation.createStandardFromScopeLocation(retrievalLoc, mapping);
          break;
        }
      case TOP_LEVEL:
        {
          // Analysis-level coordinates sit only at the top level here, so they are cleansed away
          // and the same location serves as both the scope and the point location.
          final ILocation standardCleansedLoc =
              InternalLocationUtil.cleanseLocation(
                  location.getCleansedLocation(), mapping, true);
          retrievalLoc = new ScopeLocation(standardCleansedLoc, standardCleansedLoc, mapping);
          retrievalStandardLoc =
              new StandardScopeLocation(
                  standardCleansedLoc,
                  standardCleansedLoc,
                  retrievalLoc.getPointLocationPattern(),
                  mapping);
          break;
        }
      // A DEEP location returns an all-null array of partition length, so callers must treat a
      // null slot as "no retrieval" rather than as an error.
      case DEEP:
        // Special location: provider has no result
        return new IPrimitiveRetrieval[this.partitions.length];
      default:
        // Any value other than NO, TOP_LEVEL or DEEP ends here; the check is repeated only to
        // build the message.
        throw new IxdaRoRuntimeException(
            "Unexpected result: "
                + InternalLocationUtil.hasAnalysisLevelCoordinates(location, mapping));
    }
    final SpanBuilder spanBuilder =
        Observability.getSpanBuilder("Aggregates Provider").setParent(Context.current());
    spanBuilder.setAttribute("agg_provider.type", this.getType());
    spanBuilder.setAttribute("agg_provider.name", this.base.getProviderCoordinate().getProviderName());
    spanBuilder.setAttribute("cube.name", this.base.getProviderCoordinate().getPivotId());
    // One span is shared by every partition retrieval built below, so it is ended once, by the
    // last of them to stop.
    final SharedSpan sharedSpan = new SharedSpan(spanBuilder);
    // keep only non empty partitions and create context
    final int numPartitions = this.partitions.length;
    final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[numPartitions];
    int effectiveRetrievals = 0;
    for (int p = 0; p < numPartitions; ++p) {
      final ISquashableAggregateProviderVersion partition = this.partitions[p];
      if (partition != null) {
        // The parents array is indexed by partition id and must be at least as long as partitions.
        final ISubTask<?> parent = parents[p];
        // short circuit if parent task is a no op
        if (parent instanceof NoOpPrimitiveAggregatesRetrieval) {
          continue;
        }
        final IIndexedAggregateProviderExecutionContext partitionExecContext =
            partitionedContext.getOrCreatePartitionExecutionContext(p);
        final BitmapPrimitiveAggregatesRetrieval<?> retrieval =
            new BitmapPrimitiveAggregatesRetrieval(
                parent,
                location,
                retrievalLoc,
                retrievalStandardLoc,
                executionPlan,
                p,
                partition,
                this.base.getPoolId(p),
                partitionExecContext,
                sharedSpan);
        // The partition task becomes a child of the retrieval, so the retrieval completes only
        // after the partition bitmap result is computed.
        final ISubTask<?> partitionTask = partitionExecContext.getTask();
        partitionTask.addParent(retrieval);
        retrieval.addChild(partitionTask);
        effectiveRetrievals++;
        retrievals[p] = retrieval;
      }
    }
    // Must equal the number of retrievals that will call stopSpan; counting skipped or null
    // partitions would keep the span from ever ending.
    sharedSpan.setNbTasks(effectiveRetrievals);
    return retrievals;
  }

  @Override
  public IAggregateProviderExecutionContext createExecutionContext(
      final IRootSubTask root, final ICubeFilter filter, final IActivePivotContext pivotContext) {
    // Filter caches are created once per provider coordinate and epoch for the query, one per
    // partition; without a query cache, none are created.
    final IQueryCache queryCache = QueryCache.getFromContext(pivotContext);
    if (queryCache != null) {
      queryCache.computeIfAbsent(
          new ProviderFilterKey(getBase().getProviderCoordinate(), this.getEpochId()),
          __ -> createProviderPartitionFilterCaches());
    }
    return new IndexedPartitionedExecutionContext(
        root, this.base::getPoolId, this.partitions, filter, pivotContext);
  }

  // Returns one empty cache per partition slot, including slots whose partition is null, so the
  // array index matches the partition id.
  private ProviderPartitionFilterCache[] createProviderPartitionFilterCaches() {
    final int numPartitions = this.partitions.length;
    final ProviderPartitionFilterCache[] caches = new ProviderPartitionFilterCache[numPartitions];
    for (int p = 0; p < numPartitions; ++p) {
      caches[p] = new ProviderPartitionFilterCache();
    }
    return caches;
  }

  /**
   * Class acting as a key for accessing the {@link ProviderPartitionFilterCache}s in the {@link
   * QueryCache}
   *
   * @param coordinate {@link ProviderCoordinate} of the provider version being cached
   * @param epochId ID of the epoch at which the provider version is cached.
   */
  public record ProviderFilterKey(ProviderCoordinate coordinate, long epochId) {}

  /**
   * Wrapper for {@link AllFilters}. This wrapper implements equality/hashCode based on object
   * identity (reference equality) of the inner filters, avoiding recursive comparison.
   */
  @RequiredArgsConstructor
  public static final class CubeFilterWrapper {

    private final AllFilters filter;

    @Override
    public boolean equals(Object o) {
      // Equality compares the inner filters by reference: two wrappers of different AllFilters
      // objects holding the same filter instances are equal, while equal but distinct filter
      // instances are not.
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      CubeFilterWrapper that = (CubeFilterWrapper) o;
      return filter.getSecurityAndFilter() == that.filter.getSecurityAndFilter()
          && filter.getOr() == that.filter.getOr();
    }

    @Override
    public int hashCode() {
      // Identity hash codes keep hashCode consistent with the reference-based equals above.
      return Objects.hash(
          System.identityHashCode(filter.getSecurityAndFilter()),
          System.identityHashCode(filter.getOr()));
    }
  }

  /** Filter caches of one partition of the provider. */
  @Data
  public static final class ProviderPartitionFilterCache {
    /**
     * Map associating {@link AllFilters} to a Bitmap containing the documents that pass both the
     * filter and the dimension security.
     *
     * <p>It is used to avoid recalculating the same intermediate bitmap multiple times.
     */
    private final Map<CubeFilterWrapper, IBitmap> preCalculatedBitmaps = new ConcurrentHashMap<>();

    /**
     * Map associating {@link IFilterCacheEntry} to an intermediate {@link IBitmap}.
     *
     * <p>It is used to avoid recalculating the same intermediate bitmap multiple times. Specially
     * {@code and} and {@code or} conditions calculations.
     */
    private final Map<IFilterCacheEntry, IBitmap> intermediateResults = new ConcurrentHashMap<>();
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // The base is registered before the bases of the non-null partitions.
    baseConsumer.accept(this.base);

    Arrays.stream(this.partitions)
        .filter(Objects::nonNull)
        .map(IInternalAggregateProviderVersion.class::cast)
        .forEach(p -> p.registerUnderlyingBases(baseConsumer));
  }

  @Override
  public IndexedPartitionedAggregateProviderVersion rewrite(
      final IEpoch newEpoch, final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    final IndexedPartitionedAggregateProviderBase newBase =
        rewriteContext.getRewrittenBase(this.base);

    // The hierarchy versions come either directly from the new base, or from a sub version
    // registered for this provider.
    final List<? extends IHierarchyVersion> rewrittenHierarchies = newBase.getLatestHierarchies();
    final List<? extends IHierarchyVersion> newHierarchies;
    final PivotVersionKeys.ProviderKey key =
        new PivotVersionKeys.ProviderKey(this.base.getProviderCoordinate());
    // A registered sub version for this provider key overrides or extends the hierarchies taken
    // from the rewritten base.
    if (rewriteContext.hasSubVersion(IndexedPartitionedAggregateProviderVersion.this, key)) {
      final TopologySubVersion<IHierarchyVersion> topologySubVersion =
          (TopologySubVersion)
              rewriteContext.getSubVersion(IndexedPartitionedAggregateProviderVersion.this, key);
      newHierarchies =
          TopologySubVersion.mergeAll(rewrittenHierarchies, topologySubVersion.getSubVersion());
    } else {
      newHierarchies = rewrittenHierarchies;
    }

    // Rewrite partitions.
    final ISquashableAggregateProviderVersion[] newPartitions =
        new ISquashableAggregateProviderVersion[this.partitions.length];
    // Null partitions stay null, so the rewritten array keeps the same length and the same
    // partition ids.
    for (int p = 0; p < this.partitions.length; p++) {
      if (this.partitions[p] != null) {
        final IInternalAggregateProviderVersion oldVersion =
            (IInternalAggregateProviderVersion) this.partitions[p];
        final IInternalAggregateProviderVersion newVersion =
            rewriteContext.getRewrittenVersion(oldVersion);
        newPartitions[p] = newVersion;
      }
    }

    // The partitioning snapshot is carried over unchanged; only the base, hierarchies and
    // partitions are rewritten.
    return new IndexedPartitionedAggregateProviderVersion(
        newEpoch, newBase, newHierarchies, newPartitions, this.partitioningSnapshot);
  }

  /** The {@link IAggregateProviderExecutionContext} for {@link IIndexedAggregatesProvider}s. */
  public static class IndexedPartitionedExecutionContext
      implements IAggregateProviderExecutionContext {
    /** The {@link IIndexedAggregateProviderExecutionContext}s of each partition. */
    public final IIndexedAggregateProviderExecutionContext[] partitionContexts;

    private final IntUnaryOperator poolIdSupplier;
    private final ISquashableAggregateProviderVersion[] partitions;
    private final IRootSubTask root;
    private final ICubeFilter filter;
    @Getter private final IActivePivotContext pivotContext;

    /**
     * Creates an {@link IndexedPartitionedExecutionContext}.
     *
     * @param root Root Task of the query.
     * @param poolIdProvider {@link IntUnaryOperator} returning a preferred completion PoolID given
     *     the partition ID.
     * @param partitions The partitions of the {@link IIndexedAggregatesProvider} (including null
     *     values)
     * @param filter The {@link ICubeFilter} to apply.
     * @param pivotContext The pivot context of the query.
     */
    public IndexedPartitionedExecutionContext(
        final IRootSubTask root,
        final IntUnaryOperator poolIdProvider,
        final ISquashableAggregateProviderVersion[] partitions,
        final ICubeFilter filter,
        final IActivePivotContext pivotContext) {
      final int numPartitions = partitions.length;
      this.poolIdSupplier = poolIdProvider;
      // Partition contexts are created lazily; every slot starts null and is filled on first
      // request.
      this.partitionContexts = new IIndexedAggregateProviderExecutionContext[numPartitions];
      this.partitions = partitions;
      this.root = root;
      this.filter = filter;
      this.pivotContext = pivotContext;
    }

    /**
     * Makes sure that the given execution context is about a partitioned query, and creates the
     * contexts of all its partitions. This method is for tests <b>only</b>. In a real situation,
     * the partition contexts are created when needed by the retrieval.
     *
     * @param executionContext The aggregate provider context.
     */
    public static void createPartitionExecutionContexts(
        final IAggregateProviderExecutionContext executionContext) {
      // Fails when called outside tests.
      EnvTest.ensureCalledWithinTests();
      if (executionContext instanceof IndexedPartitionedExecutionContext partitionedContext) {
        partitionedContext.createPartitionExecutionContexts();
      }
    }

    private void createPartitionExecutionContexts() {
      for (int partitionId = 0; partitionId < this.partitions.length; partitionId++) {
        this.getOrCreatePartitionExecutionContext(partitionId);
      }
    }

    /**
     * Gets or creates the {@link IIndexedAggregateProviderExecutionContext} of a partition.
     *
     * @param partitionId The Id of the partition.
     * @return the context of the partition, or {@code null} if the partition is empty.
     */
    public IIndexedAggregateProviderExecutionContext getOrCreatePartitionExecutionContext(
        int partitionId) {
      // The valid range is 0 to partitions.length - 1; for example, 4 partitions accept ids 0 to
      // 3.
      if (partitionId >= this.partitions.length || partitionId < 0) {
        throw new IllegalArgumentException(
            "Partition Id is "
                + partitionId
                + " whereas it should be between 0 and "
                + (this.partitions.length - 1)
                + ".");
      }
      final ISquashableAggregateProviderVersion partition = this.partitions[partitionId];

      // A null partition yields a null context, and no context is cached for it.
      if (partition == null) {
        return null;
      }
      // This check-then-set has no locking, so concurrent first calls for the same partition may
      // each create a context.
      if (this.partitionContexts[partitionId] == null) {
        final IIndexedAggregateProviderExecutionContext context =
            ClassUtil.cast(
                partition.createExecutionContext(this.root, this.filter, this.pivotContext));

        // The preferred completion pool is set once, when the context is first created, from the
        // pool id of this partition.
        context.getTask().setPreferredCompletionPoolId(this.poolIdSupplier.applyAsInt(partitionId));

        this.partitionContexts[partitionId] = new PartitionIndexedExecutionContext(context);
      }
      return this.partitionContexts[partitionId];
    }

    @Override
    public boolean isPartitioned() {
      return true;
    }

    /**
     * {@link IIndexedAggregateProviderExecutionContext} wrapping an {@link
     * IIndexedAggregateProviderExecutionContext} for a specific partition.
     */
    @RequiredArgsConstructor(access = AccessLevel.PROTECTED)
    protected static class PartitionIndexedExecutionContext
        implements IIndexedAggregateProviderExecutionContext {

      /** The underlying execution context. */
      private final IIndexedAggregateProviderExecutionContext underlyingContext;

      @Override
      public IActivePivotContext getPivotContext() {
        return this.underlyingContext.getPivotContext();
      }

      @Override
      public ISubTask<IBitmap[]> getTask() {
        return this.underlyingContext.getTask();
      }

      @Override
      public IBitmap[] getResult() {
        return this.underlyingContext.getResult();
      }
    }
  }
}
