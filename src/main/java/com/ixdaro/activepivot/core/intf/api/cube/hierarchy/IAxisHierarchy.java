package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import java.util.Iterator;
import java.util.List;

/**
 * Interface for a dimension hierarchy in cube. A hierarchy contains members for each level. Get a hierarchy from an
 * {@link IDimension}.
 */
public interface IAxisHierarchy extends IHierarchy {

  /**
   * These overrides narrow the return types to axis members; the lookup rules are the ones
   * declared on IHierarchy.
   */
  @Override
  IAxisMember retrieveMember(String name, boolean currentDimensionOnly);

  @Override
  List<? extends IAxisMember> retrieveMembers(int depth);

  @Override
  List<? extends IAxisMember> retrieveMembers(Object[] objectPath);

  @Override
  List<? extends IAxisMember> retrieveMembers(String[] names);

  @Override
  Iterator<? extends IAxisMember> membersIterator(int depth);

  @Override
  Iterator<? extends IAxisMember> membersIterator(Object[] objectPath);

  @Override
  Iterator<? extends IAxisMember> membersIterator(String[] names);

  @Override
  Iterator<? extends IAxisMember> reverseMembersIterator(Object[] objectPath);

  @Override
  IAxisHierarchy cloneWithMembers(List<? extends IMember> members);

  /**
   * Finds a child by its discriminator, which must be unique among the children of one parent.
   */
  IAxisMember getChild(IAxisMember parent, Object discriminator);

  /**
   * Finds a child by its caption rather than its discriminator.
   */
  IAxisMember retrieveChild(IAxisMember parent, String caption);

  /**
   *
   * Error prone method. Get the children of a member. Please use {@link #getChildrenIterator(IAxisMember)}
   * to avoid most common errors.
   *
   * the returned list is the internal members list
   * this method must be used very cautiously to avoid ConcurrentModifications
   *
   * prefer the methods {@link #getChildrenIterator(IAxisMember)} and {@link #getChild(IAxisMember, Object)}
   *
   * @param member the member as specified by the given context
   * @return the list of children as specified by the given context
   */
  List<? extends IAxisMember> getChildren(IAxisMember member);

  /**
   * Returns an {@link Iterator} over the members children.
   * Calling {@link Iterator#remove()} on the iterator is forbidden and throws
   * an {@link UnsupportedOperationException}.
   *
   * @param member the member
   * @return the iterator over member children
   */
  Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember member);

  /**
   * Gives an estimate rather than an exact count of members at the level.
   */
  int estimateLevelCardinality(int level);

  /**
   * Estimates how many children the given member has, without listing them.
   */
  int estimateChildren(IAxisMember parentMember);

  /**
   * Returns true if this level for this this version contains MDX leaf members.
   *
   * @param level level index. Lowest level is 0.
   * @return true if this level for this this version contains MDX leaf members.
   */
  boolean hasMdxLeafMember(int level);

  /**
   * Narrows the default member to an axis member.
   */
  @Override
  IAxisMember getDefaultMember();

}
