package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction of an {@link IAggregateProviderHolderBase}.
 *
 * 
 */
public interface IAggregateProviderHolderTransaction extends IAsyncTransaction {

	/**
	 * @return the collectors holding the aggregates to add in this transaction,
	 *         mapped by their coordinate.
	 */
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllAddCollectors();

	/**
	 * 
	 * @return the collectors holding the old aggregates to remove in this transaction,
	 *         mapped by their coordinate.
	 */
	public Map<ProviderCoordinate, IGlobalAggregateCollector> getAllRemovalCollectors();

	/**
	 * @return the based provider holder.
	 */
	public IAggregateProviderHolderBase getBase();

	/**
	 * Expand some locations in the underlying
	 * {@link IAggregateProviderBase}.
	 *
	 * @param countedCompleter
	 *            the {@link CountedCompleter} to execute
	 * @param addPreviousUpdatesHolders
	 *            the {@link IAggregateProviderHolderTransaction holders} whose
	 *            ascending updates must be included into newHierarchyVersion to
	 *            ensure that all updates are included in the expanded
	 *            locations
	 * @param addHierarchies
	 *            the hierarchies used for the additions
	 * @param removePreviousUpdatesHolders
	 *            the hierarchies used for the removals
	 * @param newAddEpoch
	 *            the version of newHierarchyVersion that will be used to add
	 *            ascending updates (for all hierarchies)
	 * @param newHierarchyVersions
	 *            the versions of all hierarchies to include in the new locations
	 * @param newRemoveEpoch
	 *            the version that will be used to remove ascending updates
	 * @param locationsToExpand
	 *            the locations to expand
	 * @param useCaseLocationsToExpand
	 *                        whether or not {@code locationsToExpand} a use case related
	 *                        or technical locations to keep when couldn't aggregate otherwise
	 * @param result
	 *            the holder with the new location in which to store the result
	 */
	public void expandLocationsAsync(
			CountedCompleter<?> countedCompleter,
			List<? extends IAggregateProviderHolderTransaction> addPreviousUpdatesHolders,
			List<? extends IHierarchy> addHierarchies,
			List<? extends IHierarchy> removePreviousUpdatesHolders,
			long newAddEpoch,
			List<? extends IHierarchy> newHierarchyVersions,
			long newRemoveEpoch,
			Collection<ILocation> locationsToExpand,
			boolean useCaseLocationsToExpand,
			IExpandLocationsResult result);
}
