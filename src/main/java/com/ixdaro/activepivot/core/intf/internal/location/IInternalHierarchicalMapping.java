package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Internal extension of {@link IHierarchicalMapping}.
 *
 * @see com.ixdaro.activepivot.core.impl.internal.provider.canonical.AHierarchicalMapping
 */
public interface IInternalHierarchicalMapping extends IHierarchicalMapping {

  /**
   * Returns the list of all elements of the measure dimension.
   *
   * @return All (leaf) measure aggregates.
   */
  List<? extends IAggregatedMeasure> getAggregatedMeasureMembers();

  /**
   * Returns a restricted version of this mapping dedicated to the specified restrictions map.
   *
   * @param restrictions A map of restrictions to apply to the mapping.<br>
   *     Keys are coordinate provider identifiers (typically measure names or prefetcher names) and
   *     Values are maps of restrictions with:
   *     <ul>
   *       <li>keys which are hierarchy identifiers.
   *       <li>Values which are mapping of coordinates provider (typically measure names) effective
   *           dependencies to hierarchy restrictions.
   *     </ul>
   *
   * @return A restricted version of this mapping depending on the specified restrctions.
   */
  IInternalHierarchicalMapping restrictMapping(
      final Map<String, Map<String, Integer>> restrictions);

  /**
   * Returns the ordinal of the given hierarchy in the targeted cube.
   *
   * @param hierarchyInfo The required hierarchy.
   * @return The ordinal of the required hierarchy.
   */
  int getHierarchyOrdinal(final IHierarchyInfo hierarchyInfo);

  @Override
  IHierarchyInfo getHierarchy(int hierarchyOrdinal);

  /** {@inheritDoc} */
  @Override
  int getCoordinate(int hierarchyOrdinal, int levelOrdinal);

  /** {@inheritDoc} */
  @Override
  boolean hierarchyHasAll(int hierarchyOrdinal);

  /**
   * Return the information on the field from the {@link IFactSelection fact selection} this mapping
   * got built from.
   *
   * @param coordinate The coordinate of the level identifying the required field.
   * @return The information on the field from the {@link IFactSelection fact selection} this
   *     mapping got built from.
   */
  default FieldFromSelection getFactSelectionField(final int coordinate) {
    // Coordinates split into three ranges: [0, standard count) map one-to-one to fact selection
    // fields, [standard count, coordinate count) are analysis levels with no backing field, and
    // anything at or above the total count matches no level. Example: with 5 standard and 7 total
    // coordinates, 3 returns field 3, 6 is an analysis level, 7 is out of range.
    if (coordinate < 0) {
      throw new IllegalArgumentException("Negative coordinate: " + coordinate);
    } else if (coordinate < getStandardCoordinateCount()) {
      // Relies on the fact selection field list being ordered by coordinate, so list index equals
      // coordinate for every standard level.
      return getFactSelectionFields().get(coordinate);
    } else if (coordinate < getCoordinateCount()) {
      // Analysis levels sit after all standard coordinates, so this branch is reached only when
      // the standard count is below the total count.
      throw new IllegalArgumentException(
          String.format(
              "Analysis levels are not based on fields from the underlying selection."
                  + " Asked for %d <= %d < %d",
              getStandardCoordinateCount(), coordinate, getCoordinateCount()));
    } else {
      throw new IllegalArgumentException(
          String.format(
              "No matching level for coordinate %d >= %d", coordinate, getCoordinateCount()));
    }
  }

  /**
   * Returns all the fields from the {@link IFactSelection fact selection} this mapping got built
   * from.
   *
   * @return All the fields from the {@link IFactSelection fact selection} this mapping got built
   *     from.
   */
  List<FieldFromSelection> getFactSelectionFields();

  /**
   * Retrieves the coordinate of a given level in this mapping.
   *
   * @param level the level of which we want to retrieve the coordinate in this mapping
   * @return the index of this level in the coordinates
   * @throws IllegalArgumentException if the level is absent from the mapping
   */
  default int getLevelCoordinate(final ILevelInfo level) throws IllegalArgumentException {
    // Absence is reported as IllegalArgumentException naming the level, so callers that can
    // tolerate a missing level should use findLevelCoordinate instead.
    return findLevelCoordinate(level)
        .orElseThrow(
            () ->
                new IllegalArgumentException(
                    "Level " + level.getIdentifier() + " absent from mapping"));
  }

  /**
   * Retrieves the coordinate of a given level in this mapping.
   *
   * @param level the level of which we want to retrieve the coordinate in this mapping
   * @return the index of this level in the coordinates or an empty optional if the level is absent
   *     from the mapping
   */
  default OptionalInt findLevelCoordinate(final ILevelInfo level) {
    // A negative coordinate from getCoordinate marks a level absent from this mapping; it is
    // turned into an empty optional rather than returned as is.
    final int coord = getCoordinate(getHierarchyOrdinal(level.getHierarchyInfo()), level.getOrdinal());
    return coord >= 0 ? OptionalInt.of(coord) : OptionalInt.empty();
  }
}
