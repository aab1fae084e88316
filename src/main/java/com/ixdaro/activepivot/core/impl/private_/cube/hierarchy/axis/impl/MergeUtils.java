package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.MergeException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMergeProcedure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IParentAxisMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility class to apply highly optimized hierarchy merge in addition and removal cases.
 */
public class MergeUtils {

  /**
   * Returns the {@link ILevelInfo} of the child level of a parent axis member.
   *
   * @param hierarchy The {@link IHierarchy} from which to retrieve the level.
   * @param member The parent axis member.
   * @return The {@link ILevelInfo} of the child level.
   */
  public static ILevelInfo getChildLevel(IHierarchy hierarchy, IParentAxisMember member) {
    // The child level sits at depth + 1 in the level list, so a member at depth 0 maps to level 1;
    // a leaf at the last level would run past the end of the list.
    return hierarchy.getLevels().get(member.getDepth() + 1);
  }

  public static String getChildLevelName(IHierarchy hierarchy, IParentAxisMember member) {
    return getChildLevel(hierarchy, member).getName();
  }

  /**
   * Merge a hierarchy into an other one, removing the merged contributions.
   *
   * @param targetHierarchy The target hierarchy in which to merge.
   * @param toMergeHierarchy The hierarchy to be merged.
   * @param targetMember The greatest ancestor of the members to merge in the target hierarchy.
   * @param toMergeMember The greatest ancestor of the members to merge in the hierarchy to merge.
   * @param changedMembers List of members that has been changed by the merge (where a non existing
   *     leaf has been added, or a leaf emptied).
   */
  public static void removeMerge(
      IHierarchy targetHierarchy,
      IHierarchy toMergeHierarchy,
      IParentAxisMember targetMember,
      IParentAxisMember toMergeMember,
      List<IMember> changedMembers)
      throws MergeException {

    if (targetMember.isLeaf() && toMergeMember.isLeaf()) {

      targetMember.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
      return;

    } else {
      Map<Object, ? extends IParentAxisMember> children = targetMember.getChildren();

      // Both sides have the same child level, so their children can be matched one to one by
      // discriminator; otherwise the whole sub-tree to merge is pushed under a single placeholder
      // child.
      if (getChildLevelName(targetHierarchy, targetMember)
          .equals(getChildLevelName(toMergeHierarchy, toMergeMember))) {

        for (final IParentAxisMember member : toMergeMember.getChildren().values()) {
          IParentAxisMember selectChild = children.get(member.getDiscriminator());

          // During a removal every member to remove must already exist in the target; a missing
          // one means the two trees are out of sync.
          if (selectChild == null) {

            Collection<? extends IParentAxisMember> childrenOfChildren = children.values();
            // A linear scan finds a discriminator that the map lookup missed, which points to an
            // inconsistent comparator. It is capped at 1000 children to bound the cost before
            // failing anyway.
            if (children.size() <= 1000) {
              for (final IParentAxisMember child : childrenOfChildren) {
                if (child.getDiscriminator().equals(member.getDiscriminator())) {
                  throw new MergeException(
                      member.getDiscriminator()
                          + " cannot been found. The comparator"
                          + " ("
                          + member.getLevelInfo().getComparator().toString()
                          + ") is not transitive.");
                }
              }
            }

            throw new MergeException(member.getDiscriminator() + " should have existed ");
          }
          if (member.isLeaf()) {
            selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, member, true);
            if (selectChild.isEmpty() && changedMembers != null) {
              changedMembers.add(selectChild);
            }
          } else {
            removeMerge(targetHierarchy, toMergeHierarchy, selectChild, member, changedMembers);
          }
          // Emptied children are pruned so that the target holds no member without contributions.
          if (selectChild.isEmpty()) {
            children.remove(selectChild.getDiscriminator());
          }
        }

      } else {

        // The placeholder is "AllMember" under an ALL level and "EMPTY" otherwise, and it must
        // match the name addProcedureMerge used when it was created.
        final String selectChildName =
            getChildLevel(targetHierarchy, targetMember).getClassificationType()
                    == ILevelInfo.ClassificationType.ALL
                ? "AllMember"
                : "EMPTY";
        IParentAxisMember selectChild = children.get(selectChildName);
        if (selectChild == null) {
          throw new MergeException(selectChildName + " should have existed ");
        }

        // If the member to remove is a leaf and the target is empty, the values are merged
        // straight into the placeholder; otherwise the removal goes one level deeper.
        if (toMergeMember.isLeaf() && targetMember.isEmpty()) {
          selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
          if (selectChild.isEmpty() && changedMembers != null) {
            changedMembers.add(selectChild);
          }
        } else {
          removeMerge(targetHierarchy, toMergeHierarchy, selectChild, toMergeMember, changedMembers);
          if (selectChild.isLeaf() && selectChild.isEmpty() && changedMembers != null) {
            changedMembers.add(selectChild);
          }
        }
        if (selectChild.isEmpty()) {
          children.remove(selectChild.getDiscriminator());
        }
      }
    }
    // The parent's own values are updated after all its children, so the results of the child
    // removals come first.
    targetMember.mergeMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
  }

  /**
   * Highly optimized way to merge trees in when it is only additions.
   *
   * @param targetHierarchy The hierarchy in which to merge.
   * @param toMergeHierarchy The hierarchy to merge
   * @param changedMembers List of members that has been changed by the merge (where a non existing
   *     leaf has been added, or a leaf emptied).
   */
  public static void addMerge(
      AxisHierarchy targetHierarchy,
      IHierarchy toMergeHierarchy,
      ITransactionalAxisMember targetMember,
      IParentAxisMember toMergeMember,
      List<IMember> changedMembers)
      throws MergeException {
    addProcedureMerge(
        targetHierarchy,
        toMergeHierarchy,
        targetMember,
        toMergeMember,
        changedMembers,
        new StandardMergeProcedure());
  }

  /**
   * Highly optimized way to merge trees in when it is only additions with an additional action to
   * perform during the merge.
   *
   * @param targetHierarchy The hierarchy in which to merge.
   * @param toMergeHierarchy The hierarchy to merge
   * @param targetMember The member in the target hierarchy of which to merge the sub member
   * @param toMergeMember The member in the hierarchy to merge of which to merge the sub member
   * @param changedMembers List of members that has been changed by the merge (where a non existing
   *     leaf has been added, or a leaf emptied).
   * @param mergeProcedure The procedure applied to each merged member
   * @param <T> The type of the members to merge
   */
  public static <T extends IParentAxisMember> void addProcedureMerge(
      AxisHierarchy targetHierarchy,
      IHierarchy toMergeHierarchy,
      ITransactionalAxisMember targetMember,
      T toMergeMember,
      List<IMember> changedMembers,
      IMergeProcedure<T> mergeProcedure)
      throws MergeException {

    if (targetMember.isLeaf() && toMergeMember.isLeaf()) {
      if (mergeProcedure != null) {
        mergeProcedure.merge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember);
      }
      return;
    } else {
      // Here the cast is unchecked, and the children map is changed in place, so the children of
      // the target are added and removed directly.
      Map<Object, ITransactionalAxisMember> children =
          (Map<Object, ITransactionalAxisMember>) targetMember.getChildren();
      if (getChildLevelName(targetHierarchy, targetMember)
          .equals(getChildLevelName(toMergeHierarchy, toMergeMember))) {

        for (IParentAxisMember m : toMergeMember.getChildren().values()) {
          @SuppressWarnings("unchecked")
          T member = (T) m;
          boolean toAdd = false;

          ITransactionalAxisMember selectChild = children.get(member.getDiscriminator());
          if (selectChild == null) {
            selectChild =
                targetHierarchy.createMember(
                    member.getDiscriminator(),
                    member.getName(),
                    targetMember.getDepth() == -1 ? null : targetMember);
            children.put(selectChild.getDiscriminator(), selectChild);
            toAdd = true;
          }

          // Only newly created leaves are reported; a leaf that already existed is merged without
          // being listed.
          if (member.isLeaf() && toAdd && changedMembers != null) {
            changedMembers.add(selectChild);
          }

          addProcedureMerge(
              targetHierarchy,
              toMergeHierarchy,
              selectChild,
              member,
              changedMembers,
              mergeProcedure);

          // A child can still be empty after the procedure runs, and it is dropped so that no
          // empty members remain.
          if (selectChild.isEmpty()) {
            children.remove(selectChild.getDiscriminator());
          }
        }
      } else {
        // An empty leaf merged into an empty target adds nothing, so no placeholder is created.
        if (toMergeMember.isLeaf()
            && targetMember.isEmpty()
            // Else the members coming from the toMergeMember may be lost
            && toMergeMember.isEmpty()) {
          return;
        }
        final boolean hasAll =
            getChildLevel(targetHierarchy, targetMember).getClassificationType()
                == ILevelInfo.ClassificationType.ALL;
        ITransactionalAxisMember selectChild =
            hasAll ? children.get("AllMember") : children.get("EMPTY");
        if (selectChild == null) {
          final String childName = hasAll ? "AllMember" : "EMPTY";
          selectChild =
              targetHierarchy.createMember(
                  childName, childName, targetMember.getDepth() == -1 ? null : targetMember);
          children.put(selectChild.getDiscriminator(), selectChild);
          if (changedMembers != null) {
            // A newly created placeholder is always reported, whether or not it is a leaf.
            changedMembers.add(selectChild);
          }
        }
        addProcedureMerge(
            targetHierarchy,
            toMergeHierarchy,
            selectChild,
            toMergeMember,
            changedMembers,
            mergeProcedure);
      }
    }

    // The procedure runs on a parent only after all its descendants, so the values roll up from
    // the bottom.
    if (mergeProcedure != null) {
      mergeProcedure.merge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public void isCoherent(final AxisHierarchy hierarchy) {
    final List<ILevelInfo> currentLevels = hierarchy.getLevels();
    // The walk goes from the second-to-last level up to level 0, because leaves have no children
    // to check.
    for (int i = currentLevels.size() - 2; i >= 0; i--) {
      final List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(i);
      for (final IParentAxisMember member : members) {
        final Object[] array = new Object[member.getObjectPath().length + 1];
        int j = 0;
        for (final Object path : member.getObjectPath()) {
          array[j] = path;
          j++;
        }
        // The trailing null slot asks for every child of the member one level below.
        array[member.getObjectPath().length] = null;

        final List<? extends IParentAxisMember> child = hierarchy.retrieveMembers(array);
        long count = 0;
        for (final IParentAxisMember c : child) {
          count += ((ITransactionalAxisMember) c).getContributorsCount();
        }
        // A parent's contributor count must equal the sum of its children's counts. For example,
        // children with counts 2 and 3 require a parent count of 5.
        if (count != ((ITransactionalAxisMember) member).getContributorsCount()) {
          throw new IllegalStateException(
              member
                  + " has count "
                  + ((ITransactionalAxisMember) member).getContributorsCount()
                  + " but "
                  + child
                  + " has count "
                  + count);
        }
      }
    }
  }
}
