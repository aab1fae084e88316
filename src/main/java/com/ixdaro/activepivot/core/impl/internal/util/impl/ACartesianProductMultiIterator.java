package com.ixdaro.activepivot.core.impl.internal.util.impl;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Generic optimized adapter for a cartesian product iterator. In principle it calculates something
 * similar to the following pseudo code: <br>
 * for e1 in iterators[0] for e2 in iterators[1] ... for eN \in iterators[N] action <br>
 * <br>
 * Where the iterators are provided by {@link #createIterator(int)}.
 *
 * @param <T> the objects returned by the result iterator
 * @param <U> the type of the objects retrieved by all the sub-iterators
 */
public abstract class ACartesianProductMultiIterator<T, U> implements Iterator<T> {

  /** Number of iterators. */
  protected final int numIterators;

  /** The iterators taking part in the cartesian product. */
  private final Iterator<? extends U>[] iterators;

  /** At any given moment, this array holds the current values selected by the iterators. */
  protected final U[] currentValues;

  /** The value indicating whether another row exists. */
  protected boolean hasNext;

  /**
   * Creates a new {@link ACartesianProductMultiIterator}.
   *
   * @param numIterators the number of iterators
   */
  protected ACartesianProductMultiIterator(final int numIterators) {
    // Subclasses must call init() before iterating; the constructor leaves every iterator null.
    this.numIterators = numIterators;

    this.iterators = new Iterator[numIterators];
    this.currentValues = createCurrentValuesArray(numIterators);
  }

  /**
   * Creates a new array to hold the current values.
   *
   * @param arraySize the size of the array to create
   * @return the newly created array
   */
  protected abstract U[] createCurrentValuesArray(int arraySize);

  /** Performs the initialization of the {@link #iterators} and the methods {@link #hasNext()}. */
  protected void init() {
    // With zero iterators there would be no outer loop to start from.
    assert this.numIterators > 0;
    // Both arrays are cleared so init() can be called again to restart the product from scratch.
    Arrays.fill(this.iterators, null);
    Arrays.fill(this.currentValues, null);

    // Creating the state in the state machine.
    this.iterators[0] = createIterator(0);
    // The first row is searched for eagerly so that hasNext() only has to read a flag.
    this.hasNext = moveToNext();
  }

  @Override
  public boolean hasNext() {
    return this.hasNext;
  }

  /**
   * Invoked when a further iterator is requested. This function is called upon instantiation and
   * also whenever an iterator needs to be created or re-initialized for the outer loops of the
   * cartesian product.
   *
   * @param iterNum the iterator index
   * @return the newly created iterator
   */
  protected abstract Iterator<? extends U> createIterator(int iterNum);

  /**
   * This method is the actual state machine. It moves the iterator states forward until it can
   * support one more call to next. It returns true if another row was successfully found, false in
   * case there was no next row.
   *
   * @return <code>true</code> if the move to next was a success, <code>false</code> otherwise
   */
  protected boolean moveToNext() {
    // Iteration advances the innermost iterator first, like the innermost loop of nested for
    // loops.
    int idx = this.numIterators - 1;

    while (true) {
      // Null or exhausted iterators are skipped going outward until one can still advance.
      while ((idx >= 0) && (this.iterators[idx] == null || !this.iterators[idx].hasNext())) {
        idx--;
      }
      if (idx >= 0) {
        // We found a hasNext iterator.
        this.currentValues[idx] = this.iterators[idx].next();
      }

      // No iterator left that can advance.
      if (idx < 0) {
        return false;
      }

      // Made a step. Let's try to expand the innermore side of the cartesian
      // product, all outer values being filled.
      final int firstEmptyIdx = resetIterators(idx + 1);
      // Every inner position got a value, so currentValues now holds a complete row.
      if (firstEmptyIdx < 0) {
        // We managed to fill everything. Stop here with next available expandable
        // iterator set.
        return true;
      }

      // If we reach here that means that there was at least one 'null' value
      // in the array of the iterators. This means that there was no tuple possible
      // for the set of values in [0 .. firstEmptyIdx[, so will stop the
      // next iteration at firstEmptyIdx.
      assert firstEmptyIdx > 0;
      // An empty inner iterator means the current outer prefix gives no rows, so the search
      // resumes by advancing the position just before the empty one.
      idx = firstEmptyIdx - 1;
    }
  }

  /**
   * Recreates the iterators from {@code startIdx} onwards and fills their first values.
   *
   * @param startIdx the position to start creating new iterators
   * @return The index in the {@code iterators} array of the first null or empty iterator (if any)
   *     or -1 in case none was found
   */
  protected int resetIterators(final int startIdx) {
    for (int idx = startIdx; idx < this.numIterators; ++idx) {
      // Inner iterators are recreated for every new outer value, so createIterator may depend on
      // currentValues of lower indices.
      final Iterator<? extends U> it = this.iterators[idx] = createIterator(idx);
      // Stops at the first position that cannot supply a value; positions after it are left stale
      // until the next reset.
      if (it == null || !it.hasNext()) {
        return idx;
      }
      this.currentValues[idx] = it.next();
    }

    return -1;
  }
}
