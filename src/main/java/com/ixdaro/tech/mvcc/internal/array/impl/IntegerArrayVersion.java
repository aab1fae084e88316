package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.exceptions.DiscardedEpochException;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.IIntegerArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalVersion;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Set;
import java.util.function.Consumer;

/** A version of a {@link AIntegerArray} on a specific {@link IEpoch}. */
public class IntegerArrayVersion
    extends ATransactionalVersion<
        IntegerArrayVersion, AIntegerArray, IntegerArrayTransaction>
    implements ISquashableIntegerArrayVersion {

  /** To know the size of the array at this version. */
  protected final int size;

  /**
   * Constructs a new version upon a base array.
   *
   * @param epoch the epoch of this version
   * @param base the array to delta upon
   * @param size the size of the array at this version
   */
  public IntegerArrayVersion(IEpoch epoch, AIntegerArray base, int size) {
    // The version reads everything through the shared base until a transition is set; size bounds
    // what this version can see, so indexes at or past it read as the empty value.
    super(epoch, base);
    this.size = size;
  }

  /**
   * Maps a delta from an {@link IntegerArrayVersion} inside an old {@link AIntegerArray}, to its
   * new version.
   *
   * @param oldDelta the delta to map
   * @param keyMapping the mapping from the old indexes to the new ones
   * @return the mapped delta, or {@code null} if {@code oldDelta} is {@code null}
   */
  protected static TIntIntMap mapDelta(TIntIntMap oldDelta, TIntIntMap keyMapping) {
    if (null == oldDelta) {
      return null;
    }
    // Presized to the old delta so remapping every entry does not rehash; each old index must be
    // in keyMapping, otherwise get() returns the map's no-entry value and the entry lands on a
    // bogus key.
    final TIntIntMap newDelta = createEmptyDelta(oldDelta.size());
    oldDelta.forEachEntry(
        (index, value) -> {
          assert keyMapping.containsKey(index)
              : "keyMapping should contain index " + index;
          newDelta.put(keyMapping.get(index), value);
          return true;
        });
    return newDelta;
  }

  protected static TIntIntMap createEmptyDelta(int initialSize) {
    // Both the key and the value sentinel are 2_147_483_646, so get() on a missing index returns
    // it and readers test against that number to mean "not in this delta"; a real stored value
    // equal to it would be taken as absent.
    return new TIntIntHashMap(initialSize, 0.5f, 2_147_483_646, 2_147_483_646);
  }

  /**
   * Clones a chain of versions upon a new {@link AIntegerArray base array}.
   *
   * @param oldestVersion the oldest version of the chain to clone
   * @param newBase the base array of the new versions
   * @param indexesMapping the mapping from the old indexes to the new ones
   * @return the new oldest version
   */
  public static IntegerArrayVersion createNewVersionsByChangingBase(
      final IntegerArrayVersion oldestVersion,
      final AIntegerArray newBase,
      final TIntIntMap indexesMapping) {
    IntegerArrayVersion newOldestVersion = null;
    IntegerArrayVersion newVersion = null;
    IntegerArrayVersion prevVersion = null;
    IntegerArrayVersion prevNewVersion = null;
    for (IntegerArrayVersion version = oldestVersion;
        version != null;
        version = (null == version.getTransition() ? null : version.getTransition().getVersion())) {
      // The new size is one past the mapped position of the highest surviving index below the old
      // size; e.g. old size 5 with indexes 0 and 3 kept as 0 and 1 gives new size 2, and none kept
      // gives 0.
      final int highestMappedIndex = getHighestMappedKey(version.size(), indexesMapping);
      final int newSize =
          highestMappedIndex == -1 ? 0 : (indexesMapping.get(highestMappedIndex) + 1);
      newVersion = new IntegerArrayVersion(version.epoch, newBase, newSize);
      if (null != prevNewVersion) {
        // When sizes match the mapping is taken as identity-like and the old delta map is shared
        // rather than copied, so both chains hold the same map instance.
        final TIntIntMap newPrevVersionDelta =
            prevNewVersion.size() == prevVersion.size()
                ? prevVersion.getTransition().getDelta()
                : mapDelta(prevVersion.getTransition().getDelta(), indexesMapping);
        prevNewVersion.setTransition(new IntegerArrayTransition(newVersion, newPrevVersionDelta));
      } else {
        assert version == oldestVersion : "Expected oldest version (" + oldestVersion + "), was " + version;
        assert null == newOldestVersion : "Expected null, was " + newOldestVersion;
        newOldestVersion = newVersion;
      }
      prevVersion = version;
      prevNewVersion = newVersion;
    }
    return newOldestVersion;
  }

  /**
   * Gets the highest key bellow a limit in a {@link TIntIntMap}.
   *
   * @param limit the limit (exclusive)
   * @param mapping the mapping
   * @return the highest key, or {@code -1}
   */
  protected static int getHighestMappedKey(int limit, TIntIntMap mapping) {
    // Scans down from limit - 1, so cost is linear in the limit when few keys are mapped.
    for (int key = limit - 1; key >= 0; key--) {
      if (mapping.containsKey(key)) {
        return key;
      }
    }
    return -1;
  }

  @Override
  public int getValue(int index) {

    // The base is read twice around a transition check: if a commit installs a transition while
    // the base is being read, the base value may already be newer than this epoch, so the delta
    // chain is consulted instead.
    ActiveCollector.needsFencing(true);

    // if after the root's size, it's an empty value
    if (index >= this.size) {
      return getEmptyValue();
    }

    if (null == getTransition()) {
      // try again from base
      final int value = base.getValue(index);
      if (null == getTransition()) {
        // a transition has not been defined
        return value;
      }
    }
    // got updated, check delta
    return getVersionedValue(index);
  }

  @Override
  public void transferValues(int[] indexes, int[] values, int numIndexes) {

    ActiveCollector.needsFencing(true);

    if (null == getTransition()) {
      // Same double check as getValue: values read from the base are kept only if no transition
      // appeared meanwhile.
      base.transferValuesInLimits(indexes, values, numIndexes, this.size);
      if (null == getTransition()) {
        return;
      }
    }

    // got updated, check delta
    transferVersionedValues(indexes, values, numIndexes);
  }

  /**
   * Read the values in the mvvc part of the tree. The indexes are assumed to be sorted.
   *
   * @param indexes the indexes to read
   * @param values the array to fill in
   * @param numIndexes the length of indexes/values
   * @see #getVersionedValue
   */
  protected void transferVersionedValues(int[] indexes, int[] values, int numIndexes) {
    // Bits mark positions still unresolved; positions past this version's size are resolved to
    // empty up front and never looked up.
    final BitSet remaining = new BitSet(numIndexes);
    remaining.set(0, numIndexes);

    final int emptyValue = getEmptyValue();
    final int visibleSize = this.size;
    for (int i = 0; i < numIndexes; i++) {
      if (indexes[i] >= visibleSize) {
        remaining.set(i, false);
        values[i] = emptyValue;
      }
    }

    // point of start for next searches
    int firstBit = 0;

    // follow the versions until the base is reached
    ISquashableIntegerArrayVersion v = this;
    while (true) {
      IIntegerArrayTransition t = v.getTransition();
      if (null == t) {
        boolean endedOnLatest = true;
        // read the keys from base
        for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
          final int value = base.getValue(indexes[i]);
          if (null != (t = v.getTransition())) {
            endedOnLatest = false;
            break;
          }
          values[i] = value;
          remaining.set(i, false);
        }
        if (endedOnLatest) {
          return;
        }
      }
      final TIntIntMap delta = t.getDelta();
      // Picks the cheaper side: per-key lookups when few keys remain, otherwise iterate the delta
      // and binary search indexes, which is why indexes must be sorted ascending.
      if (remaining.cardinality() <= delta.size()) {
        // fewer keys left than entries in the delta: look each key up
        for (int i = firstBit = remaining.nextSetBit(firstBit); i >= 0; i = remaining.nextSetBit(i + 1)) {
          final int value = delta.get(indexes[i]);
          if (value != 2_147_483_646) {
            // found its value
            values[i] = value;
            remaining.set(i, false);
          }
        }
      } else {
        // Captured in a final local because the lambda cannot read the mutable firstBit.
        final int fb = firstBit;
        delta.forEachEntry((index, value) -> {
            final int i = Arrays.binarySearch(indexes, fb, numIndexes, index);
            if (0 <= i && remaining.get(i)) {
              values[i] = value;
              remaining.set(i, false);
            }
            return true;
          });
      }
      if(remaining.isEmpty()){
        return;
      }
      v = t.getVersion();
    }
  }

  /**
   * Gets a recorded value according to the {@link IEpoch} of this {@link IntegerArrayVersion}.
   *
   * @param index the index of the value to find.
   * @return the value
   */
  protected int getVersionedValue(int index) {
    // Walks newer versions until a delta holds the index; the first delta found holds the value as
    // of this epoch because each delta stores the values replaced by the next commit.
    ISquashableIntegerArrayVersion v = this;
    while (true) {
      IIntegerArrayTransition t = v.getTransition();
      if (null == t) {
        // try again from base
        final int value = base.getValue(index);
        if (null == (t = v.getTransition())) {
          // a transition has not been defined
          return value;
        }
      }
      // read the key from the delta
      final int value = t.getDelta().get(index);
      if (value != 2_147_483_646) {
        // found its value
        return value;
      }
      // not found - go 1 version up
      v = t.getVersion();
    }
  }

  /**
   * Merges two-by-two deltas contained in versions between {@code versionBefore} and {@code
   * versionAfter} (not included). The merged delta only keeps the keys below {@code
   * versionBefore.size}, without the entries whose value equals the one in {@code versionAfter}.
   * The ordering between keys isn't maintained.
   *
   * @param versionBefore the version from which to get the first delta
   * @param versionAfter the version from which to get the latest delta
   * @return a delta containing all the changes between the two versions
   */
  protected static TIntIntMap mergeDeltas(
      IntegerArrayVersion versionBefore, IntegerArrayVersion versionAfter) {
    TIntIntMap mergedDelta = null;
    final int sizeVersionBefore = versionBefore.size;
    // Older deltas are merged first and win on duplicate keys, since they hold the values closest
    // to versionBefore.
    for (IntegerArrayVersion current = versionBefore; current != versionAfter; ) {
      final IntegerArrayTransition t = current.getTransition();
      assert null != t : versionBefore + " " + versionAfter;
      mergedDelta = mergeDeltas(mergedDelta, t.getDelta(), sizeVersionBefore);
      current = t.getVersion();
    }
    // for all new keys, compare the latest version value with the one in the delta
    cleanDelta(mergedDelta, versionAfter);
    return mergedDelta;
  }

  /**
   * Merges two deltas by retrieving all values missing from {@code mergedDelta} that are contained
   * in {@code nextDelta}. Keys that are higher than the size of the first version are discarded.
   *
   * @param mergedDelta the delta we want to assign values to
   * @param nextDelta the next delta
   * @param viewSize the size at which new values won't be added to {@code mergedDelta}.
   * @return a delta containing all the changes between the two versions
   */
  protected static TIntIntMap mergeDeltas(
      TIntIntMap mergedDelta, TIntIntMap nextDelta, int viewSize) {
    if (null == nextDelta) {
      return mergedDelta;
    }
    if (null == mergedDelta) {
      // there were no delta before, assign one
      TIntIntMap result = createEmptyDelta(10);
      nextDelta.forEachEntry(
          (index, value) -> {
            if (index < viewSize) {
              // in this situation values in the nextDelta are all necessary because it is the
              // first to be read
              result.put(index, value);
            }
            return true;
          });
      return result;
    } else {
      nextDelta.forEachEntry(
          (index, value) -> {
            if (index < viewSize && !mergedDelta.containsKey(index)) {
              // puts values from the nextDelta only if they haven't been found in the previous
              // deltas
              mergedDelta.put(index, value);
            }
            return true;
          });
    }
    return mergedDelta;
  }

  /**
   * Remove all keys such as the corresponding value in {@code nextVersion} has the same value as in
   * {@code delta}.
   *
   * @param delta mapping to compare and clean if necessary
   * @param nextVersion version to get the values from
   */
  protected static void cleanDelta(TIntIntMap delta, IntegerArrayVersion nextVersion) {
    delta.forEachEntry(
        (index, value) -> {
          if (nextVersion.getValue(index) == value) {
            delta.remove(index);
          }
          return true;
        });
  }

  @Override
  protected Transition<IntegerArrayVersion> createTransition(
      IntegerArrayVersion v, IntegerArrayTransaction transaction) {
    return new IntegerArrayTransition(v, transaction.getDelta());
  }

  @Override
  public IntegerArrayTransition getTransition() {
    return (IntegerArrayTransition) super.getTransition();
  }

  /**
   * Gets the size.
   *
   * @return the size
   */
  @Override
  public int size() {
    return this.size;
  }

  @Override
  public int getEmptyValue() {
    return base.getEmptyValue();
  }

  @Override
  public String toString() {
    return "IntegerArrayVersion @"
        + this.epoch.getId()
        + " #"
        + Integer.toHexString(this.hashCode())
        + " with size "
        + this.size;
  }

  @Override
  public void squash(
      @Nullable ISquashableIntegerArrayVersion before,
      Set<ISquashableIntegerArrayVersion> forcefullyDiscardedVersions) {
    final IntegerArrayVersion versionBefore = (IntegerArrayVersion) before;
    final IntegerArrayVersion oldestToDelete;
    if (null == versionBefore) {
      // if there's no version before this one, it must be deleted from the base
      oldestToDelete = this.base.getOldestVersion();
      if(oldestToDelete == this) {
        // no need to squash, this is the oldest version
        return;
      }
      this.base.discardAllBefore(oldestToDelete, this);
      /* The oldest version should not contain a transition pointing to root version
       * as it would never be updated */
      updateAfterSquash(null, null);
    } else {
      // Versions on a different base cannot share a merged delta, so the predecessor is first
      // collapsed into its base and this version is then squashed as the oldest.
      if(before.getBase()!=this.base){
        before.squashAllAfter();
        squash(null, forcefullyDiscardedVersions);
        return;
      }
      // the version right after versionBefore is the oldest one to delete
      oldestToDelete = versionBefore.getTransition().getVersion();
      if(oldestToDelete == this) {
        // no need to squash, this is just a 2 versions combo again
        return;
      }
      // update the delta of the oldest version
      final TIntIntMap mergedDelta = mergeDeltas(versionBefore, this);
      this.base.discardBetween(versionBefore, this, mergedDelta);
      updateAfterSquash(versionBefore, new IntegerArrayTransition(this, mergedDelta));
    }
    // mark the discarded versions with tombstones once they are collected
    ActiveCollector.INSTANCE.register(new Runnable() {

        final IntegerArrayVersion lastVersion = IntegerArrayVersion.this;

        @Override
        public void run() {
          IntegerArrayVersion currentVersion = oldestToDelete;
          while (currentVersion.getEpochId() != lastVersion.getEpochId()) {
            final IntegerArrayTransition transition = currentVersion.getTransition();

            /* Set tombstone transition to make it clear that no transactions
                               should still be alive on such versions */
            currentVersion.setTransition(new TombStoneIntegerArrayTransition(currentVersion));
            // go to next version
            currentVersion = transition.getVersion();
          }
        }
      });
  }

  /**
   * This method purges the version of all values concurrent to the head version, meaning that all
   * {@code get} done on this version will return the value from the head version. This actually
   * deletes all intermediate transitions, moves the head version elements in the base array and
   * makes the current version become the new base.
   */
  @Override
  public void squashAllAfter() {
    if (null == getTransition()) {
      return;
    }
    // Every value that leaves the array, from deltas, overwritten base cells or the tail past this
    // size, goes to the discard procedure once, skipping empty values.
    final IMultiVersionIntegerArray.IDiscardProcedure discardProc = base.discardProcedure;
    final int emptyValue = getEmptyValue();
    final int versionSize = this.size;
    final TIntSet keys = new TIntHashSet();
    IIntegerArrayTransition t = getTransition();
    while (null != t) {
      t.getDelta()
          .forEachEntry(
              (index, value) -> {
                // Deltas are walked oldest to newest, so the first value seen for an index is the
                // one this version must show; later ones are dropped.
                if (index >= versionSize) {
                  // this version does not contain this element anymore
                  if (null != discardProc && value != emptyValue) {
                    discardProc.execute(value);
                  }
                } else if (keys.contains(index)) {
                  // ignore old values, as it has already been set once
                  if (null != discardProc && value != emptyValue) {
                    discardProc.execute(value);
                  }
                } else {
                  // replace old value in the base (which is old value) by new value
                  if (null != discardProc) {
                    int latestValue = base.getValue(index);
                    if (latestValue != emptyValue) {
                      discardProc.execute(latestValue);
                    }
                  }
                  base.quickSet(index, value);
                  keys.add(index);
                }
                return true;
              });
      t = t.getVersion().getTransition();
    }
    if (null != discardProc) {
      // we lose all values after size, they don't exist anymore
      ISquashableIntegerArrayVersion latestVersion = SquashUtil.getHead(this);
      for (int i = versionSize; i < latestVersion.size(); i++) {
        int latestValue = base.getValue(i);
        if (latestValue != emptyValue) {
          discardProc.execute(latestValue);
        }
      }
    }
    // The base shrinks to this version's size and the transition is cleared last, so this version
    // then reads straight from the base.
    base.setSize(versionSize);
    setTransition(null);
  }

  protected static class TombStoneIntegerArrayTransition extends IntegerArrayTransition {

    /**
     * Constructs a tombstone transition for a discarded version.
     *
     * @param nextVersion the discarded version
     */
    public TombStoneIntegerArrayTransition(IntegerArrayVersion nextVersion) {
      super(nextVersion, null);
    }

    /**
     * Any read through a discarded version fails with the epoch that was discarded rather than
     * returning stale data.
     */
    @Override
    public TIntIntMap getDelta() {
      throw new DiscardedEpochException(this.version.getEpoch());
    }

    @Override
    public IntegerArrayVersion getVersion() {
      throw new DiscardedEpochException(this.version.getEpoch());
    }
  }

  /** The class managing the transition. */
  public static class IntegerArrayTransition
      extends Transition<IntegerArrayVersion> implements IIntegerArrayTransition {

    /** The delta between the current version and the referenced version in this object. */
    protected final TIntIntMap delta;

    /**
     * Constructs a new transition with a version and a delta.
     *
     * @param nextVersion The version this transition leads to
     * @param delta The delta between the two versions
     */
    public IntegerArrayTransition(IntegerArrayVersion nextVersion, TIntIntMap delta) {
      super(nextVersion);
      this.delta = delta;
    }

    /**
     * Gets the delta.
     *
     * @return The delta
     */
    @Override
    public TIntIntMap getDelta() {
      return this.delta;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("Next: ").append(this.version);
      sb.append(", Delta: {");
      if (null != this.delta) {
        // Printing stops after ten entries to keep large deltas readable.
        final int[] count = new int[] {10};
        this.delta.forEachEntry(
            (key, value) -> {
              sb.append(key).append(":").append(value).append(", ");
              count[0]--;
              return count[0] > 0;
            });
      }
      sb.append("}");
      return sb.toString();
    }
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return base.getMemoryStatistic(this, blockIdsCollector);
  }

  protected AMemoryStatistic getTransitionMemoryStatistic() {
    long onHeapMemory = 0L;
    for (IIntegerArrayTransition transition = getTransition();
        null != transition;
        transition = transition.getVersion().getTransition()) {
      final TIntIntMap delta = transition.getDelta();
      // Rough on-heap estimate: 64 bytes per transition plus 8 per delta entry, e.g. 100 entries
      // counts as 864 bytes.
      onHeapMemory += 64 + delta.size() * 8;
    }
    return new DefaultMemoryStatistic.Builder()
        .withName("Transition")
        .withCreatorClasses(this.getClass())
        .withMemoryFootPrint(0L, onHeapMemory)
        .withAttribute("usedByVersion", true)
        .build();
  }

  @Override
  public ISquashableIntegerArrayVersion rewrite(
      IEpoch newEpoch, IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    final IntegerArrayVersion newVersion =
        new IntegerArrayVersion(
            newEpoch,
            rewriteContext.getRewrittenBase(base),
            this.size);
    final IntegerArrayTransition currentTransition = this.getTransition();
    if (null != currentTransition) {
      final IntegerArrayVersion nextVersion =
          rewriteContext.getRewrittenVersionForTransition(
              currentTransition.getVersion());
      newVersion.setTransition(
          new IntegerArrayTransition(nextVersion, currentTransition.getDelta()));
    }
    // The rewritten version becomes the start of its chain on the rewritten base.
    newVersion.markAsOldestVersion();
    return newVersion;
  }

  @Override
  public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
    baseConsumer.accept(this.base);
  }
}
