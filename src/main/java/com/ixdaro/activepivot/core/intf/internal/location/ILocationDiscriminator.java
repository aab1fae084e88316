package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Map;

/** Transforms field values into locations. */
public interface ILocationDiscriminator {

  /**
   * Discriminates the provided points in term of locations, and returns the list of locations to
   * query.
   *
   * @param pointValues list of points. Each point is a map with the field names as keys, and as
   *     values the values for these fields in the given point
   * @return list of locations to query.
   * @throws IxdaRoException if something goes wrong while resolving the field values to this
   *                             location
   */
  Collection<ILocation> discriminate(final Map<String, Object> pointValues)
      throws IxdaRoException;

  /**
   * Discriminates the provided points in term of locations, and returns the list of locations to
   * query.
   *
   * @param pointsValues list of points. Each point is a map with the field names as keys, and as
   *     values the values for these fields in the given point
   * @return list of locations to query.
   * @throws IxdaRoException if something goes wrong while resolving the field values to this
   *                             location
   */
  Collection<ILocation> discriminate(final Collection<Map<String, Object>> pointsValues)
      throws IxdaRoException;
}
