package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;

import java.util.Collection;

/**
 * An {@link IExecutionPlan} contains the elements fetched from the Aggregates Cache for a
 * particular query and all the missing aggregates that needs to be computed.
 */
public interface IExecutionPlan {
  
  /**
   * Given a retrieval, it returns all the siblings of this retrieval. The siblings are the
   * other retrievals that have the same parent retrieval as the given retrieval.
   * 
   * @param child the retrieval for which we want to get the siblings
   */
  IAggregatesRetrieval[] getSiblings(IAggregatesRetrieval child);

  /**
   * Returns the maximum of total number of partitions for a {@link ISubTask subtask} according to
   * the execution.
   */
  int getMaxNumPartitions();

  /**
   * Returns the matching partitioning according to the hierarchical information of the aggregate to
   * be evaluated and the ICubeFilter from this {@link IExecutionPlan execution plan}.
   */
  IPartitioningSnapshot getPartitioning();

  /** The {@link ICubeFilter} used while running this {@link IExecutionPlan execution plan}. */
  ICubeFilter getFilter();

  /**
   * Returns the measures provider used by this execution plan.
   */
  IInternalMeasuresProvider getMeasuresProvider();

  IInternalHierarchicalMapping getHierarchicalMapping();

  String printPartitioning();

  /**
   * Creates the {@link ICompletablePostProcessedRetrievalResultWriter} that corresponds to the
   * provided {@link IPostProcessedRetrieval}.
   * The writer has to be associated with this execution plan to keep the partitioning preference.
   *
   * @see ICompletablePostProcessedRetrievalResultWriter
   * @param postProcessedRetrieval the retrieval to perform a measure post-processing before
   *                               writing the result to it <code>postProcessedRetrieval</code>
   * @param numPartitions number of target partition for the writer
   * @return the writer to provide to the post processing object
   */
  ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedRetrieval postProcessedRetrieval, int numPartitions);

  /**
   * Returns the retriever that executes this plan.
   */
  IInternalActivePivotAggreggatesRetriever getRetriever();

  /**
   * Create a result tracker for the current execution of the retrieval. It allows multiple worker threads
   * to merge their results concurrently.
   *
   * @return the thread-safe result tracker
   */
  IRetrievalResultTracker spawnRetrievalResultTracker();

  /**
   * Write the given partition results to the ExecutionPlan buffer, so that it can be rebuilt from the
   * separate partition subtasks.
   */
  void writePartitionedResults(ILocation location, int partition, IInternalAggregatesRetrievalResult resultsToWrite);

  /**
   * Retrieve the results for the given partition.
   */
  IInternalAggregatesRetrievalResult readPartitionedResults(ILocation location, int partition);

  /**
   * Register an additional dependency count of the current {@link IExecutionPlan} for the given argument
   * under the given location.
   */
  void incrementDependencyInHolders(IMeasureMember measure, IScopeLocation location, int incrementCount);

  /**
   * Releases decrementCount dependencies of each measure at the location; each call should match
   * an earlier increment.
   */
  void decrementDependencyInHolder(Collection<? extends IMeasureMember> measures, ILocation location, int decrementCount);

  /**
   * Same as decrementDependencyInHolder, but it also discards the holder once it is no longer
   * needed.
   */
  void decrementDependencyInHolderAndDiscard(Collection<? extends IMeasureMember> measures, ILocation location, int decrementCount);

  /**
   * Returns the identifier assigned to the location in this plan.
   */
  int getLocationId(ILocation location);

  int mapLocation(ILocation location);

  /**
   * Returns the scope location that covers the given leaf location.
   */
  IScopeLocation getMatchingScope(ILocation leafScopeLocation);
}
