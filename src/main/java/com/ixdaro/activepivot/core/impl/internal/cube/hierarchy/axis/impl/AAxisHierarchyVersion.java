/*
 * Serves reads of one axis hierarchy as it stood at a single epoch. Each read is passed to the
 * shared base together with a predicate built from the epoch id, so only nodes valid at that epoch
 * are returned. Name, ordinal, properties and levels come from the base's hierarchy info. Most
 * reads query the base first and check the discarded flag afterwards, so a result read while the
 * version was being discarded is not returned. markAsDiscarded sets that flag. The version itself
 * holds the per-level MDX leaf flags and the default member, both set through the accessors.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchyVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.mvcc.internal.IDiscardableVersion;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

/**
 * Base version of an axis hierarchy.
 *
 * @param <V> the type of these versions (recursive generic)
 * @param <B> the type of the attached base
 * @param <T> the type of the attached transaction
 */
public abstract class AAxisHierarchyVersion<
        V extends ABasedVersion<V, B, T> & IAxisHierarchyVersion,
        B extends IAxisHierarchyBase,
        T extends IAxisHierarchyTransaction>
    extends ABasedVersion<V, B, T>
    implements IAxisHierarchyVersion,
        IInternalHierarchyVersion,
        IDiscardableVersion,
        IInternalAxisHierarchy {

  private static final long serialVersionUID = 50_800L;

  /** Whether this version is empty. */
  @Getter @Setter protected boolean isEmpty = true;

  /** For each level, whether it contains an MDX leaf member. */
  @Getter
  protected final boolean[] hasMdxLeafMember;

  /** Predicate used when reading at the transaction epoch. */
  protected final Predicate<IMultiVersionAxisMember> epochPredicate;

  /** Default member of this version. */
  @Getter @Setter protected IAxisMember defaultMember;

  /** Whether this version has been discarded. */
  protected volatile boolean isDiscarded = false;

  /**
   * Constructor.
   *
   * @param base Base of the version
   * @param epoch Epoch of the version
   */
  protected AAxisHierarchyVersion(final B base, final IEpoch epoch) {
    // The superclass constructor stores the base, and getBase on the next line returns it, so the
    // level count can only be read after this call.
    super(epoch, base);
    // One slot per level, indexed by level ordinal; for three levels the array is {false, false,
    // false} until a caller sets entries.
    final int nbLevels = this.getBase().getLevelInfos().size();
    this.hasMdxLeafMember = new boolean[nbLevels];
    // Built once here and reused by every read. Because it is called from the constructor, an
    // override runs before the subclass's own fields are initialised, so it can rely only on its
    // epoch argument.
    this.epochPredicate = createEpochPredicate(epoch);
  }

  /**
   * @param epoch epoch where this hierarchy will be read
   * @return predicate to filter nodes valid at the epoch
   * @see AAxisHierarchyBase.EpochPredicate
   */
  protected AAxisHierarchyBase.EpochPredicate createEpochPredicate(final IEpoch epoch) {
    // The predicate keeps only the epoch id, so two versions at the same epoch filter nodes the
    // same way.
    return new AAxisHierarchyBase.EpochPredicate(epoch.getId());
  }

  @Override
  public boolean hasMdxLeafMember(final int lvlOrdinal) {
    // There is no bounds check: an ordinal outside 0 to levels minus one throws
    // ArrayIndexOutOfBoundsException.
    return this.hasMdxLeafMember[lvlOrdinal];
  }

  @Override
  public B getBase() {
    return this.base;
  }

  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return ((IAxisHierarchyBase) this.base).getHierarchyInfo();
  }

  @Override
  public int getOrdinal() {
    return this.getHierarchyInfo().getOrdinal();
  }

  @Override
  public String getName() {
    return this.getHierarchyInfo().getName();
  }

  @Override
  public Properties getProperties() {
    return this.getHierarchyInfo().getProperties();
  }

  @Override
  public List<ILevelInfo> getLevels() {
    return ((IAxisHierarchyBase) this.base).getLevelInfos();
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final int depth) {
    // The base is queried first and the discarded flag checked afterwards, so a discard that
    // happens during the lookup still makes the call throw instead of returning the list.
    final List<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).retrieveMembers(this.epochPredicate, depth);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final Object[] objectPath) {
    final List<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).retrieveMembers(this.epochPredicate, objectPath);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(final String[] stringPath) {
    final List<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).retrieveMembers(this.epochPredicate, stringPath);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember retrieveMember(final String name, final boolean caseSensitive) {
    final IAxisMember result =
        ((IAxisHierarchyBase) this.base).retrieveMember(this.epochPredicate, name, caseSensitive);
    this.assertNotDiscarded();
    return result;
  }

  /**
   * Unlike the other reads, the traversal is not followed by a discard check, so it completes even
   * if the version is discarded meanwhile.
   */
  @Override
  public void applyProcedureByDfs(final Predicate<IAxisMember> memberPredicate) {
    ((IAxisHierarchyBase) this.base).applyProcedureByDfs(this.epochPredicate, memberPredicate);
  }

  @Override
  public IMemberPropertyEvaluator getMemberPropertyEvaluator(final IDatabaseVersion dbVersion) {
    // The epoch predicate is not used here; the evaluator depends only on the base and the given
    // database version.
    return ((IAxisHierarchyBase) this.base).getMemberPropertyEvaluator(dbVersion);
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final int depth) {
    // The discard check runs only when the iterator is created; advancing it later does not check
    // the flag again.
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).membersIterator(this.epochPredicate, depth);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final String[] path) {
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).membersIterator(this.epochPredicate, path);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(final Object[] key) {
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).membersIterator(this.epochPredicate, key);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> reverseMembersIterator(final Object[] from) {
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).reverseMembersIterator(this.epochPredicate, from);
    this.assertNotDiscarded();
    return result;
  }

  /**
   * The forward flag chooses the direction in which iteration proceeds from the member at the
   * given key.
   */
  @Override
  public Iterator<? extends IAxisMember> membersIteratorFrom(
      final Object[] key, final boolean forward) {
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base)
            .membersIteratorFrom(this.epochPredicate, key, forward);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember getChild(final IAxisMember parent, final Object discriminator) {
    final IAxisMember result =
        ((IAxisHierarchyBase) this.base).getChild(this.epochPredicate, parent, discriminator);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember retrieveChild(final IAxisMember parent, final String discriminator) {
    final IAxisMember result =
        ((IAxisHierarchyBase) this.base).retrieveChild(this.epochPredicate, parent, discriminator);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> getChildren(final IAxisMember parent) {
    final List<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).getChildren(this.epochPredicate, parent);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> getChildrenIterator(final IAxisMember parent) {
    final Iterator<? extends IAxisMember> result =
        ((IAxisHierarchyBase) this.base).getChildrenIterator(this.epochPredicate, parent);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public int estimateLevelCardinality(final int levelOrdinal) {
    // The estimate is computed under the epoch predicate, so members not valid at this epoch are
    // excluded from it.
    final int result =
        ((IAxisHierarchyBase) this.base).estimateLevelCardinality(this.epochPredicate, levelOrdinal);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public int estimateChildren(final IAxisMember parent) {
    final int result =
        ((IAxisHierarchyBase) this.base).estimateChildren(this.epochPredicate, parent);
    this.assertNotDiscarded();
    return result;
  }

  @Override
  public void markAsDiscarded() {
    // The flag is volatile so that reader threads see the discard on their next check. Nothing in
    // this class clears it, so once set, every checked read on this version throws.
    this.isDiscarded = true;
  }

  /**
   * Throws a {@link DiscardedEpochException} if the version has been marked as discarded.
   *
   * @throws DiscardedEpochException if this version has been marked as discarded.
   */
  protected void assertNotDiscarded() {
    if (this.isDiscarded) {
      // The exception carries this version's epoch, so the caller can tell which epoch was
      // discarded.
      throw new DiscardedEpochException(this.getEpoch());
    }
  }

  // Methods that throw UnsupportedOperationException

  /**
   * @param members not used.
   * @return This method never returns anything since an {@link UnsupportedOperationException} is
   *     thrown instead.
   */
  @Override
  public IAxisHierarchy cloneWithMembers(final List<? extends IMember> members) {
    // The hierarchy name is the exception message, which identifies the hierarchy that rejected
    // the clone.
    throw new UnsupportedOperationException(this.getHierarchyInfo().getName());
  }

  /**
   * @see com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored#getMemoryStatistic(IMemoryCollector)
   */
  @Override
  public AMemoryStatistic getMemoryStatistic(
      final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The base builds the statistic for this version; the collector argument is not passed to it.
    return this.getBase().getMemoryStatistic(this);
  }

  /**
   * @return a string representation of the version.
   */
  @Override
  public String toString() {
    // The id combines the dimension and hierarchy names; the epoch is printed in human-readable
    // form rather than as its raw id.
    return ToStringBuilder.describe(this)
        .append(
            "id",
            HierarchyIdentifier.toDescription(
                getHierarchyInfo().getDimensionInfo().getName(), getHierarchyInfo().getName()))
        .append("ordinal", getHierarchyInfo().getOrdinal())
        .append("epoch", this.getEpoch().toHumanString())
        .toString();
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // Each version reports its single shared base, so a consumer that collects bases from many
    // versions of the same hierarchy receives the same object each time.
    baseConsumer.accept(this.base);
  }
}
