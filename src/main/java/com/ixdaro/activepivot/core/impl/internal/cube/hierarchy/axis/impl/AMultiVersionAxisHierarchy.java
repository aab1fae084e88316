/*
 * Exposes a transactional, multi-versioned axis hierarchy whose read operations mostly delegate to
 * the most recent version, while a lower-layer base shared by the versions holds the member data.
 * Commits go through the parent multi-version logic, wrapped in a JFR event. After each
 * transaction commit, the new head version's emptiness, default member and per-level MDX-leaf
 * flags are recomputed from the base. Deltas between two epochs come from a scan of the base's
 * leaf members. Version discarding and memory statistics are also forwarded to the base.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisHierarchy;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * B is the lower layer shared by the versions, T the transaction that writes into it, and V the
 * version that reads are forwarded to; V must also be an IAxisHierarchyVersion so those forwarded
 * calls type-check.
 */
public abstract class AMultiVersionAxisHierarchy<
        B extends IAxisHierarchyBase,
        T extends IAxisHierarchyTransaction,
        V extends AAxisHierarchyVersion<V, B, T> & IAxisHierarchyVersion>
    extends ATransactionalMultiVersion<B, T, V> implements IMultiVersionAxisHierarchy {

  /**
   * Starts the version chain at Epoch.INITIAL_EPOCH.
   */
  protected AMultiVersionAxisHierarchy(final B base) {
    this(base, Epoch.INITIAL_EPOCH);
  }

  /**
   * Constructs a new {@link AMultiVersionAxisHierarchy} based on a lower layer {@link
   * IAxisHierarchyBase} and a given {@link IEpoch}.
   *
   * @param base the {@link IAxisHierarchyBase} of this {@link AAxisHierarchyVersion}
   * @param initialEpoch the {@link IEpoch} associated to this {@link AAxisHierarchyVersion}
   */
  protected AMultiVersionAxisHierarchy(final B base, final IEpoch initialEpoch) {
    super(base, initialEpoch);
  }

  /**
   * Constructs a new {@link AMultiVersionAxisHierarchy} based on a lower layer, an initial version
   * and an initial transaction.
   *
   * @param base the lower layer of this hierarchy
   */
  protected AMultiVersionAxisHierarchy(final B base, V initialEpoch, T initialTransaction) {
    // Lets the caller supply the starting version and an already open transaction, both passed
    // unchanged to the parent.
    super(base, initialEpoch, initialTransaction);
  }

  @Override
  public final boolean hasMdxLeafMember(final int lvlOrdinal) {
    // Reads the flag computed for the head version in afterTransactionCommit.
    return getMostRecentVersion().hasMdxLeafMember(lvlOrdinal);
  }

  @Override
  public V commit(IEpoch epoch) {
    // The event is started before super.commit, so its duration covers the whole commit; it
    // records the dimension and hierarchy names plus the epoch id.
    final HierarchyCommitEvent event = new HierarchyCommitEvent(base.getHierarchyInfo().getIdentifier(), epoch.getId());
    event.begin();
    try {
      return super.commit(epoch);
    } finally {
      // Ending the event in finally still emits it, subject to JFR settings, when the parent
      // commit throws.
      event.commit();
    }
  }

  @Override
  protected void afterTransactionCommit(V newHead) {
    // Emptiness and the default member are evaluated on the shared base through the new head's
    // epoch predicate, so the cached values match that version's view.
    newHead.setEmpty(newHead.getBase().isEmpty(newHead.epochPredicate));
    newHead.setDefaultMember(newHead.getBase().getDefaultMember(newHead.epochPredicate));
    // The flag array must be at least as long as the counts array: a level whose count is 3 gets
    // true, and a level whose count is 0 gets false.
    final int[] leaves = newHead.getBase().getMdxLeafMemberCount();
    for (int i = 0; i < leaves.length; i++) {
      newHead.hasMdxLeafMember[i] = leaves[i] > 0;
    }
    // The head's cached fields are filled in before the parent's own post-commit step runs.
    super.afterTransactionCommit(newHead);
  }

  /** {@inheritDoc} */
  @Override
  public final List<ILevelInfo> getLevels() {
    return getMostRecentVersion().getLevels();
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isEmpty() {
    return getMostRecentVersion().isEmpty();
  }

  @Override
  public final List<? extends IAxisMember> retrieveMembers(final int depth) {
    return getMostRecentVersion().retrieveMembers(depth);
  }

  @Override
  public final List<? extends IAxisMember> retrieveMembers(final String[] stringPath) {
    return getMostRecentVersion().retrieveMembers(stringPath);
  }

  @Override
  public final List<? extends IAxisMember> retrieveMembers(final Object[] objectPath) {
    return getMostRecentVersion().retrieveMembers(objectPath);
  }

  @Override
  public final IAxisMember retrieveMember(final String name, final boolean caseSensitive) {
    return getMostRecentVersion().retrieveMember(name, caseSensitive);
  }

  @Override
  public final void applyProcedureByDfs(Predicate<IAxisMember> procedure) {
    getMostRecentVersion().applyProcedureByDfs(procedure);
  }

  @Override
  public final IMemberPropertyEvaluator getMemberPropertyEvaluator(
      final IDatabaseVersion databaseVersion) {
    return getMostRecentVersion().getMemberPropertyEvaluator(databaseVersion);
  }

  @Override
  public final Iterator<? extends IAxisMember> membersIterator(final int depth) {
    return getMostRecentVersion().membersIterator(depth);
  }

  @Override
  public final Iterator<? extends IAxisMember> membersIterator(final String[] stringPath) {
    return getMostRecentVersion().membersIterator(stringPath);
  }

  @Override
  public final Iterator<? extends IAxisMember> membersIterator(final Object[] objectPath) {
    return getMostRecentVersion().membersIterator(objectPath);
  }

  @Override
  public final Iterator<? extends IAxisMember> reverseMembersIterator(final Object[] objectPath) {
    return getMostRecentVersion().reverseMembersIterator(objectPath);
  }

  @Override
  public final Iterator<? extends IAxisMember> membersIteratorFrom(
          final Object[] objectPath, final boolean forward) {
    return getMostRecentVersion().membersIteratorFrom(objectPath, forward);
  }

  /** {@inheritDoc} */
  @Override
  public final IAxisMember getDefaultMember() {
    return getMostRecentVersion().getDefaultMember();
  }

  /** {@inheritDoc} */
  @Override
  public IHierarchyInfo getHierarchyInfo() {
    // Unlike the other getters, this reads the base directly rather than the head version.
    return this.base.getHierarchyInfo();
  }

  @Override
  public final int getOrdinal() {
    return getMostRecentVersion().getOrdinal();
  }

  @Override
  public final String getName() {
    return getMostRecentVersion().getName();
  }

  /** {@inheritDoc} */
  @Override
  public final Properties getProperties() {
    return getMostRecentVersion().getProperties();
  }

  @Override
  public final IAxisMember getChild(IAxisMember parent, Object discriminator) {
    return getMostRecentVersion().getChild(parent, discriminator);
  }

  @Override
  public final IAxisMember retrieveChild(IAxisMember parent, String name) {
    return getMostRecentVersion().retrieveChild(parent, name);
  }

  @Override
  public final List<? extends IAxisMember> getChildren(IAxisMember parent) {
    return getMostRecentVersion().getChildren(parent);
  }

  @Override
  public final Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
    return getMostRecentVersion().getChildrenIterator(parent);
  }

  @Override
  public final int estimateLevelCardinality(int levelOrdinal) {
    return getMostRecentVersion().estimateLevelCardinality(levelOrdinal);
  }

  @Override
  public final int estimateChildren(IAxisMember parent) {
    return getMostRecentVersion().estimateChildren(parent);
  }

  @Override
  public MembersDelta computeDeltaBetweenVersion(long from, long to) {
    List<IAxisMember> addedMembers = new ArrayList<>();
    List<IAxisMember> removedMembers = new ArrayList<>();
    // Every leaf member of the base is visited, because the filter accepts all of them. Its
    // existence at both epochs decides the list: existing at to but not from means added, existing
    // at from but not to means removed, and existing in both or neither means skipped. Only leaves
    // are compared, and getUnderlying() is what gets collected.
    base.leafMembersIterator(member -> true).forEachRemaining(axisMember -> {
      boolean existsInFrom = axisMember.exists(from);
      boolean existsInTo = axisMember.exists(to);

      if (existsInTo && !existsInFrom) {
        addedMembers.add(axisMember.getUnderlying());
      } else if (!existsInTo && existsInFrom) {
        removedMembers.add(axisMember.getUnderlying());
      }
    });
    return new MembersDelta(addedMembers, removedMembers);
  }

  @Override
  public final void discard(final Range deallocatedVersions) {
    // Only the base receives the released version range; no state held by this object changes.
    this.base.discard(deallocatedVersions);
  }

  @Override
  public final AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The collector argument is not used; statistics come from the base, evaluated against the
    // head version.
    return this.base.getMemoryStatistic(this.getMostRecentVersion());
  }

  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName());
    b.append(", info=").append(getHierarchyInfo());
    b.append(')');
    return b.toString();
  }

  /**
   * JFR event emitted around each commit; stack traces are not captured.
   */
  @StackTrace(false)
  @Category(value = {"Atoti", "Server", "Cube"})
  @Label("HierarchyCommit")
  @Name("atoti.server.cube.HierarchyCommitEvent")
  private static final class HierarchyCommitEvent extends Event {
    @Label("Dimension name")
    private final String dimensionName;
    @Label("Hierarchy name")
    private final String hierarchyName;
    @Label("Epoch")
    private final long epoch;

    public HierarchyCommitEvent(final HierarchyIdentifier hierarchy, final long epoch) {
      this.dimensionName = hierarchy.getDimensionName();
      this.hierarchyName = hierarchy.getHierarchyName();
      this.epoch = epoch;
    }
  }
}
