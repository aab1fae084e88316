package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.ixdaro.tech.core.api.collections.IRange;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.core.internal.util.RangeUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiConsumer;
import java.util.function.LongUnaryOperator;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * Represents a member of a single-valued dimension in ActivePivot. The member hierarchically
 * represents one value of one of the levels of that dimension.
 *
 * <p>The member represents a set of absolute {@link Range ranges} of epochs during which it exists
 * in the axis.
 */
public class MultiVersionAxisMember implements IMultiVersionAxisMember {

  /**
   * Field offset used by the compare-and-swap loops in addChild and removeChild, so that
   * concurrent child insertions and removals never lose an increment or decrement of the volatile
   * count.
   */
  static final long CHILDREN_COUNT_OFFSET =
      UnsafeUtil.getFieldOffset(MultiVersionAxisMember.class, "childrenCount");
  /**
   * Field offset used by compareAndSwapRanges. Every writer builds a new array and swaps it in
   * only if nobody replaced the array it read, so readers can use whatever array they read without
   * locking.
   */
  static final long RANGES_OFFSET =
      UnsafeUtil.getFieldOffset(MultiVersionAxisMember.class, "ranges");

  /** Range marking a member as obsolete. */
  protected static final Range OBSOLETE_RANGE = new Range(-1L, -1L);

  /** The member pointed at by this instance in the axis. */
  protected final IAxisMember underlying;

  /** The member that is the parent of this one. */
  protected final MultiVersionAxisMember parent;

  /**
   * Ranges of epochs during which this multi-version member exists. The array obtained from
   * {@link #ranges} should not be modified. If needed, it should be then set to a new value through
   * {@link #compareAndSwapRanges(MultiVersionAxisMember, IRange[], IRange[])}.
   */
  @Getter protected volatile Range[] ranges;

  /** The list of children for this member. */
  protected final NavigableMap<Object, MultiVersionAxisMember> children;

  /** The number of contributors to this member. */
  @Getter protected long contributorsCount = 0L;

  /** The current number of children. */
  protected volatile int childrenCount = 0;

  /** The latest recorded number of children. */
  protected int latestChildrenCount = 0;

  /**
   * @param discriminator The object discriminator of the member, that is, any {@link Comparable
   *     object}.
   * @param name The textual representation of the member discriminator.
   * @param epoch The epoch at which this multi-version member was created.
   * @param information The information about the level this member is based on.
   * @param parent Parent member.
   * @param comparator The comparator for sorting children in trees.
   * @param deepestLevelOrdinal The ordinal of the deepest level on which to create children nodes.
   */
  public MultiVersionAxisMember(
      Object discriminator,
      String name,
      long epoch,
      ILevelInfo information,
      MultiVersionAxisMember parent,
      IComparator<Object> comparator,
      int deepestLevelOrdinal) {
    // The root has no parent, so a member built directly under a null parent gets a null parent in
    // its underlying axis member as well.
    IAxisMember parentId = null == parent ? null : parent.getUnderlying();
    this.underlying = new AxisMember(discriminator, name, information, parentId);
    this.parent = parent;
    // If the member is not a leaf
    if (underlying.getLevelInfo().getOrdinal() < deepestLevelOrdinal) {
      // Create the collection of children
      this.children = new ConcurrentSkipListMap<>(comparator);
    } else {
      // Members at the deepest level never get children. The shared empty map rejects put calls,
      // so addChild must not be called on such a member.
      this.children = Collections.emptyNavigableMap();
    }

    // A new member exists from its creation epoch onward, with an open upper bound of
    // Long.MAX_VALUE until setEndEpoch closes it.
    this.ranges = new Range[] {createNewRange(epoch, Long.MAX_VALUE)};
  }

  /**
   * Creates array of obsolete epoch ranges.
   *
   * @return Ranges of obsolete epochs.
   */
  protected Range[] createObsoleteRanges() {
    return new Range[] {OBSOLETE_RANGE};
  }

  @Override
  public IAxisMember getUnderlying() {
    return this.underlying;
  }

  @Override
  public IMultiVersionAxisMember getParent() {
    return this.parent;
  }

  @Override
  public boolean exists(long epoch) {
    // Ranges are sorted by epoch and only the last one can be open. Checking it first answers the
    // common case without a search over the whole array.
    final IRange[] array = ranges;
    final Range latest = (Range) array[array.length - 1];
    // If the epoch is after the end of the last range, it is after every range.
    if (latest.to < epoch) {
      return false;
    } else if (latest.contain(epoch)) {
      return true;
    } else if (array.length == 1) {
      return false;
    } else {
      return RangeUtil.contains(array, epoch);
    }
  }

  @Override
  public boolean exists(long fromEpoch, long toEpoch) {
    final IRange[] array = ranges;
    final Range latest = (Range) array[array.length - 1];
    // For example, ranges [3,5] and [8,MAX] with a query of [6,7] pass this test but fail the next
    // one, so the earlier ranges must still be searched.
    if (fromEpoch <= latest.to) {
      if (latest.from <= toEpoch) {
        return true;
      } else if (array.length == 1) {
        return false;
      } else {
        return RangeUtil.intersect(array, fromEpoch, toEpoch);
      }
    } else {
      return false;
    }
  }

  /** State of the member at the epoch. */
  protected enum MemberState {
    /** The member already exists at this epoch. */
    ALREADY_EXISTS,
    /** The member has just been created. */
    CREATED,
    /** The member has just been discarded and is about to be removed from the tree. */
    IS_OBSOLETE
  }

  /**
   * Makes this member exist at the given epoch (if it does not exist already).
   *
   * @param epoch Epoch at which to add a range of existence for this member.
   * @return The state of the member at the epoch.
   */
  protected MemberState tryEnsureExist(long epoch) {
    final Range range = getLatestRange();
    // A new range is needed only when the latest range was closed before this epoch. An open range
    // already covers every later epoch.
    if (range.to < epoch) {
      Range[] array;
      Range[] newArray;
      do {
        array = ranges;
        // An obsolete member has been discarded and stays dead. It must not be revived by
        // appending a range to the marker array.
        if (-1L == array[0].from) {
          return MemberState.IS_OBSOLETE;
        }
        // The current array is never modified in place, because readers may hold it. The loop
        // rebuilds from a fresh read each time the CAS fails.
        newArray = Arrays.copyOf(array, array.length + 1);
        newArray[array.length] = createNewRange(epoch, Long.MAX_VALUE);
      } while (!compareAndSwapRanges(this, array, newArray));
      return MemberState.CREATED;
    } else {
      return MemberState.ALREADY_EXISTS;
    }
  }

  /**
   * Marks this member as non-existing as of the given epoch onward.
   *
   * @param epoch The first epoch where the member is considered as non-existing.
   * @return True if the member has a single range, starting exactly at the given epoch, so that it
   *     no longer exists at any epoch.
   */
  protected boolean setEndEpoch(long epoch) {
    Range[] array;
    Range[] newArray;
    do {
      array = ranges;
      final int latestIndex = array.length - 1;
      final Range latest = array[latestIndex];
      // The member was alive before this epoch, so its open range is closed just before it. For
      // example, from=4 and epoch=9 give [4,8].
      if (latest.from < epoch) {
        assert Long.MAX_VALUE == latest.to : toString() + " endEpoch=" + epoch;
        newArray = Arrays.copyOf(array, array.length);
        newArray[latestIndex] = createNewLatestRange(latest, latest.from, epoch - 1L);
      } else {
        // The latest range starts at this same epoch, so it would be empty once closed. It is
        // dropped instead of being shortened.
        assert epoch == latest.from : toString() + " endEpoch=" + epoch;
        if (array.length == 1) {
          // If the dropped range was the only one, the member never existed. The caller gets true
          // and the ranges stay unchanged.
          return true;
        }
        newArray = Arrays.copyOf(array, array.length - 1);
      }
    } while (!compareAndSwapRanges(this, array, newArray));
    return false;
  }

  /**
   * Creates the range replacing the latest one when it gets closed.
   *
   * @param latestRange The latest range in place, being replaced by the new one.
   * @param from The new "from" epoch for the range.
   * @param to The new "to" epoch for the range.
   * @return A new {@link IRange} instance with bounds being {@code from} and {@code to}.
   */
  protected Range createNewLatestRange(Range latestRange, long from, long to) {
    return createNewRange(from, to);
  }

  /**
   * Gets the latest range of epochs in which this multi-version member exists.
   *
   * @return The latest range of epochs in which this multi-version member exists.
   */
  public Range getLatestRange() {
    final IRange[] array = ranges;
    return (Range) array[array.length - 1];
  }

  @Override
  public IMultiVersionAxisMember getChild(Object discriminator) {
    return children.get(discriminator);
  }

  @Override
  public IMultiVersionAxisMember retrieveChild(long epoch, String name) {
    for (final MultiVersionAxisMember mvChild : children.values()) {
      if (mvChild.getUnderlying().getName().equals(name)) {
        return mvChild.exists(epoch) ? mvChild : null;
      }
    }
    return null;
  }

  @Override
  public Collection<? extends IMultiVersionAxisMember> getChildren() {
    return children.values();
  }

  @Override
  public Iterator<? extends IMultiVersionAxisMember> getChildrenIterator() {
    return children.values().iterator();
  }

  @Override
  public Iterator<? extends IMultiVersionAxisMember> getReverseChildrenIterator() {
    return children.descendingMap().values().iterator();
  }

  @Override
  public int getChildrenCount() {
    return this.childrenCount;
  }

  @Override
  public boolean isLeaf(long epoch) {
    if (this.children.isEmpty()) {
      return true;
    }
    for (final MultiVersionAxisMember child : this.children.values()) {
      if (child.exists(epoch)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean discard(final Range deallocatedVersions) {
    // This flag is recomputed on every CAS attempt, so after the loop it reflects the array that
    // was actually installed.
    boolean discard = false;
    IRange[] array;
    IRange[] newArray;
    do {
      array = ranges;
      newArray = RangeUtil.discard(array, deallocatedVersions);
      // Returning the same array means nothing was deallocated, so no write is needed.
      if (array == newArray) {
        break;
      } else if (null == newArray) {
        newArray = createObsoleteRanges();
        discard = true;
      } else {
        discard = false;
      }
    } while (!compareAndSwapRanges(this, array, newArray));

    if (discard) {
      return true;
    } else {
      // Children are visited only when this member survives. A discarded member is removed by its
      // own parent, together with its subtree.
      for (final MultiVersionAxisMember child : children.values()) {
        if (child.discard(deallocatedVersions)) {
          removeChild(child);
        }
      }
      return false;
    }
  }

  /**
   * Adds the given member as a child of this member.
   *
   * @param member The store hierarchy node to add as a children.
   */
  public void addChild(MultiVersionAxisMember member) {
    // The count changes only when the discriminator was new. A replaced entry leaves the number of
    // children the same.
    if (null == children.put(member.getUnderlying().getDiscriminator(), member)) {
      int current;
      do {
        current = childrenCount;
      } while (!UnsafeUtil.compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current, current + 1));
    }
  }

  /**
   * Removes the link between the given child and this member.
   *
   * @param child The child to remove.
   */
  public void removeChild(MultiVersionAxisMember child) {
    // The two-argument remove deletes only this exact instance, so another member registered under
    // the same discriminator is kept.
    if (children.remove(child.getUnderlying().getDiscriminator(), child)) {
      int current;
      do {
        current = childrenCount;
      } while (!UnsafeUtil.compareAndSwapInt(this, CHILDREN_COUNT_OFFSET, current, current - 1));
    }
  }

  /**
   * Gives the distance to the root of the tree. The root has depth 0.
   *
   * @return The depth of this node.
   */
  public int getDepth() {
    return this.underlying.getDepth();
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public final boolean equals(final Object obj) {
    return super.equals(obj);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append(" [underlying=");
    builder.append(Arrays.toString(this.underlying.getObjectPath()));
    builder.append(", contributorsCount=");
    builder.append(this.contributorsCount);
    builder.append(", ranges=");
    builder.append(Arrays.toString(this.ranges));
    builder.append(']');
    return builder.toString();
  }

  /**
   * CAS dedicated to ranges modifications.
   *
   * @param member The instance on which to modify the ranges.
   * @param expected The expected previous result.
   * @param updated The new result to set.
   * @return Whether modification happened.
   */
  protected static boolean compareAndSwapRanges(
      final MultiVersionAxisMember member, final IRange[] expected, final IRange[] updated) {
    return UnsafeUtil.compareAndSwapObject(member, RANGES_OFFSET, expected, updated);
  }

  /**
   * Rewrites the epochs of this member and its children according to the given function.
   *
   * <p>This method <b>does not create new {@link MultiVersionAxisMember} instances</b>.
   *
   * @param epochMapper Function to rewrite epochs
   */
  protected void rewriteEpoch(final LongUnaryOperator epochMapper) {
    // The volatile field is written directly, not through a CAS, so a concurrent range update
    // during a rewrite could be overwritten.
    this.ranges = createNewRange(epochMapper);
    children.values().forEach(child -> child.rewriteEpoch(epochMapper));
  }

  /**
   * Creates new range using two epochs.
   *
   * @param from Lower epoch
   * @param to Upper epoch
   * @return New instance of range
   */
  protected Range createNewRange(long from, long to) {
    return new Range(from, to);
  }

  /**
   * Creates an array of new ranges, from old ranges by applying a mapping function for epochs
   * belonging to ranges.
   *
   * @param mapper Mapping function for epochs
   * @return Array of new ranges containing epochs after mapping of original ranges
   */
  protected Range[] createNewRange(final LongUnaryOperator mapper) {
    return Stream.of(ranges)
        .map(r -> new Range(mapper.applyAsLong(r.from), mapper.applyAsLong(r.to)))
        .toArray(Range[]::new);
  }

  /**
   * Recreates this member and its children with mapped epochs and new levels.
   *
   * @param epochMapper Mapping from current to new epochs.
   * @param newLevels The new levels with which children are created.
   * @param parent The parent of this member in the recreated hierarchy.
   * @param afterMemberCreation Callback where each new member is registered with the member whose
   *     rewriting led to the creation of this member.
   * @return The recreated member.
   */
  protected MultiVersionAxisMember rewriteMembers(
      final LongUnaryOperator epochMapper,
      final List<ILevelInfo> newLevels,
      @Nullable final MultiVersionAxisMember parent,
      final BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> afterMemberCreation) {
    // The depth and the level ordinal come from this member, but the level infos and the
    // comparator come from the new levels.
    final MultiVersionAxisMember newMember =
        spawn(
            newLevels,
            this.underlying.getLevelInfo().getOrdinal(),
            createNewRange(epochMapper),
            AxisHierarchyBase.MultiVersionAxisMemberFactory.getChildrenComparator(
                getDepth(), newLevels),
            parent);
    newMember.copyCountsFrom(this);
    newMember.childrenCount = 0;

    // Perform required actions after creation of the new member.
    afterMemberCreation.accept(this, newMember);

    for (final MultiVersionAxisMember child : this.children.values()) {
      // A child with a null parent keeps a null parent in the copy. Otherwise it is attached to
      // the new member, not to the old one.
      final MultiVersionAxisMember newParent = child.getParent() != null ? newMember : null;
      final MultiVersionAxisMember newChild =
          child.rewriteMembers(epochMapper, newLevels, newParent, afterMemberCreation);
      // addChild increments childrenCount, which was reset after copyCountsFrom, so it ends up
      // equal to the number of children.
      newMember.addChild(newChild);
    }
    return newMember;
  }

  /**
   * Creates a new instance of the member.
   *
   * @param levels New target levels
   * @param levelOrdinal Ordinal of the new target level
   * @param newRanges New target ranges
   * @param comparator New target comparator
   * @param parent New target parent
   * @return New member
   */
  protected MultiVersionAxisMember spawn(
      final List<ILevelInfo> levels,
      final int levelOrdinal,
      final Range[] newRanges,
      final IComparator<Object> comparator,
      final MultiVersionAxisMember parent) {
    // The epoch passed here is a placeholder, because the ranges are replaced right after
    // construction. The deepest ordinal is the last index of the new levels.
    final MultiVersionAxisMember newMember =
        new MultiVersionAxisMember(
            this.underlying.getDiscriminator(),
            this.underlying.getName(),
            -1,
            levels.get(levelOrdinal),
            parent,
            comparator,
            levels.size() - 1);
    newMember.ranges = newRanges;
    return newMember;
  }

  /**
   * Copies counts from another member.
   *
   * @param other The other member.
   */
  protected void copyCountsFrom(final MultiVersionAxisMember other) {
    this.contributorsCount = other.contributorsCount;
    this.childrenCount = other.childrenCount;
    this.latestChildrenCount = other.latestChildrenCount;
  }
}
