package com.ixdaro.activepivot.core.intf.internal.query.missing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.query.IQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base interface for "missing locations" queries.
 *
 */
public interface IMissingLocationsQuery extends IQuery<IMissingLocationsQueryHandler> {

  /**
   * Plugin key.
   */
  String PLUGIN_KEY = "MISSING_LOCATIONS";

  /**
   * Returns the currently unresolved paths.
   *
   * @return set of unresolved paths
   */
  Set<IUnresolvedPath> getUnresolvedPaths();

  /**
   * Returns the currently unresolved locations, each with the list of paths that resolve to it.
   *
   * @return locations of currently unresolved paths.
   */
  Map<ILocation, List<IUnresolvedPath>> getUnresolvedLocations();

  /**
   * Returns the listener of this query.
   *
   * @return the associated listener
   */
  IMissingLocationsQueryListener getListener();

}
