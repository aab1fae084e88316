package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;

/** {@link ILocation} with an attached scope. */
public interface IScopeLocation extends ILocation {

  /** @return The scope attached to this location. */
  public ILocation getScope();

  /** @return The location from which the scope has been removed. */
  public ILocation getCleansedLocation();

  /** @return internal point for this location. */
  public int[] getPoint();

  /** @return point location pattern associated to this location. */
  public IPointLocationPattern getPointLocationPattern();

  /** @return a new {@link IPointLocationBuilder} instance to go with this location. */
  public IPointLocationBuilder createBuilder();

  /** @return range bounds coords. */
  public int[] getRangeCoordinates();

  /** @return the index of the coord in {@link #getRangeCoordinates()} */
  public int getRangeCoordIndex(final int rangeIndex);

  /** @return The hierarchical mapping of this location. */
  public IHierarchicalMapping getHierarchicalMapping();
}
