package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction of an {@link IGlobalAggregateProviderBase} partitioned.
 *
 */
public interface IGlobalAggregateProviderTransaction extends IAsyncTransaction {

  /**
   * @return the collector holding the fact additions, dispatched on each partition.
   */
  IGlobalAggregateCollector getAddsCollector();

  /**
   * @return the collector holding the fact removals, to dispatch on each partition.
   */
  IGlobalAggregateCollector getRemovalsCollector();

  /**
   * @return the collectors holding the new aggregates resulting of the propagation of the
   * ascending updates of the datastore to add, mapped by their coordinate.
   */
  Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors();

  /**
   * @return the collectors holding the old aggregates to remove in this transaction,
   * mapped by their coordinate.
   */
  Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors();

  /**
   * @return the based provider holder.
   */
  IGlobalAggregateProviderBase getBase();

  /**
   * Expand some locations in the underlying
   * {@link IAggregateProviderVersion}.
   *
   * @param countedCompleter             the {@link CountedCompleter} to execute
   * @param addPreviousUpdatesHolders    the {@link IGlobalAggregateProviderTransaction holders} whose
   *                                     ascending updates must be included into newHierarchyVersion to
   *                                     ensure that all updates are included in the expanded
   *                                     locations
   * @param addHierarchies               the hierarchies used for the additions
   * @param removePreviousUpdatesHolders the hierarchies used for the removals
   * @param newAddEpoch                  the version of newHierarchyVersion that will be used to add
   *                                     ascending updates (for all hierarchies)
   * @param newHierarchyVersions         the versions of all hierarchies to include in the new locations
   * @param newRemoveEpoch               the version of newHierarchyVersion that will be used to remove
   *                                     ascending updates (for all hierarchies)
   * @param locationsToExpand            the locations to expand
   * @param useCaseLocationsToExpand     whether or not {@code locationsToExpand} a use case related
   *                                     or technical locations to keep when couldn't aggregate otherwise
   * @param context                      the pivot context
   * @param result                       the holder with the new location in which to store the result
   */
  void expandLocationsAsync(
      final CountedCompleter<?> countedCompleter,
      final List<? extends IGlobalAggregateProviderTransaction> addPreviousUpdatesHolders,
      final List<? extends IHierarchy> addHierarchies,
      final List<? extends IHierarchy> removePreviousUpdatesHolders,
      final long newAddEpoch,
      final List<? extends IHierarchy> newHierarchyVersions,
      final long newRemoveEpoch,
      final Collection<ILocation> locationsToExpand,
      final boolean useCaseLocationsToExpand,
      final IActivePivotContext context,
      final IExpandLocationsResult result);
}
