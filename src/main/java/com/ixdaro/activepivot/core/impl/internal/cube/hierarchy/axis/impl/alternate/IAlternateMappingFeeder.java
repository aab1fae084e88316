package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.List;

/**
 * Defines an interface for an automatic feeder of {@link AlternateMapping}, i.e. a feeder able to
 * map alternate members to standard members.
 */
public interface IAlternateMappingFeeder {

  /**
   * Hierarchy property giving the discriminator of the root member under which the standard
   * members are found.
   */
  String ALTERNATE_MAPPING_SOURCE_ROOT_PROPERTY = "ALTERNATE_MAPPING_SOURCE_ROOT";
  /**
   * Hierarchy property giving the discriminator of the root member under which the alternate
   * members are found.
   */
  String ALTERNATE_MAPPING_TARGET_ROOT_PROPERTY = "ALTERNATE_MAPPING_TARGET_ROOT";

  /**
   * Property defining if the 'drill down on shared members' feature should be enabled for a given hierarchy.
   */
  String ALTERNATE_MAPPING_ENABLE_CHILDREN_ON_SHARED_MEMBERS =
      "ALTERNATE_MAPPING_ENABLE_CHILDREN_ON_SHARED_MEMBERS";

  /**
   * Returns the ordinal of the first generation of alternate members for alternate hierarchies
   * defining alternate mapping.
   *
   * <p>For non slicing levels, this will return 2 because the very first generation, the {@code
   * AllMember}, is not used in alternate mapping.
   *
   * <p>For slicing levels, this will return 1.
   *
   * @param slicing Whether levels are slicing levels or not.
   * @return The ordinal of the first generation of alternate members for this hierarchy.
   */
  static int getAlternateFirstGenOrdinal(boolean slicing) {
    // Example: with slicing levels, root paths are [root] and alternates start at depth 1;
    // otherwise paths are [AllMember, root] and they start at depth 2.
    return slicing ? 1 : 2;
  }

  /**
   * @return the root member discriminator of the standard members
   */
  Object getStandardRoot();

  /**
   * @return the root member discriminator of the alternate members
   */
  Object getAlternateRoot();

  /**
   * Creates new {@link AxisHierarchy} deltas for the sub trees of shared members present in this
   * hierarchy, if it is alternate.
   *
   * @param delta the data delta to merge
   * @return the deltas for the shared members sub trees
   */
  AxisHierarchy[] createDeltaForSharedMembers(final AxisHierarchy delta);

  /** @return the alternate mapping */
  AlternateMapping getAlternateMapping();

  /**
   * Copies relevant contents from the mapping of {@code previousMember} in {@code previousFeeder}
   * into this mapping for {@code newMember}.
   *
   * <p>Ignored when the hierarchy is not alternate.
   *
   * @param previousFeeder the previous feeder to imitate members from
   * @param previousMember the member in the previous mapping to copy mapping members from
   * @param newMember the member to add in this mapping with the mapping members
   */
  void imitate(IAlternateMappingFeeder previousFeeder, IAxisMember previousMember,
      IAxisMember newMember);

  /**
   * Returns the shallow footprint in bytes of the mapping structures; feeders with no mapping
   * return 0.
   */
  long getShallowHeapFootPrint();

  /**
   * Returns a new instance of {@link IAlternateMappingFeeder} that is linked to this feeder.
   *
   * @param hierarchyInfo new hierarchy information
   * @param levels levels
   * @param levelDictionaries level dictionaries
   * @return spawned feeder for the given arguments linked to this feeder
   */
  IAlternateMappingFeeder spawn(
      IHierarchyInfo hierarchyInfo,
      List<? extends ILevelInfo> levels,
      IWritableDictionary<Object>[] levelDictionaries);
}
