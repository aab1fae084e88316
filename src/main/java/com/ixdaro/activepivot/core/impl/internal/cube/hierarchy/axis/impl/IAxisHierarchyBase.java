package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionEpochConfig;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Common API for the core part of an AxisHierarchy<br>
 * It holds all functional members of the hierarchy along with all immutable metadata.<br>
 * It does not hold versioning or transaction notions.
 *
 */
public interface IAxisHierarchyBase {

  /**
   * @return The info of this hierarchy.
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * @return The list of level infos.
   */
  List<ILevelInfo> getLevelInfos();

  /**
   * @return The root member.
   */
  IMultiVersionAxisMember getRootMember();

  /**
   * Retrieves the default member.
   *
   * @param discPredicate The predicate that defines the coordinates of the child member.
   * @return The member at the given coordinates.
   */
  IAxisMember getDefaultMember(Predicate<IMultiVersionAxisMember> discPredicate);

  /**
   * Returns the number of leaf members in this hierarchy for each level. The returned values are
   * the number of leaf members in this hierarchy alone excluding the other hierarchies. This
   * method is only used by MDX. To retrieve the number of members of two hierarchies a formula has
   * to be used to take into account hidden combinations that should be removed.
   *
   * @return The number of leaf members for each level of this hierarchy.
   */
  int[] getMdxLeafMemberCount();

  /**
   * Returns the range of leaf members in MDX order for all levels.
   *
   * @param levelIdx Index of the level for which the range is returned
   *
   * @return The range of leaf members in MDX order.
   */
  IRange[] getMdxLeafMemberRange(int levelIdx);

  /**
   * Tells whether no member of the hierarchy remains inside the given slice.
   */
  boolean isEmpty(Predicate<IMultiVersionAxisMember> slice);

  /**
   * @param slice The slice used to take some hierarchy members out of scope.
   * @return An {@link Iterator} over all branches of the hierarchy.
   */
  Iterator<? extends IAxisMember> membersIterator(
          Predicate<IMultiVersionAxisMember> slice,
          int depth);

  /**
   * @param slice The slice used to take some hierarchy members out of scope.
   * @return An iterator of the members under the member defined by the given path.
   */
  Iterator<? extends IAxisMember> membersIterator(
          Predicate<IMultiVersionAxisMember> slice,
          String[] path);

  /**
   * Path entries are discriminators by level. Iterates over the members that match the path under
   * the slice.
   */
  Iterator<? extends IAxisMember> membersIterator(
          Predicate<IMultiVersionAxisMember> slice,
          Object[] path);

  /**
   * Same matching as membersIterator with an Object path, visited in reverse order.
   */
  Iterator<? extends IAxisMember> reverseMembersIterator(
          Predicate<IMultiVersionAxisMember> slice,
          Object[] path);

  /**
   * Iterates starting from the member at the given path; includeStartPoint decides whether that
   * member itself is returned.
   */
  Iterator<? extends IAxisMember> membersIteratorFrom(
          Predicate<IMultiVersionAxisMember> slice, Object[] path, boolean includeStartPoint);

  /**
   * Iterates only the leaf members that pass the slice.
   */
  Iterator<? extends IMultiVersionAxisMember> leafMembersIterator(
      Predicate<IMultiVersionAxisMember> slice);

  /**
   * Collects the members found at the given depth that pass the slice.
   */
  List<? extends IAxisMember> retrieveMembers(
      Predicate<IMultiVersionAxisMember> slice, int depth);

  List<? extends IAxisMember> retrieveMembers(
          Predicate<IMultiVersionAxisMember> slice, String[] path);

  List<? extends IAxisMember> retrieveMembers(
          Predicate<IMultiVersionAxisMember> slice, Object[] path);

  /**
   * Looks up one member from its keys in string form; keysContainAll states whether the keys cover
   * the full path.
   */
  IAxisMember retrieveMember(Predicate<IMultiVersionAxisMember> slice,
                             String keys,
                             boolean keysContainAll);

  /**
   * Depth-first walk over the members within the slice, applying the procedure to each one.
   */
  void applyProcedureByDfs(Predicate<IMultiVersionAxisMember> slice,
                           Predicate<IAxisMember> procedure);

  /**
   * Returns the child of parent whose discriminator is disc, provided the child passes the slice.
   */
  IAxisMember getChild(Predicate<IMultiVersionAxisMember> slice, IAxisMember parent, Object disc);

  IAxisMember retrieveChild(
          Predicate<IMultiVersionAxisMember> slice,
          IAxisMember parent,
          String path);

  /**
   * Lists the direct children of parent that pass the slice.
   */
  List<? extends IAxisMember> getChildren(
          Predicate<IMultiVersionAxisMember> slice, IAxisMember parent);

  Iterator<? extends IAxisMember> getChildrenIterator(Predicate<IMultiVersionAxisMember> slice, IAxisMember parent);

  /**
   * Estimate the number of members for the given level, taking into account the slicing.
   *
   * @param slice whether the member is sliced
   * @param levelDepth level to estimate size of
   *
   * @return An estimation of the size of the level.
   */
  int estimateLevelCardinality(
          Predicate<IMultiVersionAxisMember> slice, int levelDepth);

  /**
   * Estimate the mean number of children members defined in this dimension at a given level,
   * taking into account the slicing.
   *
   * @param slice Slice used to take some hierarchy members out of scope.
   *
   * @return An estimate of the number of child members defined in the hierarchy above a given
   *     level.
   */
  int estimateChildren(Predicate<IMultiVersionAxisMember> slice, IAxisMember member);

  /**
   * Applies the collected changes at the given epoch and fills the removed and updated lists with
   * the affected members.
   */
  void merge(IEpoch epoch,
             IAxisHierarchyCollector collector,
             boolean preserveEmptyMembers,
             List<IMember> removed,
             List<IMember> updated);

  /**
   * Runs after merge with the same epoch and the member lists that merge produced.
   */
  void afterMerge(IEpoch epoch, List<IMember> removed, List<IMember> updated);

  /**
   * Removes every member at the given epoch and returns the members removed.
   */
  List<IMember> mergeRemoveAll(IEpoch epoch);

  /**
   * Discard all affected members of the hierarchy.
   * @param affectedIndexes affected hierarchy indexes
   */
  void discard(Range affectedIndexes);

  /**
   * @return A version of this object that supports all the query operations.
   */
  AxisHierarchy asAxisHierarchy();

  /**
   * Computes a {@link AMemoryStatistic statistic} for the tree structure holding the members of
   * this hierarchy.
   *
   * @param version The version of the hierarchy whose members are measured.
   * @return A statistic for the actual tree of members.
   */
  AMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version);

  /**
   * Updates all members after a structural transaction changes their relationship or address AND
   * return the rewritten hierarchy base.
   *
   * @param config The configuration used to compile access to old epoch ids and retrieve the target
   *               epoch id.
   * @return The final up-to-date base.
   */
  IAxisHierarchyBase rewriteMembers(StructuralTransactionEpochConfig config);

  /**
   * Rewrite the bases keeping the members untouched.
   *
   * @param config targets the new metadatas.
   * @return The hierarchy with the updated metadatas.
   */
  IAxisHierarchyBase spawnWithNewMetadata(StructuralTransactionMetadataConfig config);

  /**
   * Returns a <i>level property evaluator</i> able to access values of the properties of a given
   * level.
   */
  IMemberPropertyEvaluator getMemberPropertyEvaluator(IDatabaseVersion dbVersion);
}
