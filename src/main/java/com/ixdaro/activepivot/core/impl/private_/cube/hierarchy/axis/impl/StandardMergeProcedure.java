/*
 * Merges the values of one member into another for an addition-only merge. It uses the leaf
 * variant when the incoming member is a leaf and the general variant otherwise. It always passes
 * false as the last flag, whereas removeMerge in MergeUtils passes true.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMergeProcedure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;

/**
 * Merge procedure which simply merge the member values.
 */
public class StandardMergeProcedure implements IMergeProcedure<IParentAxisMember> {

  @Override
  public void merge(
      IHierarchy ownHierarchy,
      IHierarchy targetHierarchy,
      IParentAxisMember ownMember,
      IParentAxisMember targetMember) {
    if (targetMember.isLeaf()) {
      // The branch depends only on the incoming member (the fourth argument), not on ownMember.
      ownMember.mergeLeafMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
    } else {
      ownMember.mergeMemberValues(ownHierarchy, targetHierarchy, targetMember, false);
    }
  }

}
