package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;

/**
 * Location expander, that given a location outputs an iterable list of locations, corresponding to
 * the data present on other hierarchies than memberIds on the input location. Note that locations
 * with 'All' member on some hierarchies will not contain data for these hierarchies, these hierarchies
 * will be ignored.
 *
 * <p>The list of locations is rooted at the given location. Calling {@link ILocation#getChildren()}
 * on one of the elements in the expanded set of location will not create a new <b>IntermediateLocation</b>
 *
 * <p>Expansion can be partial, depending on whether some locationDiscriminators were triggered or not.
 */
public interface ILocationExpander {

  /**
   * Expand the given location by returning a list of all locations on same/active/initial
   * hierarchies containing the same measures
   *
   * @param location to expand.
   * @return expanded list of locations.
   */
  Collection<ILocation> expand(ILocation location);
}
