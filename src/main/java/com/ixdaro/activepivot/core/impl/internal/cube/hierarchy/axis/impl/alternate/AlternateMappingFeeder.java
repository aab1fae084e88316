package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown.ISharedMemberSubTreesContributor;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown.NoSharedMemberSubTreeContributor;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.drilldown.SharedMemberSubTreeContributor;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.ITransactionalAxisMember;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Automatic builder of alternate mappings for a hierarchy.
 *
 * <p>Alternate hierarchies definition requires 2 properties:
 *
 * <ul>
 *   <li>{@link IAlternateMappingFeeder#ALTERNATE_MAPPING_SOURCE_ROOT_PROPERTY} defines the
 *       discriminator of the root member of the standard members.
 *   <li>{@link IAlternateMappingFeeder#ALTERNATE_MAPPING_TARGET_ROOT_PROPERTY} defines the
 *       discriminator of the root member of the alternate members.
 * </ul>
 *
 * When one of these properties is missing, the feeder cannot be built.
 *
 * <p>Alternate members are mapped to the standard member sharing their discriminator. Alternate
 * members whose standard counterpart is not known yet are kept aside until it appears.
 *
 * <p>Spawned feeders share the {@link AlternateMapping} and the pending alternate members with the
 * feeder they are spawned from.
 */
public final class AlternateMappingFeeder implements IAlternateMappingFeeder {

  private static final Logger LOGGER = Logger.getLogger(AlternateMappingFeeder.class.getName());

  private final IHierarchyInfo hierarchyInfo;
  /**
   * Slicing when the first level is not the ALL level; this shifts where the first alternate
   * generation sits in object paths.
   */
  private final boolean isSlicing;
  private final int levelCount;

  /**
   * Alternate members for which the standard counterpart does not exist yet.
   */
  private final Map<Object, List<IAxisMember>> unusedAlternateMembers;

  @Getter
  private final AlternateMapping alternateMapping;

  private final ISharedMemberSubTreesContributor sharedMemberSubTreesContributor;

  /**
   * Discriminator of the root member of the standard members.
   */
  @Getter
  private final Object standardRoot;
  /**
   * Discriminator of the root member of the alternate members.
   */
  @Getter
  private final Object alternateRoot;

  public AlternateMappingFeeder(
      final IHierarchyInfo hierarchyInfo,
      final List<? extends ILevelInfo> levels,
      final IWritableDictionary<Object>[] levelDictionaries) {
    // Drill-down on shared members defaults to enabled, so the full contributor is used unless the
    // property is set to false.
    this(
        hierarchyInfo,
        levels,
        new HashMap<>(),
        new AlternateMapping(),
        isDrillDownOnSharedMemberEnabled(hierarchyInfo)
            ? new SharedMemberSubTreeContributor(hierarchyInfo, levels.size(), levelDictionaries)
            : NoSharedMemberSubTreeContributor.INSTANCE);
  }

  private AlternateMappingFeeder(
      final IHierarchyInfo hierarchyInfo,
      final List<? extends ILevelInfo> levels,
      final Map<Object, List<IAxisMember>> unusedAlternateMembers,
      final AlternateMapping alternateMapping,
      final ISharedMemberSubTreesContributor sharedMemberSubTreesContributor) {
    this.hierarchyInfo = hierarchyInfo;
    // levels must be non-empty, or get(0) throws.
    this.isSlicing = levels.get(0).getClassificationType() != ILevelInfo.ClassificationType.ALL;
    this.levelCount = levels.size();
    // Held by reference, not copied: spawned feeders pass the same map and mapping, so pending
    // members found by one feeder can be resolved by another.
    this.unusedAlternateMembers = unusedAlternateMembers;
    this.alternateMapping = alternateMapping;
    this.sharedMemberSubTreesContributor = sharedMemberSubTreesContributor;

    this.standardRoot = this.hierarchyInfo.getProperties()
        .get(ALTERNATE_MAPPING_SOURCE_ROOT_PROPERTY);
    // Both root properties are required; a feeder for a hierarchy lacking either cannot be built.
    if (this.standardRoot == null) {
      throw new IxdaRoRuntimeException("If the "
          + this.hierarchyInfo.getIdentifier()
          + " is alternate, please define the "
          + ALTERNATE_MAPPING_SOURCE_ROOT_PROPERTY + " property.");
    }
    this.alternateRoot = this.hierarchyInfo.getProperties()
        .get(ALTERNATE_MAPPING_TARGET_ROOT_PROPERTY);
    if (this.alternateRoot == null) {
      throw new IxdaRoRuntimeException("If the "
          + this.hierarchyInfo.getIdentifier()
          + " is alternate, please define the "
          + ALTERNATE_MAPPING_TARGET_ROOT_PROPERTY + " property.");
    }
  }

  /**
   * Returns whether drill-down on shared members is enabled for the given {@code hierarchyInfo}.
   *
   * @param hierarchyInfo hierarchy to check for drill-down on shared members feature flag
   * @return whether drill-down on shared members is enabled for the given {@code hierarchyInfo}
   */
  public static boolean isDrillDownOnSharedMemberEnabled(final IHierarchyInfo hierarchyInfo) {
    // Any value other than a case-insensitive "true" disables the feature, but an absent property
    // enables it.
    return Boolean.parseBoolean(hierarchyInfo.getProperties()
        .getProperty(ALTERNATE_MAPPING_ENABLE_CHILDREN_ON_SHARED_MEMBERS, "true"));
  }

  /**
   * Creates new {@link AxisHierarchy} deltas for the sub trees of shared members present in this
   * alternate hierarchy.
   *
   * <p>Beware: this method has side effects on the alternate mapping of this feeder, which is
   * updated with the members of {@code hierarchyToMerge}.
   *
   * @param hierarchyToMerge the data delta to merge
   */
  @Override
  public AxisHierarchy[] createDeltaForSharedMembers(
      final AxisHierarchy hierarchyToMerge) {
    final long start = System.nanoTime();

    // Create alternate mapping for the hierarchy to merge.
    AlternateMapping localAlternateMapping = new AlternateMapping();
    // Must run before the contributor, which reads both the shared mapping and the local mapping
    // filled here.
    mergeAlternateMapping(hierarchyToMerge, localAlternateMapping);
    final AxisHierarchy[] sharedDeltas =
        sharedMemberSubTreesContributor.contributeSharedMemberSubTrees(
            hierarchyToMerge, this.alternateMapping, localAlternateMapping);

    final long end = System.nanoTime();
    final Duration duration = Duration.ofNanos(end - start);

    // toSeconds truncates, so runs under a second log as 0 seconds.
    LOGGER.info(() -> "Shared members linking duration: " + duration.toSeconds() + " seconds");
    return sharedDeltas;
  }

  @Override
  public void imitate(
      final IAlternateMappingFeeder previousFeeder,
      final IAxisMember previousMember,
      final IAxisMember newMember) {
    // Members above the first alternate generation, such as the roots, carry no mapping and are
    // skipped.
    if (previousFeeder instanceof AlternateMappingFeeder castedPreviousFeeder
        && newMember.getDepth() >= IAlternateMappingFeeder.getAlternateFirstGenOrdinal(isSlicing)) {
      // The entry just before the first alternate generation is the root discriminator, so this
      // tests whether newMember lies under the standard root.
      if (newMember
          .getObjectPath()[IAlternateMappingFeeder.getAlternateFirstGenOrdinal(isSlicing) - 1]
          .equals(this.standardRoot)) {
        alternateMapping.putInDiscriminatorToStandardMembers(newMember.getDiscriminator(),
            newMember);
        sharedMemberSubTreesContributor.imitate(castedPreviousFeeder.sharedMemberSubTreesContributor,
            previousMember, newMember);
      } else if (castedPreviousFeeder.unusedAlternateMembers.containsKey(
          previousMember.getDiscriminator())) {
        // Alternate members pending in the previous feeder stay pending here, keyed by the new
        // member's discriminator.
        this.unusedAlternateMembers.computeIfAbsent(newMember.getDiscriminator(),
            d -> new ArrayList<>()).add(newMember);
      }
      // Runs for both standard and alternate members, so sets are carried over whichever branch
      // applied.
      alternateMapping.imitate(castedPreviousFeeder.alternateMapping, previousMember, newMember);
    }
  }

  /**
   * Contributes all members in {@code delta} to an alternate mapping depending on the level object
   * paths of each member (i.e. whether it belongs to the standard or alternate members).
   *
   * @param delta update to this hierarchy
   * @param localAlternateMapping local alternate mapping between members referenced in the delta
   */
  private void mergeAlternateMapping(
      final AxisHierarchy delta, final AlternateMapping localAlternateMapping) {
    // For each standard member existing in the hierarchy, record relation to the pending
    // alternate member(s), no-op if the alternate member counterpart has not been created yet
    processStandardMembers(delta);

    // For each alternate member in the hierarchy, record relation to the corresponding standard
    // member, or keep it pending if the standard counterpart has not been created yet
    processAlternateMembers(delta, localAlternateMapping);
  }

  /**
   * Records all standard members of the delta in the alternate mapping.
   *
   * @param delta update to this hierarchy
   */
  private void processStandardMembers(final AxisHierarchy delta) {
    // Use the same buffer for all members
    final Object[] sourcePattern = new Object[levelCount];
    // Standard members must be processed before alternate ones, so alternates in the same delta
    // find their counterpart instead of becoming pending.
    final ITransactionalAxisMember factFullRootMember = retrieveRootMember(delta, this.standardRoot);
    if (factFullRootMember == null) {
      // No standard root member in this delta
      return;
    }
    // fill in the root member path to start alternate mapping
    final Object[] rootPath = factFullRootMember.getObjectPath();
    // The buffer holds levelCount slots; the root path is copied first so the depth-first walk
    // only writes from startDepth on.
    System.arraycopy(rootPath, 0, sourcePattern, 0, rootPath.length);
    final int startDepth = IAlternateMappingFeeder.getAlternateFirstGenOrdinal(this.isSlicing);
    for (ITransactionalAxisMember child : factFullRootMember.getChildren().values()) {
      // The data member placeholder is not a real member and is excluded from the mapping.
      if (!child.getDiscriminator().equals("_DATAMEMBER_")) {
        processStandardMembersDfs(delta, child, sourcePattern, startDepth);
      }
    }
  }

  /**
   * Records mapping of all members of a standard hierarchy to alternate members using a depth
   * first search traversal of the current standard member tree.
   *
   * @param delta update to this hierarchy
   * @param member standard member to record mapping in the alternate mapping
   * @param sourcePattern buffer to temporarily store object paths. The buffer is expected to have
   *     the elements before {@code depth} filled in.
   * @param depth depth of {@code member}
   */
  private void processStandardMembersDfs(
      final AxisHierarchy delta,
      final ITransactionalAxisMember member,
      final Object[] sourcePattern,
      final int depth) {
    final Object discriminator = member.getDiscriminator();
    // The buffer is shared along the traversal: this slot is written on entry and cleared on exit
    // so siblings see only their own prefix.
    sourcePattern[depth] = discriminator;

    // add potential standard member to discriminatorToStandardMembers
    alternateMapping.putInDiscriminatorToStandardMembers(discriminator, member.toImmutableMember());

    // Prepare standard members for shared member contributions
    sharedMemberSubTreesContributor.addToStandardMembers(
        delta, sourcePattern, depth);

    // Set standard members path alternate mapping
    addToMapping(member);
    // Process standard member children
    for (ITransactionalAxisMember child : member.getChildren().values()) {
      // Recursion depth equals hierarchy depth, which is bounded by levelCount.
      if (!child.getDiscriminator().equals("_DATAMEMBER_")) {
        // Process children depth first
        processStandardMembersDfs(delta, child, sourcePattern, depth + 1);
      }
    }
    // Clear source pattern buffer
    sourcePattern[depth] = null;
  }

  /**
   * Retrieves the root {@link ITransactionalAxisMember member} with the given discriminator in the
   * given {@code delta}.
   *
   * @param delta update to this hierarchy
   * @param rootDiscriminator discriminator of the root
   * @return the root member, or {@code null} if it is not in the delta
   */
  private ITransactionalAxisMember retrieveRootMember(
      final AxisHierarchy delta, final Object rootDiscriminator) {
    final Object[] path;
    if (this.isSlicing) {
      // In a slicing hierarchy the root is the first level; otherwise it sits under the AllMember.
      path = new Object[] { rootDiscriminator };
    } else {
      // fully qualified path
      path = new Object[] { "AllMember", rootDiscriminator };
    }
    final Iterator<? extends ITransactionalAxisMember> memberIterator =
        delta.membersIterator(path);
    if (!memberIterator.hasNext()) {
      return null;
    }
    final ITransactionalAxisMember member = memberIterator.next();
    // A discriminator matching several roots is rejected rather than picking one arbitrarily.
    if (memberIterator.hasNext()) {
      throw new IllegalStateException(
          "Found more than one member. The rootDiscriminator should refer to a unique member.");
    }
    return member;
  }

  /**
   * Add the provided member to the mapping, if pending alternate members share this provided
   * member's discriminator.
   *
   * @param sourceMember the member to add to the mapping
   */
  private void addToMapping(final ITransactionalAxisMember sourceMember) {
    // An immutable copy is stored so the mapping does not keep the transactional member.
    addToMapping(sourceMember.toImmutableMember());
  }

  /**
   * Add the provided member to the mapping, if pending alternate members share this provided
   * member's discriminator.
   *
   * @param sourceMember the member to add to the mapping
   */
  private void addToMapping(final IAxisMember sourceMember) {
    // Removing the pending list means each pending alternate member is attached once, at the first
    // standard member with its discriminator.
    List<IAxisMember> alternateMembers =
        unusedAlternateMembers.remove(sourceMember.getDiscriminator());
    if (alternateMembers != null) {
      alternateMapping
          .computeIfAbsent(sourceMember, d -> new HashSet<>())
          .addAll(alternateMembers);
    }
  }

  /**
   * Adds the provided {@code alternateMember} to the mappings if the corresponding standard member
   * exists, or to the {@code unusedAlternateMembers} otherwise.
   *
   * @param alternateMember       the member to add to the mapping
   * @param localAlternateMapping local alternate mapping between members referenced in the delta
   */
  private void addAlternateMemberToMappings(
      final ITransactionalAxisMember alternateMember,
      AlternateMapping localAlternateMapping) {
    addAlternateMemberToMappings(alternateMember.toImmutableMember(), localAlternateMapping);
  }

  /**
   * Adds the provided {@code alternateMember} to the mappings if the corresponding standard member
   * exists, or to the {@code unusedAlternateMembers} otherwise.
   *
   * @param alternateMember       the member to add to the mapping
   * @param localAlternateMapping local alternate mapping between members referenced in the delta
   */
  private void addAlternateMemberToMappings(
      final IAxisMember alternateMember,
      AlternateMapping localAlternateMapping) {
    // The lookup is by discriminator only, so the last standard member recorded for that
    // discriminator receives the alternate member.
    final IAxisMember standardMember = alternateMapping.getStandardMember(alternateMember.getDiscriminator());
    if (standardMember != null) {
      alternateMapping.computeIfAbsent(standardMember, d -> new HashSet<>()).add(alternateMember);

      // Store the alternate mapping for drill down on shared members
      if (sharedMemberSubTreesContributor.isDrillDownEnabled()) {
        // The local mapping only needs to be filled when the contributor will use it for
        // drill-down.
        localAlternateMapping.computeIfAbsent(standardMember, d -> new HashSet<>())
            .add(alternateMember);
      }
    } else {
      // Kept pending until a later delta brings a standard member with this discriminator.
      unusedAlternateMembers
          .computeIfAbsent(alternateMember.getDiscriminator(), d -> new ArrayList<>())
          .add(alternateMember);
    }
  }

  /**
   * Records all alternate members of the delta in the alternate mappings.
   *
   * @param delta                 update to this hierarchy
   * @param localAlternateMapping local alternate mapping between members referenced in the delta
   */
  private void processAlternateMembers(
      final AxisHierarchy delta,
      final AlternateMapping localAlternateMapping) {
    final ITransactionalAxisMember alternateRootMember = retrieveRootMember(delta, this.alternateRoot);
    if (alternateRootMember == null) {
      // No alternate root member in this delta
      return;
    }
    // Breadth-first traversal, one generation at a time
    List<ITransactionalAxisMember> grandChildren;
    // The loop ends when a generation has no children; data members are neither mapped nor
    // descended into.
    for (
        Collection<? extends ITransactionalAxisMember> children = alternateRootMember.getChildren().values();
        !children.isEmpty();
        children = grandChildren
    ) {
      grandChildren = new ArrayList<>();
      for (final ITransactionalAxisMember child : children) {
        if (!child.getDiscriminator().equals("_DATAMEMBER_")) {
          addAlternateMemberToMappings(child, localAlternateMapping);
          grandChildren.addAll(child.getChildren().values());
        }
      }
    }
  }

  @Override
  public IAlternateMappingFeeder spawn(
      final IHierarchyInfo hierarchyInfo,
      final List<? extends ILevelInfo> levels,
      final IWritableDictionary<Object>[] levelDictionaries) {
    final AlternateMappingFeeder newFeeder =
        new AlternateMappingFeeder(
            hierarchyInfo,
            levels,
            this.unusedAlternateMembers,
            alternateMapping,
            sharedMemberSubTreesContributor.spawn(
                levelDictionaries,
                hierarchyInfo));
    // The shared state is indexed by depth, so a spawn must keep the slicing mode and level count;
    // otherwise the spawn is rejected.
    if (newFeeder.isSlicing == this.isSlicing && newFeeder.levelCount == levelCount) {
      return newFeeder;
    }
    throw new UnsupportedOperationException(
        "Cannot change the levels of an alternate hierarchy: " + hierarchyInfo.getIdentifier());
  }

  //  -- Statistics --

  @Override
  public long getShallowHeapFootPrint() {
    // Member path mapping
    long heapFootprint = alternateMapping.getShallowHeapFootPrint();
    // unusedAlternateMembers
    heapFootprint += AMemoryStatistic.getShallowHeapFootprint((HashMap<?, ?>) unusedAlternateMembers);
    for (List<IAxisMember> memberList : unusedAlternateMembers.values()) {
      // The cast assumes every pending list is an ArrayList, which holds because they are only
      // created with ArrayList suppliers.
      heapFootprint += AMemoryStatistic.getShallowHeapFootprint((ArrayList<?>) memberList);
    }
    // sharedMemberContributor
    heapFootprint += sharedMemberSubTreesContributor.getShallowHeapFootPrint();
    // The 9 bytes are a fixed allowance for this feeder's own fields on top of the measured
    // structures.
    heapFootprint += 9L;
    return heapFootprint;
  }

}
