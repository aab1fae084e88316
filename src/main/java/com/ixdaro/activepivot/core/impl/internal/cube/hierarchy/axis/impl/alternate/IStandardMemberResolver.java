package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.Optional;

/** Allows getting the path of the standard member corresponding to an alternate member. */
public interface IStandardMemberResolver {
  /** Returns a resolver that always returns the empty Optional. */
  static IStandardMemberResolver noop() {
    // Lets callers with no alternate hierarchies skip null checks, since the result is always
    // empty.
    return (hierarchyIdentifier, name) -> Optional.empty();
  }

  /**
   * Returns the path of the standard member corresponding to the alternate member defined by the
   * given hierarchy and name, if its counterpart exists.
   *
   * @param hierarchyIdentifier the identifier of the hierarchy containing the member
   * @param name the name of the member
   * @return the path of the standard member counterpart if it exists
   */
  Optional<Object[]> getStandardMemberPath(HierarchyIdentifier hierarchyIdentifier, Object name);
}
