package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An Array-based max heap for <code>double</code> backed by a resizable array. This limits the number of allocations as solely one array is used to store the heap data. Resize only occurs
 * when the queue is full.
 */
public class ResizableMaxHeapDouble implements IPrimitiveIterator, Serializable {

  private static final long serialVersionUID = 60_300L;

  /**
   * The backing array
   */
  protected double[] queue;

  protected int size = 0;

  /**
   * Constructor with an initial size
   *
   * @param queueSize the initial size of the heap.
   */
  public ResizableMaxHeapDouble(final int queueSize) {
    // The root is at index 0 and the children of i are at 2i + 1 and 2i + 2. A capacity of 0 works
    // because add grows the array.
    this.queue = new double[queueSize];
  }

  /**
   * Default constructor
   */
  public ResizableMaxHeapDouble() {
    this(8); // default resizable heap size
  }

  /**
   * Cloning constructor
   */
  public ResizableMaxHeapDouble(final ResizableMaxHeapDouble toClone) {
    // The copy's capacity is exactly its size, so its first add reallocates.
    this.queue = Arrays.copyOf(toClone.queue, toClone.size());
    this.size = toClone.size();
  }

  /**
   * Ensure the capacity of this heap. If the current capacity is insufficient, the heap is resized. The new capacity is at least twice the current size.
   *
   * @param minimumCapacity the capacity the heap must at least have
   */
  public void ensureCapacity(final int minimumCapacity) {
    // Growth at least doubles the size. When full at 8, adding calls ensureCapacity(9), which
    // allocates 16.
    if (this.queue.length < minimumCapacity) {
      // Resize if necessary
      this.queue = Arrays.copyOf(this.queue, Math.max(minimumCapacity, size * 2));
    }
  }

  /**
   * Contains a method to verify the heap condition, to be overridden to achieve heap direction policy
   *
   * @param parent value of potential parent
   * @param child  value of potential child
   * @return true if heap condition is met
   */
  protected boolean heapCondition(double parent, double child) {
    // Subclasses invert this to change heap direction. Every comparison with NaN is false.
    return parent >= child;
  }

  public double[] toArray() {
    // Copies the whole backing array, including slots at and past size.
    return Arrays.copyOf(queue, queue.length);
  }

  public double getRawValue(int index) {
    // Indexes the raw array and is not checked against size.
    return queue[index];
  }

  /**
   * Adds a value to the heap. Resizes the heap if necessary. Complexity: log(n) where n is the size of the heap.
   *
   * @param value The value to add.
   */
  public void add(final double value) {
    ensureCapacity(this.size + 1);
    int pos;
    for (pos = this.size; pos > 0;) {
      final int parent = (pos - 1) >>> 1;
      final double p = queue[parent];
      if (heapCondition(p, value)) {
        break;
      }
      queue[pos] = p;
      pos = parent;
    }
    queue[pos] = value;
    ++this.size;
  }

  /**
   * Returns the biggest value in the heap and removes it. Complexity: log(n) where n is the size of the heap.
   *
   * @return the biggest value
   */
  public double poll() {
    // Must not be called when empty. After the decrement, this local shadows the field.
    final int size = --this.size;
    final double result = queue[0];
    final double last = queue[size];
    if (size == 0)
      return result;
    int idx = 0;
    final int parentOfLast = size >>> 1;
    while (idx < parentOfLast) {
      int toPromoteChild = (idx << 1) + 1;
      double c = queue[toPromoteChild];

      int right = toPromoteChild + 1;
      // On a tie, the right child is promoted.
      if (right < size && heapCondition(queue[right], c)) {
        toPromoteChild = right;
        c = queue[right];
      }
      if (heapCondition(last, c)) {
        break; // stop when the heap property is re-established
      }
      queue[idx] = c;
      idx = toPromoteChild;
    }
    queue[idx] = last;
    return result;
  }

  /**
   * Peeks at the biggest value in the heap.
   *
   * @return The biggest value.
   */
  public double peek() {
    return queue[0];
  }

  /**
   * Removes a given value from the heap
   * 
   * @param element the value to search for
   * @return true if a value was removed
   */
  public boolean remove(final double element) {
    int index = indexOf(element);
    if (index == -1) {
      return false;
    } else {
      // The last node fills the hole. If the removed node was the last one, index equals the new
      // size and only that outside slot is rewritten.
      final double valueToMove = queue[this.size - 1];
      this.size--;
      int parent = (index - 1) >>> 1;
      // index == 0 must be tested first because for 0 the parent formula yields Integer.MAX_VALUE.
      // If the parent still dominates the moved value, it can only need to sink.
      if (index == 0 || heapCondition(queue[parent], valueToMove)) {
        // try to move the value down the line
        while (true) {
          final int leftChild = (index << 1) + 1;
          final int rightChild = leftChild + 1;
          if (leftChild < this.size) {
            if (rightChild < this.size && !heapCondition(queue[leftChild], queue[rightChild])) {
              // right child exists and is greater than the left child
              if (rightChild < this.size && !heapCondition(valueToMove, queue[rightChild])) {
                // try to set right child
                queue[index] = queue[rightChild];
                index = rightChild;
                continue;
              }
              // stop looking for bigger nodes
            } else {
              // right child does not exist or is not greater than the left child
              if (heapCondition(valueToMove, queue[leftChild])) {
                // stop looking for bigger nodes
              } else {
                // try to set left child
                queue[index] = queue[leftChild];
                index = leftChild;
                continue;
              }
            }
          }
          // no child to promote: set the value at the current index
          queue[index] = valueToMove;
          break;
        }
      } else {
        // The moved value outranks its new parent, so it climbs instead.
        while (index > 0) {
          parent = (index - 1) >>> 1;
          if (heapCondition(queue[parent], valueToMove)) {
            // stop looking
            break;
          } else {
            // move the parent down and continue upwards
            queue[index] = queue[parent];
            index = parent;
          }
        }
        queue[index] = valueToMove;
      }
      return true;
    }
  }

  @Override
  public double nextDouble() {
    if (this.size > 0) {
      // poll frees slot size - 1. Storing each maximum there leaves the drained range ascending.
      final int position = this.size - 1;
      final double value = this.poll();
      this.queue[position] = value;
      return value;
    }
    throw new NoSuchElementException("Cannot access next double in the vector.");
  }

  @Override
  public float nextFloat() {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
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
    return ArrayVectorUtils.doubleVector(queue);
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
    return Arrays.toString(Arrays.copyOf(queue, size));
  }

  protected int indexOf(final double element) {
    for (int i = 0; i < size; i++) {
      // Double.compare matches NaN and tells 0.0 from -0.0, unlike the >= used by heapCondition.
      if (Double.compare(queue[i], element) == 0) {
        return i;
      }
    }
    return -1;
  }
}
