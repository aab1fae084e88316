package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * This comparator is used to compare axis members.
 *
 */
public class MemberComparator implements Comparator<IAxisMember>, Serializable {

  @java.io.Serial
  private static final long serialVersionUID = 2_332_594_386_254_254_720L;

  /**
   * Indexed by depth, so levels.get(d) supplies the comparator for members at depth d.
   */
  protected final List<ILevelInfo> levels;

  /**
   * Constructor.
   *
   * @param levels all the levels of the hierarchy
   */
  public MemberComparator(final List<ILevelInfo> levels) {
    this.levels = levels;
  }

  @Override
  public int compare(final IAxisMember o1, final IAxisMember o2) {
    // TODO We always assume here that o1 and o2 have the same root, can this be proven?
    if (o1 != null && o2 != null && o1.getDepth() == o2.getDepth()) {
      final int depth = o1.getDepth();
      if (depth > 0) {
        // Recursion compares the ancestors first, root side down, so members with different
        // parents are ordered by their ancestors.
        final int result = this.compare(o1.getParent(), o2.getParent());
        if (result != 0) {
          return result;
        }
      }
      final var comparator = this.levels.get(depth).getComparator();
      return comparator.compare(o1.getDiscriminator(), o2.getDiscriminator());
    } else {
      // This comparator should only be used for C-M-Ps.
      // Furthermore, it should be used for C-M-Ps defined over the same hierarchy.
      throw new UnsupportedOperationException();
    }
  }
}
