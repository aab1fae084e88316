package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;

import java.util.Collection;
import java.util.List;

/**
 * Transaction of an {@link IAggregateProviderBase}'s single-partition providers.
 *
 * 
 */
public interface IAggregateProviderTransaction extends IAsyncTransaction {


	/**
	 * @return the collector holding the new aggregates resulting of the propagation of the
	 * ascending updates of the datastore to add.
	 */
	IAggregateCollector getContributionCollector();
	
	/**
	 * @return the collector holding the old aggregates to remove in this transaction.
	 */
	IAggregateCollector getRemovalCollector();
	
	
	/**
	 * Expand some locations in the underlying
	 * {@link IAggregateProviderVersion}.
	 *
	 * @param context
	 *            the expansion context
	 * @param contributionsUpdateCollectors
	 *            {@link IAggregateCollector} to add
	 * @param removalsUpdateCollectors
	 *            the {@link IAggregateCollector collectors} to remove
	 * @param hierarchyVersions
	 *            the versions of all hierarchies (including for empty ones)
	 * @param locationsToExpand
	 *            the locations to expand
	 * @param overflowAllowed
	 *            whether overflow is allowed
	 * @param result
	 *            the holder with the new location in which to store the result
	 */
	void expandLocations(
			IAggregateCollector.IAggregateCollectorExpansionContext context,
			List<? extends IAggregateCollector> contributionsUpdateCollectors,
			List<? extends IAggregateCollector> removalsUpdateCollectors,
			List<? extends IHierarchy> hierarchyVersions,
			Collection<? extends ILocation> locationsToExpand,
			boolean overflowAllowed,
			IExpandLocationsResult result);

}
