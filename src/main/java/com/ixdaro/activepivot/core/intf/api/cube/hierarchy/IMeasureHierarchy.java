package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.internal.util.StringUtil;

import java.util.Iterator;
import java.util.List;

/**
 * An {@link IMeasureHierarchy} contains all the queriable measures of a cube (visible or not).
 * <p>
 * It may also be used to navigate between the successive auto-aggregations in the hierarchy of an aggregate provider ;
 * in this case, each measure comes with its own default formatter, etc.
 * </p>
 * <p>
 * Each hierarchy level must define only one name and captions and class types must be unique.
 * </p>
 */
public interface IMeasureHierarchy extends IHierarchy {

  /**
   * Name of the datacube measure hierarchy
   */
  String MEASURE_HIERARCHY = "Measures";

  /**
   * Unique identifier of the measure hierarchy
   */
  HierarchyIdentifier IDENTIFIER = new HierarchyIdentifier(IHierarchy.MEASURES, IHierarchy.MEASURES);

  /**
   * Count measure
   */
  String COUNT_ID = "contributors.COUNT";

  /**
   * Last updated date measure
   */
  String TIMESTAMP_ID = "update.TIMESTAMP";

  /**
   * Only level 0 is searched, so the measure hierarchy is treated as flat. The first measure whose
   * name matches wins, and null is returned when nothing matches.
   */
  @Override
  default IMember retrieveMember(String name, boolean currentDimensionOnly) {
    // The boolean flag is passed on to StringUtil.equals and does not limit the search to one
    // dimension.
    final Iterator<? extends IMember> iter = membersIterator(0);
    while (iter.hasNext()) {
      final var member = iter.next();
      if (StringUtil.equals(name, member.getName(), currentDimensionOnly)) {
        return member;
      }
    }
    return null;
  }

  /**
   * Accessor to all the measures (including internal and hidden measures)
   *
   * @return the list of all the measures
   */
  List<? extends IMeasureMember> retrieveMembers();

  /**
   * The overrides below narrow the return types to measure members.
   */
  @Override
  List<? extends IMeasureMember> retrieveMembers(int depth);

  @Override
  List<? extends IMeasureMember> retrieveMembers(Object[] objectPath);

  @Override
  List<? extends IMeasureMember> retrieveMembers(String[] names);

  @Override
  Iterator<? extends IMeasureMember> membersIterator(int level);

  @Override
  Iterator<? extends IMeasureMember> membersIterator(Object[] objectPath);

  @Override
  Iterator<? extends IMeasureMember> membersIterator(String[] names);

  /**
   * Always throws, because reverse iteration is not supported on measures.
   */
  @Override
  default Iterator<? extends IMeasureMember> reverseMembersIterator(Object[] objectPath) {
    throw new UnsupportedOperationException("Measure Hierarchy should not be iterated upon in reverse order");
  }

  /**
   * Returns a measure hierarchy rather than a general hierarchy.
   */
  @Override
  IMeasureHierarchy cloneWithMembers(List<? extends IMember> members);

  /**
   * Default value is count (if set), else any measure.
   */
  @Override
  default IMeasureMember getDefaultMember() {
    // The count measure is preferred when it exists. Otherwise the first measure at level 0 is
    // used, and the result is null when the hierarchy has no measures.
    Iterator<? extends IMeasureMember> iter = membersIterator(new Object[]{COUNT_ID});
    if (iter.hasNext()) {
      return iter.next();
    }
    iter = membersIterator(0);
    return iter.hasNext() ? iter.next() : null;
  }
}
