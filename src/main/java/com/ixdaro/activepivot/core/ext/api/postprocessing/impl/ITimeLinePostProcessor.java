package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

/** Interface for timeline based post-processors. */
public interface ITimeLinePostProcessor extends IPartitionedPostProcessor {

  /**
   * Enum for the position of the target measures in the {@link IPartitionedPostProcessor}.
   * Precisely the position of the target measures with respect to the timestamps measure.
   */
  enum PositionTypes {
    /** The target measures and the timestamps measure are the first arguments of the context. */
    PREVIOUS_STREAM,
    /** The target measures and the timestamps measure are the last arguments of the context. */
    CURRENT_STREAM
  }

  /**
   * Gets the index of the hierarchy containing the timestamps.
   *
   * @return the index of the timestamp hierarchy in the ActivePivot
   */
  int getTimeHierarchyIdx();

  /**
   * In the context of a current location, for all the underlying measures, this function retrieves
   * from all individual timelines, the value associated with the reference timestamp at their
   * position in the intervals.
   *
   * @param current the current location
   * @param dates the sorted set of the timestamps included in the current location
   * @param neededLocations the underlying measures requested
   * @return An ordered array of all the measures value needed for each timeline at the required
   *     positions for the current location
   * @see #buildReferenceTimeLine
   */
  Object[] computeRequiredLocations(
      ILocation current, Collection<Object[]> dates, Collection<ILocation> neededLocations);

  /**
   * Creates the final timestamps set on which the values will be adjusted for all the timelines
   * according to the current location. This would correspond to the timestamps of the facts that
   * are not filtered out in the current location.
   *
   * @param timestamps ordered set of the timestamps included in the computation location
   * @return a {@link SortedSet} of an {@link IAxisMember} composed of the reference position for
   *     the intervals to be used in the current location.
   */
  SortedSet<IAxisMember> buildReferenceTimeLine(List<Object[]> timestamps);

  /**
   * Gets the time comparator for the time hierarchy. The ordering of the comparator must be
   * compatible with the ordering of the cube for distinct timestamps.
   *
   * <p><b>NOTE:</b> The comparator returned must be serializable.
   *
   * @return The specified time comparator.
   */
  Comparator<Object> getTimeComparator();

  /**
   * Get the {@link PositionTypes position type} of the target measures, precisely the position of
   * the target measures with respect to the timestamps measure.
   *
   * @return The type of position.
   */
  PositionTypes getPositionType();
}
