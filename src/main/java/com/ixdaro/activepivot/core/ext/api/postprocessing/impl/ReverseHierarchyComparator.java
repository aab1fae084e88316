package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Comparator;
import java.util.List;

/** A comparator which applies the reverse of the comparators for each level. */
public final class ReverseHierarchyComparator extends HierarchyComparator {

  /**
   * Constructor.
   *
   * <p>Build a comparator to order locations depending on the given hierarchy.
   *
   * @param hierarchy The hierarchy in the underlying database
   * @param levels The ordered levels of the hierarchy
   */
  public ReverseHierarchyComparator(
      final IHierarchyInfo hierarchy, final List<? extends ILevelInfo> levels) {
    super(hierarchy, levels);
  }

  /**
   * Compares two locations level by level.
   *
   * <p>When all the compared levels are equal, the deeper location comes first.
   *
   * @param o1 the first location to compare
   * @param o2 the second location to compare
   * @return a negative, zero or positive value as o1 is ordered before, with or after o2
   */
  @Override
  public int compare(final Object o1, final Object o2) {
    final int o1Depth = getDepth(o1);
    final int o2Depth = getDepth(o2);
    // Levels are compared in order, with the operands swapped to reverse the ordering.
    for (int i = 0; i < this.comparators.size(); i++) {
      final Object value1 = getValue(o1, i);
      final Object value2 = getValue(o2, i);
      final int result = getLevelComparator(i).compare(value2, value1);
      if (result != 0) {
        return result;
      } else if (o1Depth == i || o2Depth == i) {
        return Integer.compare(o2Depth, o1Depth);
      }
    }

    return 0;
  }

  /** Reverses the level comparator built by the parent class. */
  @Override
  public Comparator<Object> createLevelComparator(final int levelIdx) {
    // Each per-level comparator is reversed as well, in addition to the argument swap in compare.
    return super.createLevelComparator(levelIdx).reversed();
  }
}
