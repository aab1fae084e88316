package com.ixdaro.activepivot.core.intf.internal.transaction;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersionAware;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncProcessedEvent;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Transaction information for a single pivot.
 *
 */
public interface IActivePivotTransactionInfo
		extends ITransactionInfo, IActivePivotVersionAware, IAsyncProcessedEvent {

	/**
	 * @return The current version of the pivot
	 */
	@Override
	IInternalActivePivotVersion getActivePivotVersion();

	/**
	 * @return The number of added fact of the committed transaction.
	 */
	long getNbAddedFacts();

	/**
	 * @return The number of removed fact of the committed transaction.
	 */
	long getNbRemovedFacts();

	/**
	 * Fetches or compute the impacted locations by addition operations in the underlying datastore
	 * of the pivot since the previous epoch until the epoch of this transaction.
	 *
	 * @param containingLocations The input set of locations, any location outside of this set is
	 *     not considered.
	 * @return The computed non-empty set of added locations
	 * @throws ActivePivotTransactionException If an exception occurs while computing the added
	 *     impacted locations
	 * @deprecated prefer use {@link #expandImpactedLocationsAsync(CountedCompleter,
	 *     Collection, IExpandLocationsResult)}
	 */
	@Deprecated
	Set<ILocation> computeAddedObjectsImpact(Collection<ILocation> containingLocations)
			throws ActivePivotTransactionException;

	/**
	 * Fetches or compute the impacted locations by removal operations in the underlying datastore
	 * of the pivot since the previous epoch until the epoch of this transaction.
	 *
	 * @param containingLocations The input set of locations, any location outside of this set is
	 *     not considered.
	 * @return The computed non-empty set of removed locations.
	 * @throws ActivePivotTransactionException If an exception occurs while computing the removed
	 *     impacted locations
	 * @deprecated prefer use {@link #expandImpactedLocationsAsync(CountedCompleter,
	 *     Collection, IExpandLocationsResult)}
	 */
	@Deprecated
	Set<ILocation> computeRemovedObjectsImpact(Collection<ILocation> containingLocations)
			throws ActivePivotTransactionException;

	/**
	 * Expands, with contained locations, the given locations if they are impacted by the
	 * transaction's operations.
	 *
	 * This feature is asynchronous, and the {@link IExpandLocationsResult} object can be called once the retrieved locations are ready.
	 *
	 * @param parent The parent task implementing the recursive semantics of this method.
	 * @param locationToExpand The locations to retrieve impacted contained locations.
	 * @param callback The callback implemented by the caller to retrieve the expanded locations.
	 */
	void expandImpactedLocationsAsync(
			CountedCompleter<?> parent,
			Collection<ILocation> locationToExpand,
			IExpandLocationsResult callback);

	/**
	 * @return An array of dimensions indices containing at least one hierarchy with new members
	 */
	int[] getHierarchiesWithNewMember();

	/**
	 * @return An array of dimensions indices containing at least one hierarchy with removed members
	 */
	int[] getHierarchiesWithRemovedMember();

	/**
	 * Get an ordered map of all new members that were part of the commit represented by the current
	 * {@link IActivePivotTransactionInfo}. They are ordered by increasing epoch id.
	 *
	 * @return a reference over the map storing the information about the latest committed members.
	 *     Each map entry contains a hierarchy, and the list of the new members in this hierarchy
	 */
	Map<IHierarchy, List<? extends IMember>> getNewMembers();

	/**
	 * Get an ordered map of all removed members that were part of the commit represented by the
	 * current {@link IActivePivotTransactionInfo}. They are ordered by increasing epoch id.
	 *
	 * @return a reference over the map storing the information about the latest removed members.
	 *     Each map entry contains a hierarchy, and the list of the removed members in this
	 *     hierarchy
	 */
	Map<IHierarchy, List<? extends IMember>> getRemovedMembers();
}
