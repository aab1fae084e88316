package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An array-based MinHeap structure for <code>long</code> directly stored in a vector. One main property of this heap is that it does not resize and takes a predefined size
 * <code>capacity</code> in its constructor.
 */
public class MinHeapLong implements IPrimitiveIterator {

  /**
   * Underlying array holding the values.
   */
  protected final long[] queue;
  /**
   * Size of the queue;
   */
  protected int size = 0;

  /**
   * Instantiate a new MinHeap of long
   *
   * @param capacity the desired capacity for the underlying array
   */
  public MinHeapLong(int capacity) {
    // Logical node i lives at queue[length - 1 - i], so the root is the last slot. The array never
    // grows.
    this.queue = new long[capacity];
  }

  /**
   * Tries to add an element to the heap. Will not add if the heap is full and value is not larger than the current smallest element.
   * 
   * @param value the value to add to the heap
   */
  public void tryAdd(final long value) {
    final int currentSize = size();
    // Retains the largest queue.length values. Once full, a value not above the minimum is ignored
    // and a larger one replaces it.
    if (currentSize < queue.length || value > peek()) {
      if (currentSize == queue.length) {
        poll();
      }
      add(value);
    }
  }

  /**
   * Adds a value to the heap. Complexity: log(n) where n is the size of the heap.
   * 
   * @param value The value to add.
   */
  protected void add(final long value) {
    final int n = queue.length - 1;

    int pos;
    // Precondition: size < queue.length, which tryAdd guarantees.
    for (pos = size; pos > 0;) {
      // pos is positive, so the unsigned shift equals (pos - 1) / 2.
      final int parent = (pos - 1) >>> 1;
      final long p = queue[n - parent];

      if (value >= p)
        break;

      queue[n - pos] = p;
      pos = parent;
    }
    queue[n - pos] = value;
    ++size;
  }

  /**
   * Returns the smallest value in the heap and removed it. Complexity: log(n) where n is the size of the heap
   *
   * @return the smallest value
   */
  public long poll() {
    final int n = queue.length - 1;
    // Must not be called when empty. The old last node is sifted down from the root, and its
    // former slot keeps a stale value.
    final int currentSize = --size;
    final long result = queue[n];
    final long last = queue[n - currentSize];
    if (currentSize == 0)
      return result;
    int idx = 0;
    final int parentOfLast = currentSize >>> 1;
    while (idx < parentOfLast) {
      int toPromoteChild = (idx << 1) + 1;
      long c = queue[n - toPromoteChild];

      int right = toPromoteChild + 1;
      if (right < currentSize && c > queue[n - right]) {
        toPromoteChild = right;
        c = queue[n - right];
      }

      if (last <= c)
        break;

      queue[n - idx] = c;
      idx = toPromoteChild;
    }
    queue[n - idx] = last;
    return result;
  }

  /**
   * Peeks at the smallest value in the heap.
   *
   * @return The smallest value.
   */
  public long peek() {
    // Only meaningful when size > 0, since no check is made.
    return queue[queue.length - 1];
  }

  @Override
  public double nextDouble() {
    // Widening long to double rounds magnitudes beyond 2^53.
    return nextLong();
  }

  @Override
  public float nextFloat() {
    return nextLong();
  }

  @Override
  public int nextInt() {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public long nextLong() {
    if (this.size > 0) {
      // poll frees this slot. Placing each minimum there leaves the drained range sorted
      // ascending.
      final int position = queue.length - this.size;
      final long value = this.poll();
      queue[position] = value;
      return value;
    }
    throw new NoSuchElementException("Cannot access next long in the vector.");
  }

  @Override
  public ITransientVector getUnderlyingArray() {
    return ArrayVectorUtils.longVector(queue);
  }

  @Override
  public boolean hasNext() {
    return this.size != 0;
  }

  public int size() {
    return this.size;
  }

  @Override
  public String toString() {
    return Arrays.toString(Arrays.copyOf(this.queue, this.size));
  }
}
