package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * A global aggregate provider version interface.
 *
 */
public interface IGlobalAggregateProviderVersion extends IAggregateProviderVersion {

  /**
   * Create all the retrievals necessary to retrieve the results found in the given {@link
   * ISubTask sub-tasks}.
   *
   * <p>Note that the retrievals are created using a given execution plan and a scope location.
   *
   * @param tasks the sub-tasks to retrieve results from
   * @param plan the chosen execution plan
   * @param scopeLocation a scope location
   * @param context an execution environment
   * @return an array of primitive retrievals for the given tasks
   */
  IPrimitiveRetrieval[] createRetrievals(
      ISubTask<?>[] tasks, IExecutionPlan plan, IScopeLocation scopeLocation,
      IAggregateProviderExecutionContext context);

  /**
   * Retrieve a compact representation of the data for a given provider for a given version.
   *
   * @return the snapshot
   */
  IPartitioningSnapshot getPartitioningSnapshot();

  /**
   * Retrieve the full representation describing the partitioning of the data for a given provider
   * for a given version.
   *
   * @return the partitioning
   */
  default IPartitioning getPartitioning() {
    // Both the partitioning and the snapshot come from one call to getPartitioningSnapshot, so an
    // override of that method changes what this default returns too.
    return getPartitioningSnapshot().getAlgorithm();
  }

  /**
   * Gives the highest partition identifier.
   *
   * <p>An implementation of {@link IPartitioning} may not use all the ids between 0 and maximum,
   * this method only guarantees that all ids are below the highest one.
   *
   * @return the maximum partition identifier
   */
  default int getMaxPartitionId() {
    // Reads the bound from the snapshot rather than the partitioning algorithm; callers sizing
    // arrays by partition id should allocate getMaxPartitionId() + 1 slots to cover the highest
    // id.
    return this.getPartitioningSnapshot().getMaxPartitionId();
  }

}
