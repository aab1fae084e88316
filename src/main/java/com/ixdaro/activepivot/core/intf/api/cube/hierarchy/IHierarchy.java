package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Iterator;
import java.util.List;

/**
 * OLAP hierarchy. A hierarchy contains members for each level. Get a hierarchy from an {@link IDimension} in a cube.
 */
public interface IHierarchy extends IOlapElement {

  /**
   * Type name used for axis hierarchies.
   */
  String AXIS = "Axis";

  /**
   * Is the same string as IMeasureHierarchy.MEASURE_HIERARCHY and IDimension.MEASURES.
   */
  String MEASURES = IMeasureHierarchy.MEASURE_HIERARCHY;

  /**
   * The branch level name is always "Branch", whereas the epoch dimension name depends on a
   * property.
   */
  String BRANCH_LEVEL_NAME = "Branch";

  String EPOCH_LEVEL_NAME = "Epoch";

  /**
   * Derived from the enum constant name, so this evaluates to "ALL".
   */
  String ALL_LEVEL = ILevelInfo.ClassificationType.ALL.name();

  /**
   * Name of the member that sits at the top level of a hierarchy.
   */
  String ALLMEMBER = "AllMember";

  /**
   * Takes the property-driven dimension name, so it is either "Epoch" or "Branch".
   */
  String EPOCH_HIERARCHY_NAME = IDimension.EPOCH_DIMENSION_NAME;

  /**
   * Retrieve ordinal
   *
   * @return ordinal
   */
  int getOrdinal();

  /**
   * Retrieve hierarchy levels.
   *
   * @return the hierarchy levels.
   */
  List<ILevelInfo> getLevels();

  /**
   * Create new instance in the specified version context to be attached to a hierarchy or in the current context updated
   * with an existing hierarchy.
   *
   * @param members members of the new hierarchy
   * @return a new instance in the specified context to be attached to a hierarchy
   */
  IHierarchy cloneWithMembers(List<? extends IMember> members);

  /**
   * Accessor to the state of this hierarchy.
   *
   * @return <code>true</code> if this hierarchy is empty
   */
  boolean isEmpty();

  /**
   * Retrieve a member by name.
   *
   * @param name                 the name of the member
   * @param currentDimensionOnly whether the search should occur only in the current dimension (or in all dimensions contributing to, i.e.
   *                             participating in, this hierarchy)
   * @return a member with the given name
   */
  IMember retrieveMember(String name, boolean currentDimensionOnly);

  /**
   * Returns the list of all members at a given depth level.
   * <p>
   * Warning: method may return members only applicable to a sub-population of the data in the schema.
   * </p>
   *
   * @param depth level depth
   * @return the list of all members at a given depth level
   */
  List<? extends IMember> retrieveMembers(int depth);

  /**
   * Get a path of members from hierarchy name elements.
   *
   * @param names names
   * @return a path of members built from available names
   */
  List<? extends IMember> retrieveMembers(String[] names);

  /**
   * Get a path of members.
   *
   * @param objectPath an array containing the objects representing the path of the members to retrieve
   * @return a path of members built from the given objects
   */
  List<? extends IMember> retrieveMembers(Object[] objectPath);

  /**
   * Returns an {@link Iterator} over the members at a given depth level.
   * Calling {@link Iterator#remove()} on the iterator is forbidden and throws
   * an {@link UnsupportedOperationException}.
   * <p>
   * Warning: method may return members only applicable to a sub-population of the data in the schema.
   * </p>
   *
   * @param level level depth
   * @return an iterator over the members at a given level
   */
  Iterator<? extends IMember> membersIterator(int level);

  /**
   * Returns an {@link Iterator} over members along a given path
   * Calling {@link Iterator#remove()} on the iterator is forbidden and throws
   * an {@link UnsupportedOperationException}.
   *
   * @param objectPath an array containing the Objects representing the path of the members to retrieve
   * @return an iterator over members along a given path
   */
  Iterator<? extends IMember> membersIterator(Object[] objectPath);

  /**
   * Returns an {@link Iterator} over members along a given path. Calling {@link Iterator#remove()} on the iterator is
   * forbidden and throws an {@link UnsupportedOperationException}.
   *
   * @param names Array of names defining the path
   * @return an iterator over members along a given path
   */
  Iterator<? extends IMember> membersIterator(String[] names);

  /**
   * Returns an {@link Iterator} over members along a given path in reverse order.
   * Calling {@link Iterator#remove()} on the iterator is forbidden and throws
   * an {@link UnsupportedOperationException}.
   *
   * @param objectPath an array containing the Objects representing the path of the members to retrieve
   * @return an iterator over members along a given path
   */
  Iterator<? extends IMember> reverseMembersIterator(Object[] objectPath);

  /**
   * Get default member of the hierarchy. Typically, the <code>ALL</code> member.
   *
   * @return the default member of the hierarchy
   */
  IMember getDefaultMember();

  /**
   * Retrieve information related to this hierarchy in particular cube
   *
   * @return information related to this hierarchy in particular cube
   */
  IHierarchyInfo getHierarchyInfo();
}
