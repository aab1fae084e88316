package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.CacheRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PostProcessedAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PrimitiveAnalysisAggregationRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.RangeSharingLinearPostProcessorAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.RangeSharingPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.ShardedPrimitiveRetrievalMerger;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.CompletionCallback;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * Creates {@link APrimitiveAggregatesRetrieval} and {@link APostProcessedRetrieval} for an {@link
 * ExecutionPlan}.
 */
public class AggregatesRetrievalCreator {

  /** Execution plan creating aggregates retrievals. */
  protected final ExecutionPlan plan;

  public AggregatesRetrievalCreator(ExecutionPlan plan) {
    this.plan = plan;
  }

  /**
   * Creates the {@link IPrimitiveRetrieval primitive aggregate retrievals} from the given request.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param measures the measures to retrieve
   * @param provider the provider to execute
   * @param retrievalsPartitioning the partitioning of the parents
   * @param cacheResult whether the result is to be cached
   * @param dependencies the subset of measures (among the ones in {@code measures}) of which the
   *     retrievals will be depended on by another retrieval, if any. If {@code null}, no check is
   *     done on a particular set of measures.
   * @return the {@link IPrimitiveRetrieval} in correspondence with the given "parentTasks".
   */
  public IPrimitiveRetrieval[] createPrimitiveRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      Collection<? extends IMeasureMember> measures,
      IGlobalAggregateProviderVersion provider,
      IPartitioningSnapshot retrievalsPartitioning,
      boolean cacheResult,
      Collection<? extends IMeasureMember> dependencies) {
    final IPrimitiveRetrieval[] retrievals;
    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();

    // The plan is looked up for the parents' partitioning with this plan's filter and measures
    // provider; when it differs from this plan, the retrievals must be built by that plan instead
    // of here.
    final ExecutionPlan providerPlan =
        retriever.getOrCreateExecutionPlan(
            retrievalsPartitioning, plan.getFilter(), plan.getMeasuresProvider());

    // A sharded plan also accepts the provider plan of its unsharded counterpart, so providers of
    // the unsharded plan can create retrievals directly in the sharded one.
    if (matchingProviderPlan(providerPlan)) {
      // The provider plan is this plan : we can create the retrieval

      final ISubTask<?> parent = findFirstNonNullParent(parents);
      // The execution context is keyed on a root parent, so at least one non-null parent is
      // needed; with none, every slot ends up as a no-op retrieval below.
      if (null != parent) {
        retrievals =
            provider.createRetrievals(
                parents,
                plan,
                location,
                retriever.getOrCreateExecutionContext(
                    provider,
                    plan.getFilter(),
                    plan.getRetriever().getActivePivot().getContext(),
                    parent.getRootParent()));
      } else {
        retrievals = new IPrimitiveRetrieval[0];
      }
    } else {
      // The provider plan is NOT this plan : we can ask parent plans if they can contribute
      retrievals =
          providerPlan.contributePrimitiveRetrievalFromParentPlan(
              plan, parents, location, measures, provider, cacheResult);
    }

    // Whichever branch produced the array, every null slot is filled so callers can index it by
    // partition without null checks.
    return replaceNullsWithNoOpRetrievals(parents, location, retrievals);
  }

  /**
   * Returns whether a given execution plan is the right one for delegation of aggregate retrieval.
   * This is true if the execution plan is:
   *
   * <ul>
   *   <li>the current plan
   *   <li>or an instance of {@link ShardedExecutionPlan} in charge of the unsharded exec plan being
   *       currently used.
   * </ul>
   *
   * @param providerPlan the execution plan to test
   * @return {@code true} iff the given execution plan can be used to delegate aggregation of
   *     measures
   */
  private boolean matchingProviderPlan(ExecutionPlan providerPlan) {
    // Reference equality is used: an equal but distinct plan instance does not match and leads to
    // delegation.
    return providerPlan == plan
        || (plan instanceof ShardedExecutionPlan
            && ((ShardedExecutionPlan) plan).getUnshardedExecutionPlan() == providerPlan);
  }

  /**
   * Finds the first non-null {@link ISubTask} in the {@code parents} list.
   *
   * @param parents the array of parents to consider
   * @return the first element in parents that is not null.
   */
  protected ISubTask<?> findFirstNonNullParent(final ISubTask<?>[] parents) {
    // Returns null for an empty array or one holding only nulls.
    for (ISubTask<?> parent : parents) {
      if (null != parent) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Generic implementation to provide an array of {@link PrimitiveAnalysisAggregationRetrieval sub
   * tasks} that will perform the aggregation of given analysis aggregation procedures, on the given
   * parents, over the given location.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param prefetchLocation the actual location for prefetching
   * @param computeLocation the actual location for computing
   * @param measures the measures to retrieve
   * @param partitioning the partitioning of the parents
   * @param cacheResult whether the result is to be cached
   * @return the {@link IPrimitiveRetrieval} in correspondence with the given "parentTasks".
   */
  public PlanningResult<IPrimitiveRetrieval> createPrimitiveAggregationRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      IScopeLocation prefetchLocation,
      IScopeLocation computeLocation,
      Collection<? extends IMeasureMember> measures,
      Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
      Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> databaseRequests,
      IPartitioningSnapshot partitioning,
      boolean cacheResult) {

    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();

    final ExecutionPlan targetPlan =
        retriever.getOrCreateExecutionPlan(
            partitioning, plan.getFilter(), plan.getMeasuresProvider());

    if (targetPlan == plan) {
      // One slot per partition of this plan; parents must have at least this length or the loop
      // below fails with an index error.
      IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];
      // The prefetch mapping is computed once and shared by all partition retrievals rather than
      // rebuilt per partition.
      Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>>
          prefetchMapping =
              PrimitiveAnalysisAggregationRetrieval.computePrefetchMapping(databaseRequests);
      for (int p = 0; p < plan.getMaxNumPartitions(); p++) {
        ISubTask<?> parent = parents[p];
        if (parent != null) {
          retrievals[p] =
              new PrimitiveAnalysisAggregationRetrieval(
                  parent,
                  plan,
                  location,
                  prefetchLocation,
                  computeLocation,
                  p,
                  plan.retriever.getHierarchicalMapping(),
                  aggregationProcedures,
                  prefetchMapping);
        }
      }
      // Partitions without a parent get a no-op retrieval so the result stays dense.
      retrievals = replaceNullsWithNoOpRetrievals(parents, location, retrievals);
      return new PlanningResult<>(plan, retrievals);
    } else {
      return targetPlan.contributePrimitiveAggregationRetrievalFromParentPlan(
          plan,
          parents,
          location,
          prefetchLocation,
          computeLocation,
          measures,
          aggregationProcedures,
          databaseRequests,
          cacheResult);
    }
  }

  /**
   * Creates an array of {@link ShardedPrimitiveRetrievalMerger retrievals merger}, one for each
   * non-null parent.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param measures the measures to retrieve
   * @param partitioning the partitioning of the parents
   * @param cacheResult whether the result is to be cached
   * @return the array of new tasks for each parent in parents, result at equivalent index
   */
  public PlanningResult<IPrimitiveRetrieval> createUnshardedPrimitiveRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      Collection<? extends IMeasureMember> measures,
      IPartitioningSnapshot partitioning,
      boolean cacheResult) {

    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
    final ExecutionPlan targetPlan =
        retriever.getOrCreateExecutionPlan(
            partitioning, plan.getFilter(), plan.getMeasuresProvider());

    if (targetPlan == plan) {
      // Each non-null partition gets a merger that combines the per-shard results of its parent.
      IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];
      for (int p = 0; p < plan.getMaxNumPartitions(); p++) {
        ISubTask<?> parent = parents[p];
        if (parent != null) {
          retrievals[p] =
              new ShardedPrimitiveRetrievalMerger(
                  parent, plan, location, p, plan.retriever.getHierarchicalMapping());
        }
      }
      retrievals = replaceNullsWithNoOpRetrievals(parents, location, retrievals);
      return new PlanningResult<>(plan, retrievals);
    } else {
      return targetPlan.contributeUnshardedPrimitiveRetrievalFromParentPlan(
          plan, parents, location, measures, cacheResult);
    }
  }

  /**
   * As {@link #createPrimitiveRetrievals(ISubTask[], IScopeLocation, Collection,
   * IGlobalAggregateProviderVersion, IPartitioningSnapshot, boolean, Collection)} but using a
   * strategy with lower overhead when the measures computation is linear and another measure on the
   * same provider is already computed based on the provider access memory range.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param measures the measures to retrieve
   * @param partitioning the partitioning of the parents
   * @param cacheResult whether the result is to be cached
   * @param dependencies the subset of measures (among the ones in {@code measures}) of which the
   *     retrievals will be depended on by another retrieval, if any. If {@code null}, no check is
   *     done on a particular set of measures.
   * @return the {@link IPrimitiveRetrieval} in correspondence with the given "parentTasks".
   */
  public PlanningResult<IPrimitiveRetrieval> createRangeSharingPrimitiveRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      Collection<? extends IMeasureMember> measures,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      Collection<? extends IMeasureMember> dependencies) {

    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();

    final ExecutionPlan targetPlan =
        retriever.getOrCreateExecutionPlan(
            partitioning, plan.getFilter(), plan.getMeasuresProvider());

    if (targetPlan == plan) {
      IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];
      IPrimitiveRetrieval[] underlyingRetrievals = new IPrimitiveRetrieval[plan.getMaxNumPartitions()];

      for (int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++) {
        ISubTask<?> parent = parents[p];
        if (parent != null) {
          final RangeSharingPrimitiveAggregatesRetrieval retrieval =
              new RangeSharingPrimitiveAggregatesRetrieval(
                  parent, location, plan, p, measures, plan.getHierarchicalMapping());
          retrievals[p] = retrieval;
          // The dependency completer is what the plan executes, while the range-sharing retrieval
          // itself is what the retriever reads; the two arrays are kept apart in the planning
          // result.
          underlyingRetrievals[p] = retrieval.getDependencyCompleter();
        }
      }

      // Null slots are left as they are here, unlike the other primitive creators, since both
      // arrays are handed on unchanged.
      return new PlanningResult<>(plan, underlyingRetrievals, retrievals);
    } else {
      return targetPlan.contributeRangeSharingPrimitiveRetrievalFromParentPlan(
          plan, parents, location, measures, cacheResult);
    }
  }

  /**
   * Replaces all the null in the given aggregates retrievals result by {@link
   * NoOpPrimitiveAggregatesRetrieval}.
   *
   * <p>Note that this won't work in the general case if the retrievals array is bigger than the
   * parents array (as the returned array will be truncated).
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param retrievals the retrievals to from which remove nulls
   * @return the retrievals without any null value
   */
  protected IPrimitiveRetrieval[] replaceNullsWithNoOpRetrievals(
      final ISubTask<?>[] parents, IScopeLocation location, final IPrimitiveRetrieval[] retrievals) {

    return replaceNullsWithNoOpRetrievals(parents, location, retrievals, plan);
  }

  /**
   * Replaces all the null in the given aggregates retrievals result by {@link
   * NoOpPrimitiveAggregatesRetrieval}.
   *
   * <p>Note that this won't work in the general case if the retrievals array is bigger than the
   * parents array (as the returned array will be truncated).
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param retrievals the retrievals to from which remove nulls
   * @param plan the execution plan in charge of this operation
   * @return the retrievals without any null value
   */
  public static IPrimitiveRetrieval[] replaceNullsWithNoOpRetrievals(
      final ISubTask<?>[] parents,
      IScopeLocation location,
      final IPrimitiveRetrieval[] retrievals,
      IExecutionPlan plan) {
    // The input array is returned unchanged and filled in place when its length already equals the
    // plan's partition count; otherwise a copy is taken, padded with nulls or truncated.
    IPrimitiveRetrieval[] result = retrievals;
    final int maxNumPartitions = plan.getMaxNumPartitions();
    if (retrievals.length != maxNumPartitions) {
      // Example: with three retrievals and a plan of five partitions, slots 3 and 4 become null
      // and are then filled with no-op retrievals.
      result = Arrays.copyOf(retrievals, maxNumPartitions);
    }
    for (int i = 0, len = result.length; i < len; i++) {
      if (result[i] == null) {
        // parents[i] may itself be null here, and parents must be at least as long as the plan's
        // partition count.
        result[i] = new NoOpPrimitiveAggregatesRetrieval(parents[i], location, plan, i, plan.getHierarchicalMapping());
      }
    }
    return result;
  }

  /**
   * Returns the {@link IPostProcessedRetrieval} (or multiple) that are computing the given
   * measure/post processor on the given location, on top of the given primitive retrievals tasks.
   * <br>
   * It may not directly use parent tasks, it can also delegate work to a more suitable plan if it
   * detects such capabilities.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param measure the measure to retrieve
   * @param postProcessor the post-processor to use
   * @param partitioning the partitionings of the parent sub tasks
   * @param cacheResult whether the result is to be cached
   * @param dependencies the subset of measures (among the ones in {@code measures}) of which the
   *     retrievals will be depended on by another retrieval, if any. If {@code null}, no check is
   *     done on a particular set of measures.
   */
  public PlanningResult<IPostProcessedRetrieval> createPostProcessedRetrievals(
      final ISubTask<?>[] parents,
      IScopeLocation location,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IPartitioningSnapshot partitioning,
      boolean cacheResult,
      Collection<? extends IMeasureMember> dependencies) {
    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
    final ExecutionPlan targetPlan =
        retriever.getOrCreateExecutionPlan(
            partitioning, plan.getFilter(), plan.getMeasuresProvider());

    if (targetPlan == plan) {
      IPostProcessedRetrieval[] retrievals =
          new IPostProcessedRetrieval[plan.getMaxNumPartitions()];

      for (int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++) {
        ISubTask<?> parent = parents[p];
        if (parent != null) {
          final PostProcessedAggregatesRetrieval retrieval =
              new PostProcessedAggregatesRetrieval(
                  parent,
                  plan,
                  location,
                  p,
                  measure,
                  postProcessor,
                  retriever,
                  retriever.getMissedPrefetchBehavior());
          retrievals[p] = retrieval;
        }
      }
      // Partitions without a parent stay null in the returned array; no no-op retrieval is put in
      // their place.
      return new PlanningResult<>(plan, retrievals);
    } else {
      return targetPlan.contributePostProcessedRetrievalFromParentPlan(
          plan, parents, location, measure, postProcessor, cacheResult);
    }
  }

  /**
   * The behavior is the same as {@link
   * #createPostProcessedRetrievals(ISubTask[], IScopeLocation, IPostProcessedMeasure,
   * IPostProcessor, IPartitioningSnapshot, boolean, Collection)} but using a strategy with
   * lower overhead when the measures computation is linear, and that another measure is already
   * computed based on the provider access memory range but also based on a retrieval including all
   * the needed data to compute the given measure.
   *
   * @param parents the parents of the retrieval tasks to create
   * @param location the location to retrieve
   * @param measure the measure to retrieve
   * @param postProcessor the post-processor to use
   * @param partitioning the partitionings of the parent sub tasks
   * @param cacheResult whether the result is to be cached
   */
  public PlanningResult<IPostProcessedRetrieval> createRangeSharingPostProcessedRetrievals(
      ISubTask<?>[] parents,
      IScopeLocation location,
      IPostProcessedMeasure measure,
      ILinearPostProcessor postProcessor,
      IPartitioningSnapshot partitioning,
      boolean cacheResult) {
    final ActivePivotAggregatesRetriever retriever = plan.getRetriever();
    final ExecutionPlan targetPlan =
        retriever.getOrCreateExecutionPlan(
            partitioning, plan.getFilter(), plan.getMeasuresProvider());

    if (targetPlan == plan) {
      IPostProcessedRetrieval[] retrievals =
          new IPostProcessedRetrieval[plan.getMaxNumPartitions()];
      IPostProcessedRetrieval[] underlyingRetrievals =
          new IPostProcessedRetrieval[plan.getMaxNumPartitions()];

      for (int p = 0, maxP = plan.getMaxNumPartitions(); p < maxP; p++) {
        ISubTask<?> parent = parents[p];
        if (parent != null) {
          final RangeSharingLinearPostProcessorAggregatesRetrieval retrieval =
              new RangeSharingLinearPostProcessorAggregatesRetrieval(
                  parent, plan, p, location, measure, postProcessor, retriever);
          retrievals[p] = retrieval;
          // As for primitive range sharing, the completer is executed and the linear retrieval is
          // the one exposed as the result.
          underlyingRetrievals[p] = retrieval.getDependencyCompleter();
        }
      }

      return new PlanningResult<>(plan, underlyingRetrievals, retrievals);
    } else {
      return targetPlan.contributeRangeSharingPostProcessedRetrievalFromParentPlan(
          plan, parents, location, measure, postProcessor, cacheResult);
    }
  }

  /**
   * Creates a {@link APrimitiveAggregatesRetrieval primitive retrieval} containing already cached
   * primitive aggregates contained in the given map.
   *
   * @param parents the partitions that must be completed to get all possible required data (still
   *     none of this is truly required, some can be null)
   * @param location the location for which this retrieval is done
   * @param measures the measures to retrieve
   * @param cachedAggregates the aggregates to cache (all measures must be primitive measures)
   * @return the cached aggregates primitive retrievals.
   * @see PrimitiveCacheAggregatesWriter
   */
  public IPrimitiveRetrieval[] createCachedPrimitiveRetrievals(
      final ISubTask<?>[] parents,
      IScopeLocation location,
      final Collection<? extends IMeasureMember> measures,
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates) {
    // Cached retrievals only ever use partition 0, so the result always has exactly one slot, even
    // when the plan has more partitions.
    final ISubTask<?> parent = parents[0];
    if (parent == null) {
      // A single null slot is returned rather than an empty array, keeping the one-slot shape.
      return new IPrimitiveRetrieval[] {null};
    } else {
      return new IPrimitiveRetrieval[] {
          new PrimitiveCacheAggregatesWriter(parent, plan, location, cachedAggregates, false)
      };
    }
  }

  /**
   * Creates a {@link APrimitiveAggregatesRetrieval primitive retrieval} containing already cached
   * primitive aggregates contained in the given map.
   *
   * @param parents the partitions that must be completed to get all possible required data (still
   *     none of this is truly required, some can be null)
   * @param location the location for which this retrieval is done
   * @param measures the measures to retrieve
   * @param cachedAggregates the aggregates to cache (all measures must be primitive measures)
   * @return the cached aggregates primitive retrievals.
   * @see PrimitiveCacheAggregatesWriter
   */
  public IPrimitiveRetrieval[] createCachedPrimitiveAggregationRetrievals(
      final ISubTask<?>[] parents,
      IScopeLocation location,
      final Collection<? extends IMeasureMember> measures,
      final Map<IMeasureMember, ICachedAggregates> cachedAggregates) {
    final ISubTask<?> parent = parents[0];
    if (parent == null) {
      return new IPrimitiveRetrieval[] {null};
    } else {
      return new IPrimitiveRetrieval[] {
          new PrimitiveCacheAggregatesWriter(parent, plan, location, cachedAggregates, true)
      };
    }
  }

  /**
   * Creates a {@link APostProcessedRetrieval post processed retrieval} containing aggregates values
   * already cached in the {@link ICachedAggregates cached aggregates} object.
   *
   * @param parents the partitions that must be completed to get all possible required data (still
   *     none of this is truly required, some can be null)
   * @param location the location for which this retrieval is done
   * @param measure the measure to retrieve
   * @param postProcessor the post-processor to use to create the result
   * @param cachedResult the result to cache
   * @return the cached aggregates post processed retrievals.
   * @see PostProcessedCachedAggregatesWriter
   */
  public IPostProcessedRetrieval[] createCachedPostProcessedRetrievals(
      final ISubTask<?>[] parents,
      IScopeLocation location,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      ICachedAggregates cachedResult) {

    final ISubTask<?> parent = parents[0];
    if (parent == null) {
      // Unlike the primitive variants, a null array is returned when there is no parent.
      return null;
    } else {
      return new IPostProcessedRetrieval[] {
          new PostProcessedCachedAggregatesWriter(
              parent, plan, location, measure, postProcessor, cachedResult)
      };
    }
  }

  /**
   * Immutable wrapper used to wrap the result of creation retrievals.
   *
   * @param <RetrievalT> Type of retrieval returned.
   */
  public static class PlanningResult<RetrievalT> {
    /** Execution plan creating the retrievals. */
    @Getter protected final ExecutionPlan execPlan;

    /** The retrievals that were created by the plan. */
    @Getter protected final RetrievalT[] execRetrievals;

    /** The resulting retrievals that will be used by retriever. */
    protected final RetrievalT[] resultRetrievals;

    /**
     * Creates a result for a planning which created different retrievals to use and results.
     *
     * @param plan the plan that created the retrievals
     * @param executions the retrievals that were created
     * @param results the results that will be used by the retriever
     */
    public PlanningResult(ExecutionPlan plan, RetrievalT[] executions, RetrievalT[] results) {
      // Fields are only assigned here; the arrays are stored as given, so their elements stay
      // shared with the caller.
      execPlan = plan;
      execRetrievals = executions;
      resultRetrievals = results;
    }

    /**
     * Creates a result wrapper for a planning which created the same retrieval as the results used
     * by the retriever.
     *
     * @param plan the plan that created the retrievals
     * @param retrievals the retrievals that were created
     */
    public PlanningResult(ExecutionPlan plan, RetrievalT[] retrievals) {
      this(plan, retrievals, retrievals);
    }

    /**
     * Creates a result wrapper for a planning which maybe issued another planning which need to
     * forward its result and maybe receive new results from this execution plan.
     *
     * @param underlyingResult the underlying result
     * @param retrievals the new retrievals
     */
    public PlanningResult(PlanningResult<RetrievalT> underlyingResult, RetrievalT[] retrievals) {
      // Keeps the executed plan and retrievals of the delegated planning and only replaces what
      // the retriever will read.
      this(underlyingResult.execPlan, underlyingResult.execRetrievals, retrievals);
    }

    /**
     * Creates a result wrapper using a null execution plan and no execution retrievals.
     *
     * @param retrievals the retrievals that were created through an unknown execution plan
     */
    public PlanningResult(RetrievalT[] retrievals) {
      // The getters then return null for both the plan and the executed retrievals.
      execPlan = null;
      execRetrievals = null;
      resultRetrievals = retrievals;
    }
  }

  /**
   * {@link IPrimitiveRetrieval} that combines a set of already {@link ICachedAggregates cached
   * aggregates} into an empty primitive result.
   *
   * @see AggregatesRetrievalCreator#createCachedPrimitiveRetrievals(ISubTask[], IScopeLocation,
   *     Collection, Map)
   */
  protected static class PrimitiveCacheAggregatesWriter extends APrimitiveAggregatesRetrieval
      implements IAsyncSubTask<IInternalAggregatesRetrievalResult> {

    /** The cached aggregates to put inside the retrieval. */
    protected final Map<IMeasureMember, ICachedAggregates> cachedAggregates;

    /** The mapping of the plan used by this retrieval */
    protected final IHierarchicalMapping mapping;

    /**
     * `true` if the cached aggregates is for primitive aggregation measures, `false` for primitive
     * measures
     */
    protected final boolean isPrimitiveAggregation;

    /** The callback to use to complete this retrieval async subtask */
    private final CompletionCallback<IInternalAggregatesRetrievalResult> completionCallback =
        new CompletionCallback<>(this);

    /**
     * Creates an aggregates cache over another retrieval.
     *
     * @param parent the source retrieval
     * @param executionPlan the plan used to create the retrieval
     * @param location the location for which this retrieval is done
     * @param cachedAggregates the cached aggregates
     * @param isPrimitiveAggregation `true` if the cached aggregates is for primitive aggregation
     *     measures, `false` for primitive measures
     */
    public PrimitiveCacheAggregatesWriter(
        final ISubTask<?> parent,
        final ExecutionPlan executionPlan,
        final IScopeLocation location,
        final Map<IMeasureMember, ICachedAggregates> cachedAggregates,
        final boolean isPrimitiveAggregation) {
      // Partition 0 is always used, matching the single-slot arrays built by the creator.
      super(parent, executionPlan, location, 0);
      this.isPrimitiveAggregation = isPrimitiveAggregation;

      this.cachedAggregates = cachedAggregates;
      this.mapping = this.executionPlan.getHierarchicalMapping();
    }

    @Override
    public void submitAsyncWork() {
      for (ICachedAggregates cachedAgg : this.cachedAggregates.values()) {
        if (cachedAgg instanceof CacheRetrieval) {
          CacheRetrieval cacheRetrieval = (CacheRetrieval) cachedAgg;
          // One pending count is added per cache retrieval still computing, so completion waits
          // for each one to signal back.
          this.completionCallback.addToPendingCount(1);
          cacheRetrieval.addSubTaskToSignalOnCompletion(this);
        }
      }
      // Called after all registrations so the counts are in place first; with no pending cache
      // retrievals, completion can proceed at once.
      this.triggerCompletion();
    }

    @Override
    public Collection<? extends IMeasureMember> getMeasures() {
      return this.cachedAggregates.keySet();
    }

    @Override
    protected void completeResult() throws Throwable {
      startElapsedTimer();
      // Starts from an empty result over all cached measures, and each cached aggregate then
      // merges its own measure into it.
      IInternalAggregatesRetrievalResult combinedResult =
          PointListRetrievalResult.createEmptyResult(
              getLocation(),
              getFilter(),
              this.getMeasures().toArray(new IAggregatedMeasure[this.getMeasures().size()]),
              this.executionPlan.spawnRetrievalResultTracker());
      for (Map.Entry<IMeasureMember, ICachedAggregates> entry : this.cachedAggregates.entrySet()) {
        IMeasureMember measure = entry.getKey();
        ICachedAggregates aggregates = entry.getValue();
        combinedResult = aggregates.combinePrimitives(measure.getName(), combinedResult);
      }
      this.setRawResult(combinedResult);
    }

    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
      final Set<IAggregatesRetrieval> children = new HashSet<IAggregatesRetrieval>();
      for (ICachedAggregates child : this.cachedAggregates.values()) {
        if (child instanceof CacheRetrieval) {
          CacheRetrieval cacheRetrieval = (CacheRetrieval) child;
          children.add(cacheRetrieval);
        }
      }
      return children;
    }

    @Override
    public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
      // Asking again for measures already held is a no-op; any new measure is rejected because the
      // cached content is fixed.
      if (this.getMeasures().containsAll(measures)) {
        return false;
      }
      throw new UnsupportedOperationException(
          "Cannot add new measure to a " + getClass().getSimpleName());
    }

    @Override
    public void clearMeasures() {
      // This clears the map passed in at construction, which the caller shares.
      this.cachedAggregates.clear();
    }

    @Override
    public IHierarchicalMapping getHierarchicalMapping() {
      return this.mapping;
    }

    @Override
    public CompletionCallback<IInternalAggregatesRetrievalResult> getCompletionCallback() {
      return completionCallback;
    }
  }

  /**
   * {@link IPostProcessedRetrieval} that will contribute to a
   * {@link IExecutionPlan#createPostProcessedResultWriter(ISubTask, int) post processed result
   * writer} same values as those inside the given {@link ICachedAggregates cached aggregates}.
   *
   * @see AggregatesRetrievalCreator#createCachedPostProcessedRetrievals(ISubTask[],
   *     IScopeLocation, IPostProcessedMeasure, IPostProcessor, ICachedAggregates)
   */
  protected static class PostProcessedCachedAggregatesWriter extends APostProcessedRetrieval
      implements IAsyncSubTask<IInternalAggregatesRetrievalResult> {
    /** The object containing the cached aggregates. */
    protected final ICachedAggregates cachedAggregates;

    /** The callback to use to complete this retrieval async subtask */
    private final CompletionCallback<IInternalAggregatesRetrievalResult> completionCallback =
        new CompletionCallback<>(this);

    /**
     * Creates a new aggregates cache.
     *
     * @param parent the source retrieval
     * @param executionPlan the plan used to create the retrieval
     * @param location the location for which this retrieval is done
     * @param measure the measure retrieved by this retrieval
     * @param postProcessor the post processor to create post processed measure results
     * @param cachedAggregates the cached aggregates
     */
    public PostProcessedCachedAggregatesWriter(
        final ISubTask<?> parent,
        final ExecutionPlan executionPlan,
        final IScopeLocation location,
        final IPostProcessedMeasure measure,
        final IPostProcessor postProcessor,
        final ICachedAggregates cachedAggregates) {
      super(parent, executionPlan, location, 0, measure, postProcessor);
      this.cachedAggregates = cachedAggregates;
    }

    @Override
    public void submitAsyncWork() {
      // When the cached value is still being computed, completion is triggered by that retrieval
      // signalling; otherwise it is triggered right away.
      if (this.cachedAggregates instanceof CacheRetrieval) {
        final CacheRetrieval cacheRetrieval = (CacheRetrieval) this.cachedAggregates;
        cacheRetrieval.addSubTaskToSignalOnCompletion(this);
      } else {
        this.triggerCompletion();
      }
    }

    @Override
    protected void completeResult() throws Throwable {
      startElapsedTimer();
      // Use the current execution plan to create the writer
      final ICompletablePostProcessedRetrievalResultWriter writer =
          this.executionPlan.createPostProcessedResultWriter(this, 0);
      this.cachedAggregates.contributeToRetrieval(this.measure, writer);
      this.setRawResult(writer.complete());
      stopElapsedTimer();
    }

    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
      if (this.cachedAggregates instanceof CacheRetrieval) {
        final CacheRetrieval cacheRetrieval = (CacheRetrieval) this.cachedAggregates;
        return Collections.singleton((IAggregatesRetrieval) cacheRetrieval);
      } else {
        return Collections.emptySet();
      }
    }

    @Override
    public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
      return Collections.emptySet();
    }

    @Override
    public CompletionCallback<IInternalAggregatesRetrievalResult> getCompletionCallback() {
      return completionCallback;
    }
  }
}
