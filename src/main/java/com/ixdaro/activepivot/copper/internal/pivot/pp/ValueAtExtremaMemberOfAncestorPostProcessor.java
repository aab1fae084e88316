package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.function.Predicate;

import lombok.NonNull;

/**
 * Generic post-processor going to the first or the last member of a hierarchy under the member of
 * an ancestor level to retrieve its value.
 *
 * <p>The ancestor level is set as a post-processor property.
 */
public final class ValueAtExtremaMemberOfAncestorPostProcessor extends AValueAtExtremaMemberPostProcessor {

  /** Post-processor type as seen when bound to measures. */
  public static final String PLUGIN_KEY = "ValueAtFirstLastMemberOfAncestor";

  /** Identifier for the ancestor level initialization property. */
  public static final String ANCESTOR_LEVEL_PROPERTY = "AncestorLevel";

  /** Ordinal of the ancestor level, plus one. */
  private int ancestorLevelIndex;

  /** Cached information of the ancestor level. */
  private ILevelInfo ancestorLevelInfo;

  /**
   * Constructs a post-processor of type {@link #PLUGIN_KEY}.
   *
   * @param name name of the post-processor
   * @param creationContext creation context of the post-processor
   */
  public ValueAtExtremaMemberOfAncestorPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    final ILevelInfo ancestorLevel = initializeAncestorLevel(properties);
    // The index is stored as ordinal plus one; the ancestor level at ordinal 1 gives index 2, and
    // readers subtract one again.
    this.ancestorLevelIndex = ancestorLevel.getOrdinal() + 1;
    this.ancestorLevelInfo = ancestorLevel;
    // The ancestor level is resolved before the parent init so it is available to anything the
    // parent sets up.
    super.init(properties);
  }

  /**
   * Resolves the ancestor level associated with this post-processor.
   *
   * @return {@link ILevelInfo information} of the ancestor level.
   * @throws PostProcessorInitializationException if the {@link #ANCESTOR_LEVEL_PROPERTY} property
   *     is not defined
   */
  private ILevelInfo initializeAncestorLevel(final Properties properties) throws PostProcessorInitializationException {
    final String ancestorLevel = properties.getProperty(ANCESTOR_LEVEL_PROPERTY);
    if (null == ancestorLevel) {
      throw new PostProcessorInitializationException(
          "Property "
              + ANCESTOR_LEVEL_PROPERTY
              + " is not defined in the post-processor: "
              + this.getName()
              + ", but is required for a measure of type: "
              + this.getClass().getSimpleName()
              + ".");
    }
    return getLevel(ancestorLevel);
  }

  /**
   * Removes from the partitioning levels the levels of the shifting hierarchy whose ordinal is
   * lower than the one of the ancestor level.
   *
   * @param location the location to compute
   * @param partitioningLevels set of partitioning levels to be filled by this post-processor
   */
  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    // Range levels are added before the removal below, so shifting-hierarchy levels above the
    // ancestor are stripped even when they came from the range.
    if (isPartitionedOnRangeLevels) {
      LocationUtil.addRangeLevels(location, getActivePivot().getHierarchies(), partitioningLevels);
    }

    /* Remove the partitioning levels in the shifting hierarchy with an ordinal lower than the ancestor's. */
    final Predicate<ILevelInfo> levelIsInShiftingHierarchy =
        (level) -> (level.getHierarchyInfo().getOrdinal() - 1) == shiftingHierarchyIndex;
    // Levels with an ordinal below the ancestor's are removed; the ancestor level itself stays as
    // a partitioning level.
    final int ancestorLevelOrdinal = ancestorLevelIndex - 1;
    final Predicate<ILevelInfo> levelIsBelowAncestorLevel =
        (level) -> level.getOrdinal() < ancestorLevelOrdinal;
    partitioningLevels.removeIf(levelIsInShiftingHierarchy.and(levelIsBelowAncestorLevel));
  }

  /**
   * Returns the location to prefetch for the given {@code evaluationLocation}: a range under the
   * ancestor member if the location is a range at the ancestor level, the first (resp. last)
   * member under the ancestor member otherwise.
   *
   * @param evaluationLocation the location of the evaluated member
   * @return the shifted location or {@code null} if the location is above the ancestor level
   */
  @Override
  protected ILocation shiftLocation(final ILocation evaluationLocation) {
    // Above the ancestor level there is no single ancestor member, so null is returned and nothing
    // is prefetched.
    if (LocationUtil.isAboveLevel(evaluationLocation, this.ancestorLevelInfo)) {
      return null;
    }
    // isRangeAtLevel receives the index form (ordinal plus one) and subtracts one itself.
    return isRangeAtLevel(evaluationLocation, shiftingHierarchyIndex, this.ancestorLevelIndex)
        ? generateRangeToPrefetch(evaluationLocation)
        : findPointToPrefetch(evaluationLocation);
  }

  /**
   * Generates the range location to prefetch: the given location with the shifting hierarchy
   * coordinates replaced by the path down to the ancestor level, the levels below being left empty.
   *
   * @param location the location retrieved from an IMDX query
   * @return the range location to prefetch
   */
  private ILocation generateRangeToPrefetch(final ILocation location) {
    final Object[] pathToShiftingLevel = this.computePathToShiftingLevel(location);
    return LocationUtil.createModifiedLocation(location, shiftingHierarchyIndex, pathToShiftingLevel);
  }

  /**
   * Compute the target location to prefetch when the shifting hierarchy is not a range at
   * {@code ancestorLevel}.
   *
   * @param location the location retrieved from an IMDX query
   * @return the location pointing to the target ({@code First} or {@code Last}) in {@code
   *     hierarchy}
   */
  private ILocation findPointToPrefetch(final ILocation location) {
    final Object[] pathToShiftingLevel = this.computePathToShiftingLevel(location);

    // The plus one converts the stored index back to the position in the pivot hierarchy list.
    final IHierarchy shiftingHierarchy = getActivePivot().getHierarchies().get(shiftingHierarchyIndex + 1);
    final Iterator<IAxisMember> iterator = (first)
          ? (Iterator<IAxisMember>) shiftingHierarchy.membersIterator(pathToShiftingLevel)
          : (Iterator<IAxisMember>) shiftingHierarchy.reverseMembersIterator(pathToShiftingLevel);

    // The iterator is taken for its first element only: the first or, when reversed, the last
    // member under the ancestor path.
    if (iterator.hasNext()) {
      final IAxisMember member = iterator.next();
      return LocationUtil.createModifiedLocation(location, shiftingHierarchyIndex, member.getObjectPath());
    }

    // An ancestor member without any child member has no extremum to point at, which is treated as
    // an illegal state.
    throw new IllegalStateException(
          "Cannot find members under "
              + Arrays.toString(pathToShiftingLevel)
              + " in the hierarchy "
              + shiftingHierarchy.getName());
  }

  /**
   * Computes the path to the shifting level, filled with the coordinates of the shifting hierarchy
   * in the location from the root down to the ancestor level, the deeper levels being left null.
   *
   * @param location the location to read the coordinates from
   * @return the path to the shifting level
   */
  @NonNull
  private Object[] computePathToShiftingLevel(final ILocation location) {
    // The path has shiftingLevelIndex slots, but only the first ancestorLevelIndex are filled;
    // deeper slots stay null as wildcards.
    final Object[] pathToShiftingLevel = new Object[shiftingLevelIndex];
    for(int levelIndex = 0; levelIndex < this.ancestorLevelIndex; ++levelIndex) {
      pathToShiftingLevel[levelIndex] = location.getCoordinate(shiftingHierarchyIndex, levelIndex);
    }
    return pathToShiftingLevel;
  }

  /**
   * Indicates if the coordinate of the {@code location} at the {@code levelIndex - 1} of {@code
   * hierarchyIndex} is a {@link LocationUtil#isRangeMember(Object) RANGE} member.
   *
   * @param location the {@link ILocation} to check.
   * @param hierarchyIndex the index of the hierarchy to check.
   * @param levelIndex the index of the level to check, plus one.
   */
  private static boolean isRangeAtLevel(
      final ILocation location, final int hierarchyIndex, final int levelIndex) {
    return LocationUtil.isRangeMember(location.getCoordinate(hierarchyIndex, levelIndex - 1));
  }
}
