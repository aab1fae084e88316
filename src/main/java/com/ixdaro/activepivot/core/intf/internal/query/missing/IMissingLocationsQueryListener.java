package com.ixdaro.activepivot.core.intf.internal.query.missing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/**
 * Listener associated to a {@link IMissingLocationsQuery}. It is notified when a location of the
 * query is resolved (see {@link #onLocationResolved(IMissingLocationsQuery, ILocation)}) and when
 * the query itself is resolved (see {@link #onQueryResolved(IMissingLocationsQuery)}).
 *
 */
public interface IMissingLocationsQueryListener {

  /**
   * Notifies the listener that a new resolved {@link ILocation} has been encountered.
   *
   * @param completedQuery The {@link IMissingLocationsQuery} the location belongs to.
   * @param resolvedLocation The newly resolved location.
   */
  void onLocationResolved(IMissingLocationsQuery completedQuery, ILocation resolvedLocation);

  /**
   * Notifies the listener that the {@link IMissingLocationsQuery} is not considered as missing anymore.
   *
   * @param completedQuery The resolved {@link IMissingLocationsQuery}.
   */
  void onQueryResolved(IMissingLocationsQuery completedQuery);
}
