package com.ixdaro.activepivot.core.intf.internal.query.missing;

/**
 * Interface used to communicate with {@link IMissingLocationsQuery query} and its registered listeners.
 *
 */
public interface IMissingLocationsQueryHandler {

  /**
   * Indicates to the {@link IMissingLocationsQuery} that one of its paths is resolved.
   *
   * @param resolvedPath the path that has been resolved.
   */
  void onPathResolved(IUnresolvedPath resolvedPath);

  /**
   * Unregisters this handler.
   */
  void unregister();

  /**
   * Getter associated to the {@link IMissingLocationsQuery}.
   *
   * @return the query.
   */
  IMissingLocationsQuery getQuery();
}
