/*
 * Read-only view of a multi-version hierarchy that shows only members present at some epoch
 * between fromEpoch and toEpoch inclusive. All fields are fixed at construction. Member lookups,
 * iterations, defaults and estimates are forwarded to the base along with one shared predicate, so
 * the base can skip members whose ranges miss the window. Metadata such as levels, name and
 * properties passes through unfiltered. Positioned iteration and cloning are not supported.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.internal.util.RangeUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * View of a multi-versioned hierarchy restricted to the members existing within a range of
 * epochs.
 */
public class RangeAxisHierarchy implements IInternalAxisHierarchy {

  private static final long serialVersionUID = -1_746_245_651_074_115_325L;

  /** The hierarchy instance to interact with. */
  protected final IAxisHierarchyBase base;

  /** The first epoch in the range. */
  protected final long fromEpoch;

  /** The last epoch in the range. */
  protected final long toEpoch;

  /** The epoch predicate. */
  protected final Predicate<IMultiVersionAxisMember> epochPredicate;

  /**
   * @param underlyingBase The actual hierarchy base.
   * @param fromEpoch The first epoch at which to consult data.
   * @param toEpoch The last epoch at which to consult data.
   */
  public RangeAxisHierarchy(
      final IAxisHierarchyBase underlyingBase, final long fromEpoch, final long toEpoch) {
    this.base = underlyingBase;
    this.fromEpoch = fromEpoch;
    this.toEpoch = toEpoch;
    // Built once so that every query filters with the same window bounds.
    this.epochPredicate = new RangeEpochPredicate(fromEpoch, toEpoch);
  }

  @Override
  public int getOrdinal() {
    // Ordinal, name and properties come from the hierarchy info and do not depend on the window.
    return getHierarchyInfo().getOrdinal();
  }

  @Override
  public List<ILevelInfo> getLevels() {
    // The level list is the base's full list; levels are not removed even when no member of theirs
    // is visible.
    return this.base.getLevelInfos();
  }

  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return this.base.getHierarchyInfo();
  }

  @Override
  public String getName() {
    return getHierarchyInfo().getName();
  }

  @Override
  public Properties getProperties() {
    return getHierarchyInfo().getProperties();
  }

  @Override
  public boolean isEmpty() {
    // A hierarchy whose members all lie outside the window counts as empty here even if the base
    // holds members.
    return this.base.isEmpty(this.epochPredicate);
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final int depth) {
    return this.base.retrieveMembers(this.epochPredicate, depth);
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final Object[] objectPath) {
    return this.base.retrieveMembers(this.epochPredicate, objectPath);
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final String[] stringPath) {
    return this.base.retrieveMembers(this.epochPredicate, stringPath);
  }

  @Override
  public IAxisMember retrieveMember(final String name, final boolean caseSensitive) {
    return this.base.retrieveMember(this.epochPredicate, name, caseSensitive);
  }

  @Override
  public void applyProcedureByDfs(final Predicate<IAxisMember> procedure) {
    this.base.applyProcedureByDfs(this.epochPredicate, procedure);
  }

  @Override
  public IMemberPropertyEvaluator getMemberPropertyEvaluator(
      IDatabaseVersion databaseVersion) {
    // The evaluator depends on the database version only; the epoch window is not passed on.
    return this.base.getMemberPropertyEvaluator(databaseVersion);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final int depth) {
    return this.base.membersIterator(this.epochPredicate, depth);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final Object[] objectPath) {
    return this.base.membersIterator(this.epochPredicate, objectPath);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final String[] stringPath) {
    return this.base.membersIterator(this.epochPredicate, stringPath);
  }

  @Override
  public Iterator<? extends IAxisMember> reverseMembersIterator(final Object[] objectPath) {
    return this.base.reverseMembersIterator(this.epochPredicate, objectPath);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIteratorFrom(
      Object[] objectPath, boolean forward) {
    // This view offers no iteration starting from a given member; the message names the hierarchy
    // identifier.
    throw new UnsupportedOperationException(
        "Not supported for hierarchy " + getHierarchyInfo().getIdentifier());
  }

  @Override
  public IAxisMember getDefaultMember() {
    return this.base.getDefaultMember(this.epochPredicate);
  }

  @Override
  public IAxisMember getChild(final IAxisMember parent, final Object discriminator) {
    return this.base.getChild(this.epochPredicate, parent, discriminator);
  }

  @Override
  public IAxisMember retrieveChild(final IAxisMember parent, final String name) {
    return this.base.retrieveChild(this.epochPredicate, parent, name);
  }

  @Override
  public List<? extends IAxisMember> getChildren(final IAxisMember parent) {
    return this.base.getChildren(this.epochPredicate, parent);
  }

  @Override
  public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
    return this.base.getChildrenIterator(this.epochPredicate, parent);
  }

  @Override
  public int estimateLevelCardinality(int lvlOrdinal) {
    // Estimates are asked of the base with the window predicate, so they reflect visible members
    // only as far as the base applies it.
    return base.estimateLevelCardinality(this.epochPredicate, lvlOrdinal);
  }

  @Override
  public int estimateChildren(IAxisMember parent) {
    return base.estimateChildren(this.epochPredicate, parent);
  }

  @Override
  public boolean hasMdxLeafMember(final int lvlOrdinal) {
    // The base gives the ranges of the leaf member for that level, and those are tested directly
    // against the window instead of through the member predicate.
    IRange[] ranges = this.base.getMdxLeafMemberRange(lvlOrdinal);
    return RangeUtil.intersect(ranges, this.fromEpoch, this.toEpoch);
  }

  @Override
  public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
    // This view cannot be rebuilt from an explicit member list.
    throw new UnsupportedOperationException();
  }

  /** {@link Predicate} implementation for {@link RangeAxisHierarchy}. */
  protected static class RangeEpochPredicate implements Predicate<IMultiVersionAxisMember> {

    protected final long fromEpoch;
    protected final long toEpoch;

    /**
     * @param fromEpoch The first epoch at which to test.
     * @param toEpoch The last epoch at which to test.
     */
    public RangeEpochPredicate(final long fromEpoch, final long toEpoch) {
      super();
      this.fromEpoch = fromEpoch;
      this.toEpoch = toEpoch;
    }

    @Override
    public boolean test(final IMultiVersionAxisMember objectToTest) {
      // Example: a member with ranges [3,5] and [9,MAX] is visible for window 7..10, because the
      // latest range starts at 9, which is at most 10. For window 6..8, the latest range starts
      // too late, so the earlier range is checked with RangeUtil.intersect.
      return objectToTest.exists(this.fromEpoch, this.toEpoch);
    }
  }
}
