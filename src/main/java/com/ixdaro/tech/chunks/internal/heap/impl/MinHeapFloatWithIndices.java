package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An array-based MinHeap structure for <code>float</code> with indices tracking stored in a vector. One main property of this heap is that it does not resize and takes a predefined size
 * <code>capacity</code> in its constructor.
 */
public class MinHeapFloatWithIndices implements IPrimitiveIterator {

  /**
   * Underlying array holding the values
   */
  protected final float[] queue;
  /**
   * Underlying array holding tracking indices
   */
  protected final int[] queueIndices;
  /**
   * Size of the queue
   */
  protected int size = 0;

  /**
   * Instantiate a new MinHeapFloatWithIndices
   *
   * @param capacity the desired capacity for the underlying arrays
   */
  public MinHeapFloatWithIndices(int capacity) {
    // Capacity is fixed for good. With capacity 0, tryAdd fails in peek on index -1.
    this.queue = new float[capacity];
    this.queueIndices = new int[capacity];
  }

  /**
   * Sorts the heap. Complexity: n * O(log(n)) where n is the size of the heap
   */
  protected void sort() {
    // the heap lives at the end of the arrays, so each polled value is written to the freed slot at the front
    for (int i = 0, count = size; i < count; i++) {
      // The root's index is read before poll moves entries, so each value stays paired with its
      // index.
      int index = queueIndices[queueIndices.length - 1];
      queue[i] = poll();
      queueIndices[i] = index;
    }
  }

  /**
   * @return the underlying indices array, sorted by value
   */
  public int[] getArrayIndices() {
    sort();

    return this.queueIndices;
  }

  /**
   * Tries to add an element to the heap. Will not add if the heap is full and value is not larger than the current smallest element.
   * 
   * @param value the value to add to the heap
   * @param index the transient index the value was read from
   */
  public void tryAdd(final float value, final int index) {
    final int currentSize = size();
    // The comparison is strict, so once full a value equal to the minimum is dropped and the
    // earlier entry kept. For example, capacity 3 fed 5, 1, 4, 2 ends with 2, 4, 5.
    if (currentSize < queue.length || value > peek()) {
      if (currentSize == queue.length) {
        poll();
      }
      add(value, index);
    }
  }

  /**
   * Adds a value to the heap. Complexity: log(n) where n is the size of the heap.
   * 
   * @param value The value to add.
   * @param index the transient index the value was read from
   */
  protected void add(final float value, final int index) {
    // The heap is mirrored: heap slot k lives at array index n - k, so the root is the last
    // element.
    final int n = queue.length - 1;

    int pos;
    for (pos = size; pos > 0;) {
      final int parent = (pos - 1) >>> 1;
      final float p = queue[n - parent];
      final int indexParent = queueIndices[n - parent];

      // An equal parent stops the climb and stays in place.
      if (value >= p)
        break;

      queue[n - pos] = p;
      queueIndices[n - pos] = indexParent;
      pos = parent;
    }
    queue[n - pos] = value;
    queueIndices[n - pos] = index;
    ++size;
  }

  /**
   * Returns the smallest value in the heap and remove it. Complexity: log(n) where n is the size of the heap.
   *
   * @return the smallest value
   */
  public float poll() {
    final int n = queue.length - 1;
    // size drops first, so currentSize names the tail slot to reinsert. On an empty heap the read
    // at index n + 1 throws.
    final int currentSize = --size;
    final float result = queue[n];
    final float last = queue[n - currentSize];
    final int lastIndex = queueIndices[n - currentSize];
    if (currentSize == 0)
      return result;
    int idx = 0;
    // Slots below currentSize/2 are the ones with a left child. For example, currentSize 6 gives
    // 3, covering slots 0, 1 and 2.
    final int parentOfLast = currentSize >>> 1;
    while (idx < parentOfLast) {
      int toPromoteChild = (idx << 1) + 1;
      float c = queue[n - toPromoteChild];
      int queueIndex = queueIndices[n - toPromoteChild];

      int right = toPromoteChild + 1;
      if (right < currentSize && c > queue[n - right]) {
        toPromoteChild = right;
        c = queue[n - right];
        queueIndex = queueIndices[n - right];
      }

      if (last <= c)
        break;

      queue[n - idx] = c;
      queueIndices[n - idx] = queueIndex;
      idx = toPromoteChild;
    }
    queue[n - idx] = last;
    queueIndices[n - idx] = lastIndex;
    return result;
  }

  /**
   * Peeks at the smallest value in the heap.
   *
   * @return The smallest value.
   */
  public float peek() {
    return queue[queue.length - 1];
  }

  /**
   * Peeks at the index for the smallest value in the heap.
   *
   * @return The smallest value index in its tracking array.
   */
  public int peekIndex() {
    return queueIndices[queueIndices.length - 1];
  }

  @Override
  public double nextDouble() {
    // Widening float to double is exact.
    return nextFloat();
  }

  @Override
  public float nextFloat() {
    if (this.size > 0) {
      // This is the array slot freed by the poll. Draining this way leaves the values ascending in
      // the last size indices.
      final int position = queue.length - this.size;
      final int indice = this.queueIndices[this.queueIndices.length - 1];
      final float value = this.poll();
      queue[position] = value;
      queueIndices[position] = indice;
      return value;
    }
    throw new NoSuchElementException("Cannot access next float in the vector.");
  }

  @Override
  public int nextInt() {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public long nextLong() {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public ITransientVector getUnderlyingArray() {
    return ArrayVectorUtils.floatVector(queue);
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
    return "Values: " + Arrays.toString(Arrays.copyOf(this.queue, this.size)) + " - Indices: " + Arrays.toString(Arrays.copyOf(this.queueIndices, this.size));
  }
}
