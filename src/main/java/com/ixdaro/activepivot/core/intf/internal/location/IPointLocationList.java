package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.util.IClone;

/**
 * Particular representation of a scope, with an optimized access.
 */
public interface IPointLocationList extends IClone<IPointLocationList> {

  /**
   * Returns the scope for which this location list was created.
   *
   * @return The scope for which this location list was created.
   */
  IScopeLocation getScope();

  /**
   * Returns the size of this scope.
   *
   * @return the size of this scope.
   */
  int size();

  /**
   * Returns the hierarchical mapping of this scope.
   *
   * @return the hierarchical mapping of this scope.
   */
  IHierarchicalMapping getHierarchicalMapping();

  /**
   * Returns whether the given coordinate is expressed in this location list.
   *
   * @param coordinate the coordinate to test
   * @return whether the given coordinate is expressed in this location list.
   */
  boolean isCoordinateExpressed(int coordinate);

  /**
   * Returns an expanded version of this location list, where the scope contains the given
   * expandedScope. This method allows to reuse this object, if possible <p> If {@code
   * expandedScope} is null, or if this list's scope cannot be expanded, returns this list as it is.
   *
   * @param expandedScope the expanded scope
   * @return an expanded version of this location list
   */
  IPointLocationList expandScope(IScopeLocation expandedScope);

  /**
   * Returns the index to which the given location would be mapped, if existing in this scope.
   *
   * @param location the location this scope might contain.
   * @return the index of the first field of the given location where the mapped value can be found.
   */
  int getIndex(ILocation location);

  /**
   * Returns the index to which the given location would be mapped, if existing in this scope.
   *
   * @param location the location to map
   * @return the index of the first field of the given location where the mapped value can be found.
   */
  int mapLocation(ILocation location);

  /**
   * Returns the index to which the given location would be mapped, considering its scope, if any,
   * and if existing in this scope.
   *
   * @param location the location to map
   * @param mappingBuffer from {@link #createMappingBuffer()}
   * @return the index of the first field of the given location where the mapped value can be found,
   * and below 0 if this location is not in this scope.
   */
  long mapLocationInScope(final IPointLocationReader location, int[] mappingBuffer);

  /**
   * Creates a mapping buffer compatible with {@link #mapLocationInScope(IPointLocationReader,
   * int[])}.
   * <p>
   * Note that the buffer created is compatible with the hierarchicalMapping of this instance. If
   * this becomes modified through {@link #expandScope(IScopeLocation)} for example, a new buffer
   * should be created, and the previous one should be discarded
   *
   * @return a compatible mapping buffer
   */
  int[] createMappingBuffer();

  /**
   * Returns this scope's dictionnarized coordinate of the given point.
   *
   * @param mappedCoordinate  the index of the field where the coordinate can be found
   * @param positionCoordinate the position of the actual point to access in the scope
   * @return the dictionnarized coordinate of the given point
   */
  int getDictionarizedCoordinate(int mappedCoordinate, int positionCoordinate);

  /**
   * Returns this scope's coordinate of the given point.
   *
   * @param mappedCoordinate  the index of the field where the coordinate can be found
   * @param positionCoordinate the position of the actual point to access in the scope
   * @param coordinateBufferLength the length of the coordinate buffer
   * @return the coordinate of the given point
   */
  Object getCoordinate(int mappedCoordinate, int positionCoordinate, int coordinateBufferLength);

  /**
   * Returns a copy of this scope's coordinates.
   *
   * @param mappedCoordinate the index of the field where the coordinate can be found
   * @return a copy of the coordinates
   */
  Object[][] arrayCopy(int mappedCoordinate);

  /**
   * Returns the hash code of the coordinates for the point at given position.
   *
   * @param positionCoordinate the position of the actual point to access in the scope
   * @return the hash code of the coordinates for the point at given position in the scope
   */
  int computeHashCode(int positionCoordinate);

  /**
   * Runs the given function on each point of this location list (position coordinates), and aligns the
   * prefetched measures with the current point
   *
   * @param action the action to run on each point
   */
  void forEachPoint(IPointProcedure action);

  /**
   * Creates a filter for locations in another scope, that will check if each location of this query
   * scope is present in another scope
   *
   * @param otherScenarioLES the other scope of locations to check
   * @return a filter for locations in this scope
   */
  IPointListReductionFilter createReductionFilter(IScopeLocation otherScenarioLES);

}
