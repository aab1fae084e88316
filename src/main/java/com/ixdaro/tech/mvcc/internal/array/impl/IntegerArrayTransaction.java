package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of an {@link IIntegerArrayTransaction} backed by an {@link AIntegerArray}.
 * The transaction value of every input is tracked in two deltas:
 * <ul>
 * <li> The <i>oldDelta</i>, which stores the values of each key *before they are modified* in this transaction,
 *      for each modified key.
 * <li> The <i>newDelta</i>, which stores the values of each key *as they are currently in this transaction*,
 *       for each modified key. Note that these values do not mean that the key was added, updated or removed
 *       by the current transaction, but simply that their current value as defined by the transaction differs
 *       from their base value.
 * </ul>
 *
 */
public class IntegerArrayTransaction implements IIntegerArrayTransaction {

  /**
   * Value of an empty delta key, equal to 2^31 - 2.
   */
  protected static final int DELTA_KEY_NULL_VALUE = Integer.MAX_VALUE - 1;

  /**
   * The null value for an index in the delta.
   */
  protected static final int DELTA_VALUE_NULL_VALUE =
      DELTA_KEY_NULL_VALUE;

  /**
   * Base array referenced by the current version.
   */
  protected final AIntegerArray previousBase;

  /**
   * Base array referenced by the transaction.
   */
  protected AIntegerArray base;

  /**
   * Map backing the oldDelta storing, for each key modified in this transaction, its value in the base.
   */
  protected final TIntIntMap oldDelta;

  /**
   * Map backing the newDelta storing the values of this transaction.
   * Recent values retrieved from map are kept.
   */
  protected final TIntIntMap newDelta;

  /**
   * The current size of the array.
   */
  protected int size;

  /**
   * Size of the base array, remains constant during a transaction.
   */
  protected final int initialSize;

  /**
   * Creates a new transaction from the given base.
   *
   * @param base the base
   */
  public IntegerArrayTransaction(
        final AIntegerArray base
      ) {
    this.previousBase = base;
    this.base = base;
    this.oldDelta = IntegerArrayVersion.createEmptyDelta(10);
    this.newDelta = IntegerArrayVersion.createEmptyDelta(10);
    this.initialSize = base.size();
    this.size = this.initialSize;
  }

  @Override
  public void set(final int index, final int value) {
    // Indexes at or above largestSize have never been visible to any version, so they are written
    // straight into the base; lower indexes go through the deltas so older readers keep their
    // values.
    if (index >= this.base.largestSize) { // Add
      this.base.quickSet(index, value);
    } else { // Update
      final int baseValue = this.base.getValue(index);
      // put overwrites on a repeated update of the same key, recording the base value again, which
      // is unchanged since the base is not written below largestSize.
      this.oldDelta.put(index, baseValue);
      this.newDelta.put(index, value);
    }
    maintainSize(index, value);
  }

  protected void maintainSize(final int changedRow, final int newValue) {
    final int emptyValue = getEmptyValue();
    final int oldSize = this.size;
    // Setting emptyValue beyond the size does not grow it.
    if (changedRow >= oldSize && newValue != emptyValue) {
      // Case 1.A: new addition
      this.size = changedRow + 1;
    } else if (changedRow < oldSize - 1) {
      // Case 1.B: Change before the last index, the size is unchanged
      // Do nothing
    } else if (changedRow == oldSize - 1 && newValue == emptyValue) {
      // Case 2.A: The last value of the array get reset to emptyValue
      // -> shrink the size past the trailing empty values
      int newSize = changedRow;
      // Walks back over trailing empty cells, e.g. size 5 with keys 2 and 3 empty and key 4 reset
      // gives size 2.
      while (newSize > 0 && isEmptyValue(newSize - 1)) {
        newSize--;
      }
      this.size = newSize;
    }
  }

  @Override
  public void reset() {
    // The old base is left untouched for readers of the current version; the transaction continues
    // on an empty copy.
    this.base = this.base.spawnEmpty();
    this.size = 0;
    this.oldDelta.clear();
    this.newDelta.clear();
  }


  protected boolean isEmptyValue(final int key) {
    if (key >= this.base.largestSize) {
      return this.base.isEmptyValue(key);
    }
    // DELTA_VALUE_NULL_VALUE is the map's marker for a missing key, meaning the key was not
    // changed in this transaction.
    final long newValue = this.newDelta.get(key);
    if (newValue == DELTA_VALUE_NULL_VALUE) {
      return this.base.isEmptyValue(key);
    }
    return newValue == this.getEmptyValue();
  }

  @Override
  public int getValue(final int key) {
    if (key >= this.base.largestSize) {
      // Reads above largestSize are limited to the transaction size, so cells past it read as
      // emptyValue.
      return this.base.readInLimits(key, this.size);
    }

    final int newValue = this.newDelta.get(key);
    if (newValue == DELTA_VALUE_NULL_VALUE) {
      return this.base.getValue(key);
    } else {
      return newValue;
    }
  }

  @Override
  public void transferValues(final int[] keys, final int[] valuesBuffer, final int numKeys) {
    for (int i = 0; i < numKeys; ++i) {
      valuesBuffer[i] = this.getValue(keys[i]);
    }
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public TIntIntMap getDelta() {
    return this.oldDelta;
  }

  @Override
  public TIntIntMap getNewDelta() {
    return this.newDelta;
  }

  @Override
  public int getEmptyValue() {
    // The transaction has the same empty value as its base
    return this.base.getEmptyValue();
  }

  @Override
  public boolean isEmpty() {
    // A transaction is empty if and only if its delta is empty and it has not been resized
    return this.oldDelta.isEmpty() && this.initialSize == this.size;
  }

  @Override
  public void prepareCommit(final IEpoch epoch) {
    // nothing to prepare
  }

  @Override
  public void commit(final IEpoch epoch) {
    this.base.merge(this);
  }

  @Override
  public void rollback() {
    this.oldDelta.clear();
    this.newDelta.clear();
    // Rollback only clears cells appended beyond initialSize; appends within the initial size left
    // in the base are not cleared here.
    this.base.fill(this.initialSize, this.size, getEmptyValue());
    this.size = this.initialSize;
  }

  @Override
  public String toString() {
    return "IntegerArrayTransaction [base=" + this.base + ", oldDelta=" + oldDelta
        + ", newDelta=" + newDelta + ", size=" + this.size + ", initialSize=" + this.initialSize
        + "]";
  }

}
