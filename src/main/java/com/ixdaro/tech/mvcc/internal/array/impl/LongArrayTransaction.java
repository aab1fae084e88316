package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.ILongArrayTransaction;

import gnu.trove.map.TIntLongMap;

/**
 * A transaction that updates one {@link ALongArray} as a whole atomic operation. The transaction
 * records such updates in a delta array that will be inserted in an {@link LongArrayVersion}.
 */
public class LongArrayTransaction implements ILongArrayTransaction {

  /**
   * The null value for a key in the delta.
   */
  protected static final int DELTA_KEY_NULL_VALUE = Integer.MAX_VALUE - 1;

  /**
   * The null value for a value in the delta.
   */
  protected static final long DELTA_VALUE_NULL_VALUE = Long.MAX_VALUE - 1;

  /**
   * The base array.
   */
  protected final ALongArray previousBase;

  /**
   * The current base, updated while transaction is opened.
   */
  protected ALongArray base;

  /**
   * The delta containing the value to be saved in the underlying transition that this transaction
   * will create. It maps keys to values contained in {@code base}.
   */
  protected final TIntLongMap oldDelta;

  /**
   * The delta containing the new value. It maps keys to values the array will contain at the end of
   * this transaction.
   */
  protected final TIntLongMap newDelta;

  /**
   * The updated size of the array. It is the same as the size of the previous version, except when
   * a row that is after the size is updated to have a non empty value, or if the row with the
   * largest key was updated to have an empty value.
   */
  protected int size;

  /**
   * The initial size of the array.
   */
  protected final int initialSize;

  /**
   * Constructor.
   *
   * @param base The base array.
   */
  public LongArrayTransaction(ALongArray base) {
    // The starting size is captured so isEmpty can detect a size-only change and rollback can
    // restore it.
    this.previousBase = base;
    this.base = base;
    this.oldDelta = LongArrayVersion.createEmptyDelta(10);
    this.newDelta = LongArrayVersion.createEmptyDelta(10);
    this.initialSize = base.size();
    this.size = this.initialSize;
  }

  /**
   * Records a writing operation in the transaction.
   *
   * @param key the row to write to
   * @param value the value to write
   */
  @Override
  public void set(final int key, final long value) {
    // beyond the largest size of the base array, the value is written directly in the base
    if (key >= this.base.largestSize) {
      // Rows at or past largestSize were never visible to any version, so they are written
      // straight into the base without recording an old value.
      this.base.quickSet(key, value);
    } else {
      // save the base value in the old delta and the new value in the new delta
      final long baseValue = this.base.getValue(key);
      // Each later write to the same key overwrites the saved old value with the current base
      // value, which is unchanged until commit, so the first saved value is kept in effect.
      this.oldDelta.put(key, baseValue);
      this.newDelta.put(key, value);
    }
    maintainSize(key, value);
  }

  /**
   * Updates the {@link #size} after the {@code changedRow} was given a new value.
   *
   * @param changedRow the index of the changed row
   * @param newValue the value replacing the old one
   */
  protected void maintainSize(final int changedRow, final long newValue) {
    final long emptyValue = getEmptyValue();
    final int oldSize = this.size;
    // A non-empty write at or past the size grows it to the row plus one; clearing the last row
    // shrinks it past every trailing empty row, e.g. size 5 with rows 3 and 4 empty after clearing
    // row 4 gives size 3.
    if (changedRow >= oldSize && newValue != emptyValue) {
      this.size = changedRow + 1;
    } else if (changedRow < oldSize - 1) {
      // the value is not in the modified part (before the size), no need to update it
    } else if (changedRow == oldSize - 1 && newValue == emptyValue) {
      // worst case, we have to iterate over the rows to find the max index
      int newSize = changedRow;
      while (newSize > 0 && isEmptyValue(newSize - 1)) {
        newSize--;
      }
      this.size = newSize;
    }
  }

  @Override
  public void reset() {
    // Reset switches to a fresh empty base, leaving previousBase untouched for existing versions.
    this.base = this.base.spawnEmpty();
    this.size = 0;
    this.oldDelta.clear();
    this.newDelta.clear();
  }

  /**
   * Checks whether the value of a key is empty in this transaction.
   *
   * @param key the key
   * @return {@code true} if the value is the empty value
   */
  protected boolean isEmptyValue(final int key) {
    if (key >= this.base.largestSize) {
      return this.base.isEmptyValue(key);
    }
    // we search the value from the new delta because it contains the right value in all cases
    final long newValue = this.newDelta.get(key);
    // DELTA_VALUE_NULL_VALUE is what the delta returns for an absent key, so a stored value equal
    // to it would be read as absent.
    if (newValue == DELTA_VALUE_NULL_VALUE) {
      // no value is present in the new delta, if there was a value in the old delta we would have
      // found it in the new one
      return this.base.isEmptyValue(key);
    } else {
      // we know it's a put, we check the value
      return newValue == getEmptyValue();
    }
  }

  @Override
  public long getValue(final int key) {
    // beyond the largest size of the base array, the value is read directly from the base
    if (key >= this.base.largestSize) {
      // values at or after the size of the transaction are empty
      return this.base.readInLimits(key, this.size);
    }
    // we search the value from the new delta because it contains the right value in all cases
    final long newValue = this.newDelta.get(key);
    if (newValue == DELTA_VALUE_NULL_VALUE) {
      // no value is present in the new delta, if there was a value in the old delta we would have
      // found it in the new one
      return this.base.getValue(key);
    } else {
      // we know it's a put, we return the new value
      return newValue;
    }
  }

  @Override
  public void transferValues(final int[] keys, final long[] values, final int nbKeys) {
    for (int i = 0; i < nbKeys; i++) {
      final int key = keys[i];
      values[i] = getValue(key);
    }
  }

  /**
   * The size of the array at the end of the transaction.
   *
   * @return the size
   */
  @Override
  public int size() {
    return this.size;
  }

  /**
   * The deltas of the transaction. It contains the previous value for each key stored. It can be
   * stored in the {@link LongArrayVersion} as the new portion pertaining to this transaction.
   *
   * @return the delta
   */
  @Override
  public TIntLongMap getDelta() {
    return this.oldDelta;
  }

  /**
   * The deltas of the transaction. It contains the new value for each key stored. It does not need
   * to be stored as it is the updated value of the base array once this transaction is committed.
   *
   * @return the delta
   */
  @Override
  public TIntLongMap getNewDelta() {
    return this.newDelta;
  }

  @Override
  public long getEmptyValue() {
    return this.base.getEmptyValue();
  }

  @Override
  public boolean isEmpty() {
    // A transaction with no delta but a changed size still counts as a change, since direct writes
    // past largestSize only show in the size.
    return this.oldDelta.isEmpty() && this.initialSize == this.size;
  }

  @Override
  public void prepareCommit(IEpoch epoch) {
    // do nothing
  }

  /** Moves the changes written in this transaction in the underlying base. */
  @Override
  public void commit(IEpoch epoch) {
    this.base.merge(this);
  }

  /** Undo all the modifications stored in this transaction. */
  @Override
  public void rollback() {
    this.oldDelta.clear();
    this.newDelta.clear();
    // Direct writes past largestSize went straight to the base, so rollback clears them by
    // refilling from the initial size to the grown size with the empty value.
    this.base.fill(this.initialSize, this.size, getEmptyValue());
    this.size = this.initialSize;
  }

  @Override
  public String toString() {
    return "LongArrayTransaction [base="
        + this.base
        + ", oldDelta="
        + this.oldDelta
        + ", newDelta="
        + this.newDelta
        + ", size="
        + this.size
        + ", initialSize="
        + this.initialSize
        + "]";
  }
}
