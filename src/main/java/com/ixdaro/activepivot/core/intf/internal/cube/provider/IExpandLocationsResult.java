package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Set;

/**
 * Accumulates expansion output under a size bound; once overflowed it rejects further additions
 * with IllegalArgumentException.
 */
public interface IExpandLocationsResult {

	/**
	 * @return the set of expanded locations
	 */
	public Set<ILocation> getExpandedLocations();
	
	/**
	 * @return given the removal update of the sending epoch, the set of expanded
	 *         locations that should be evaluated to ensure that expanded
	 *         locations are correctly destroyed during garbage collection.
	 * @see IExpandLocationsResult#addRemovedLocationsCandidates(Set)
	 */
	public Set<ILocation> getRemovedLocationsCandidates();

	/**
	 * Upper bound for the number of expanded locations.
	 * 
	 * @return the maximum number of expanded locations
	 */
	public int getExpandedLocationsMaxSize();
	
	/**
	 * @param expandedLocation the location to add
	 * @return <code>true</code>if <code>expandedLocation</code> has been added; <code>false</code>
	 * if it has not (already present in the result)
	 * @exception IllegalArgumentException if
	 * this {@link IExpandLocationsResult} {@link #hasOverflowed()} or if adding
	 * <code>expandedLocation</code> leads to overflow.
	 */
	public boolean addExpandedLocation(ILocation expandedLocation);
	
	/**
	 * Add the specified locations to expanded locations set.
	 * 
	 * @param expandedLocations the locations to add
	 * @return <code>true</code> if elements were added; <code>false</code> otherwise (already present)
	 * @exception IllegalArgumentException if this {@link IExpandLocationsResult} {@link #hasOverflowed()}
	 * or if adding <code>expandedLocations</code> leads to overflow.
	 * 
	 * 
	 */
	public boolean addExpandedLocations(Set<ILocation> expandedLocations);
	
	/**
	 * Notify this {@link IExpandLocationsResult} that overflow has occurred.
	 */
	public void markOverflow();
	
	/**
	 * @return <code>true</code> if this {@link IExpandLocationsResult} has
	 * overflowed, <code>false</code> otherwise
	 */
	public boolean hasOverflowed();
	
	/**
	 * Add location to removed candidate set.
	 * 
	 * @see IExpandLocationsResult#getRemovedLocationsCandidates()
	 * 
	 * @param removedLocation the removed location candidate to add
	 * @exception IllegalArgumentException if this {@link IExpandLocationsResult}
	 * {@link #hasOverflowed()}.
	 */
	public void addRemovedLocationCandidates(ILocation removedLocation);
	
	/**
	 * @see IExpandLocationsResult#addRemovedLocationCandidates(ILocation)
	 * @param removeLocations the removed location candidates to add
	 * @exception IllegalArgumentException if this {@link IExpandLocationsResult}
	 * {@link #hasOverflowed()}.
	 */
	public void addRemovedLocationsCandidates(Set<ILocation> removeLocations);

}
