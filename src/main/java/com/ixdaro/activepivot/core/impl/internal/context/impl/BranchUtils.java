/*
 * Static helpers that read and grant members of the epoch hierarchy in sub-cube properties and
 * treat single-String member paths as branch names. Reading falls back to IEpoch.DEFAULT_BRANCHES
 * when there is no sub-cube or no granted set. Granting adds each branch name as a one-element
 * path. A last helper turns security details into a set of the user name and granted authorities.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BranchUtils {

  private BranchUtils() {
    // Throwing as well as being private means even a reflective call to the constructor fails.
    throw new UnsupportedOperationException(); // not instantiable
  }

  public static Set<List<?>> extractGrantedEpochMembers(ISubCubeProperties subCube) {
    if (null == subCube) {
      // With no sub-cube, a singleton set holding one member path is returned, and that path lists
      // all the default branches.
      return Collections.singleton(new ArrayList<>(IEpoch.DEFAULT_BRANCHES));
    }
    final Set<List<?>> grantedEpochMembers =
        subCube.getGrantedMembers(
            IDimension.EPOCH_DIMENSION_NAME, IHierarchy.EPOCH_HIERARCHY_NAME);
    if (null == grantedEpochMembers) {
      // The same default applies when the sub-cube has no granted set for the epoch hierarchy; an
      // empty set is returned as is.
      return Collections.singleton(new ArrayList<>(IEpoch.DEFAULT_BRANCHES));
    }
    return grantedEpochMembers;
  }

  public static Set<String> extractGrantedBranchNames(ISubCubeProperties subCube) {
    // Starts from the default branches, so they are in the result even when the sub-cube grants
    // none or grants only other members.
    Set<String> branchNames = new HashSet<String>(IEpoch.DEFAULT_BRANCHES);
    if (null != subCube) {
      final Set<List<?>> grantedEpochMembers =
          subCube.getGrantedMembers(
              IDimension.EPOCH_DIMENSION_NAME, IHierarchy.EPOCH_HIERARCHY_NAME);
      if (null != grantedEpochMembers) {
        for (List<?> memberPath : grantedEpochMembers) {
          // Only paths of exactly one String count; a path holding just "b1" adds b1, while a
          // two-level path or a non-String member is skipped.
          if (isBranchName(memberPath)) {
            branchNames.add((String) memberPath.get(0));
          }
        }
      }
    }
    return branchNames;
  }

  public static Set<String> extractBranchNames(Set<List<?>> memberPaths) {
    // Unlike extractGrantedBranchNames, no defaults are added, so an input with no branch paths
    // gives an empty set.
    final Set<String> branchNames = new HashSet<>();

    for (final List<?> memberPath : memberPaths) {
      if (isBranchName(memberPath)) {
        branchNames.add((String) memberPath.get(0));
      }
    }

    return branchNames;
  }

  public static boolean isBranchName(List<?> memberPath) {
    // A null, empty, multi-element or non-String path gives false.
    return null != memberPath
        && memberPath.size() == 1
        && memberPath.get(0) instanceof String;
  }

  public static void grantBranches(SubCubeProperties subCube, Set<String> branchNames) {
    for (String branchName : branchNames) {
      // Each name is wrapped in a one-element list, the same shape isBranchName accepts.
      grantEpochMember(subCube, Collections.singletonList(branchName));
    }
  }

  public static void grantEpochMember(SubCubeProperties subCube, List<?> member) {
    subCube.grantMembers(
        IDimension.EPOCH_DIMENSION_NAME, IHierarchy.EPOCH_HIERARCHY_NAME, member);
  }

  public static Set<String> getUserNameAndRoles(ISecurityDetails snapshotSecurityDetails) {
    // A null security details object gives an immutable empty set rather than null.
    return null == snapshotSecurityDetails
        ? Collections.emptySet()
        : snapshotSecurityDetails.getUserNameAndGrantedAuthorities();
  }
}
