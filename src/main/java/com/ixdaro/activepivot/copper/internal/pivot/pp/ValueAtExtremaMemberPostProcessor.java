package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Generic post-processor going to the first or the last member of a hierarchy to retrieve its
 * value.
 *
 * <p>The hierarchy in which the member has to be retrieved is the one of the shifting level.
 */
public final class ValueAtExtremaMemberPostProcessor extends AValueAtExtremaMemberPostProcessor {

  /** Post-processor type as seen when bound to measures. */
  public static final String PLUGIN_KEY = "ValueAtFirstLastMember";

  /** Object path of the first (resp. last) member used to compute its value. */
  private Object[] objectPathToMember;

  /**
   * Constructor.
   *
   * @param name name of the post-processor
   * @param creationContext creation context of the post-processor
   */
  public ValueAtExtremaMemberPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // The shifting level is resolved before the parent init, but the object path is built after
    // it, once the parent fields are set.
    final ILevelInfo shiftingLevel = initializeShiftingLevel(properties);
    super.init(properties);
    this.objectPathToMember = initializeObjectPath(shiftingLevel);
  }

  /**
   * Builds the object path of the first (resp. last) member visited by an iterator on the shifting
   * hierarchy.
   *
   * <p>If the first member reached by the iterator is the unknown member of the level, it is
   * skipped to go to the next one.
   *
   * @return the object path of the first member on an iterator or an empty object path (full of
   *     null) if the hierarchy does not contain value
   */
  private Object[] initializeObjectPath(final ILevelInfo shiftingLevel) {
    final IAxisHierarchy hierarchy = (IAxisHierarchy) HierarchiesUtil.getHierarchy(
        this.getActivePivot(),
        shiftingLevel
            .getIdentifier()
            .getHierarchy());
    // The first case iterates by level ordinal, the last case by an all-null path one slot longer
    // than the ordinal, covering the whole level.
    final Iterator<? extends IAxisMember> membersIterator = (first)
        ? hierarchy.membersIterator(shiftingLevel.getOrdinal())
        : hierarchy.reverseMembersIterator(new Object[shiftingLevel.getOrdinal() + 1]);
    if(!membersIterator.hasNext()) {
      // An empty hierarchy gives an all-null path of ordinal plus one entries, matching the length
      // of a real member path.
      return new Object[shiftingLevel.getOrdinal() + 1];
    }
    final IAxisMember member = membersIterator.next();
    // Only one unknown member is skipped; if it is the sole member, an all-null path is returned.
    if(member.getDiscriminator().equals(shiftingLevel.getUnknownMemberDiscriminator())) {
      return membersIterator.hasNext()
          ? membersIterator.next().getObjectPath()
          : new Object[shiftingLevel.getOrdinal() + 1];
    }
    return member.getObjectPath();
  }

  /**
   * {@inheritDoc}
   *
   * <p>Changes the member located in the {@code shiftingHierarchy} for the {@code first} (resp.
   * {@code last}) one.
   */
  @Override
  protected ILocation shiftLocation(final ILocation evaluationLocation) {
    // The same precomputed path is used for every location, so the shifted location never depends
    // on the evaluated member.
    return LocationUtil.createModifiedLocation(evaluationLocation, shiftingHierarchyIndex, this.objectPathToMember);
  }

  @Override
  public void setPartitioningLevels(final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    if (isPartitionedOnRangeLevels) {
      LocationUtil.addRangeLevels(location, getActivePivot().getHierarchies(), partitioningLevels);
    }
  }
}
