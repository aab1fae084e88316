/*
 * Stores long values in a LongBuffer and implements block operations over absolute index ranges:
 * element reads and writes, bulk copies into primitive arrays, in-place arithmetic, a range hash,
 * and top-k, bottom-k and quantile selection built on bounded heaps. Every loop uses absolute get
 * and put, so the buffer's own position is never moved. Methods that read the buffer first call
 * ActiveCollector.needsFencing(true); write-only paths such as writeLong and the fills do not. int
 * inputs are widened to long, and float or double results are converted from the long methods.
 */
package com.ixdaro.tech.chunks.internal.vectors.buffer.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;

import java.nio.LongBuffer;

public class BufferLongVectorBlock extends ABufferVectorBlock<LongBuffer> {

  public BufferLongVectorBlock(final IAllocationSettings allocationSettings, final LongBuffer buffer) {
    super(allocationSettings, buffer);
  }

  public LongBuffer getBuffer() {
    return this.buffer;
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_LONG;
  }

  @Override
  public void transfer(final int position, final long[] dest) {
    ActiveCollector.needsFencing(true);
    // dest.length, not a count argument, sets how many values are read starting at buffer index
    // position; an index past the buffer's limit throws IndexOutOfBoundsException.
    final int lgth = dest.length;
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      dest[i] = buffer.get(pos);
    }
  }

  @Override
  public void transfer(final int position, final float[] dest) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // Each long is converted to float, which rounds magnitudes above 2^24, e.g. 16777217 is
      // stored as 16777216.
      dest[i] = buffer.get(pos);
    }
  }

  @Override
  public void transfer(final int position, final double[] dest) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // Conversion to double is exact only up to 2^53 in magnitude; larger values are rounded to
      // the nearest double.
      dest[i] = buffer.get(pos);
    }
  }

  @Override
  public Object read(final int position) {
    // The long is autoboxed to a Long.
    return readLong(position);
  }

  @Override
  public long readLong(final int position) {
    ActiveCollector.needsFencing(true);
    return this.buffer.get(position);
  }

  @Override
  public float readFloat(final int position) {
    return readLong(position);
  }

  @Override
  public double readDouble(final int position) {
    return readLong(position);
  }

  @Override
  public void write(final int position, final int[] src) {
    final int lgth = src.length;
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // Each int is widened to long before the put, so negative values keep their sign.
      buffer.put(pos, src[i]);
    }
  }

  @Override
  public void write(final int position, final long[] src) {
    final int lgth = src.length;
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      buffer.put(pos, src[i]);
    }
  }

  @Override
  public void write(final int position, final Object value) {
    // Values that are not a Number are ignored without error; a Double such as 2.9 is stored as 2
    // because longValue truncates.
    if (value instanceof Number number) {
      writeLong(position, number.longValue());
    }
  }

  @Override
  public void writeInt(final int position, final int v) {
    writeLong(position, v);
  }

  @Override
  public void writeLong(final int position, final long v) {
    this.buffer.put(position, v);
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    addLong(position, addedValue);
  }

  @Override
  public void addLong(final int position, final long addedValue) {
    ActiveCollector.needsFencing(true);
    // Read-modify-write through readLong and writeLong; the sum wraps on overflow, e.g.
    // Long.MAX_VALUE + 1 becomes Long.MIN_VALUE.
    writeLong(position, readLong(position) + addedValue);
  }

  @Override
  public void fillLong(int position, int lgth, long v) {
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      buffer.put(pos, v);
    }
  }

  @Override
  public void fillInt(final int position, final int lgth, final int v) {
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // The int is widened to long once per put, so a fill of -1 stores the long -1.
      buffer.put(pos, v);
    }
  }

  @Override
  public void scale(int position, int lgth, int v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // v is promoted to long before multiplying, so the product is computed in 64 bits and wraps
      // only on long overflow.
      buffer.put(pos, v * buffer.get(pos));
    }
  }

  @Override
  public void scale(int position, int lgth, long v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      buffer.put(pos, v * buffer.get(pos));
    }
  }

  @Override
  public void divide(int position, int lgth, int v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // Long division truncates toward zero, e.g. -7 / 2 gives -3; with lgth positive, a zero v
      // throws ArithmeticException before any element is changed.
      buffer.put(pos, buffer.get(pos) / v);
    }
  }

  @Override
  public void divide(int position, int lgth, long v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      buffer.put(pos, buffer.get(pos) / v);
    }
  }

  @Override
  public void translate(int position, int lgth, int v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      // Sums wrap on long overflow, exactly as in addLong.
      buffer.put(pos, v + buffer.get(pos));
    }
  }

  @Override
  public void translate(int position, int lgth, long v) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      buffer.put(pos, v + buffer.get(pos));
    }
  }

  @Override
  public int hashCode(int position, int lgth) {
    ActiveCollector.needsFencing(true);
    // Starting at 1, each long is folded to 32 bits as Long.hashCode does and combined with the
    // multiplier 31, so the result matches Arrays.hashCode over the same values; an empty range
    // returns 1.
    int result = 1;
    LongBuffer buffer = this.buffer;
    long bits;
    int i;
    int pos;
    for (i = 0, pos = position; i < lgth; i++, pos++) {
      bits = buffer.get(pos);
      result = 31 * result + (int) (bits ^ (bits >>> 32));
    }
    return result;
  }

  @Override
  public IPrimitiveIterator topK(int position, int lgth, int k) {
    // The filled min-heap itself is returned as the iterator.
    return topKMinHeapLong(position, lgth, k);
  }

  protected MinHeapLong topKMinHeapLong(int position, int lgth, int k) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    // Each value in the range is offered through tryAdd to a heap of capacity k.
    MinHeapLong h = new MinHeapLong(k);
    long item;
    int end = position + lgth;
    for (int i = position; i < end; i++) {
      item = buffer.get(i);
      h.tryAdd(item);
    }
    return h;
  }

  protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(int position, int lgth, int k) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
    long item;
    int end = position + lgth;
    for (int i = position; i < end; i++) {
      item = buffer.get(i);
      // Indices are stored relative to position, e.g. with position 100 the value at buffer index
      // 103 is recorded as 3.
      h.tryAdd(item, i - position);
    }
    return h;
  }

  @Override
  public IPrimitiveIterator bottomK(int position, int lgth, int k) {
    return bottomKMaxHeapLong(position, lgth, k);
  }

  protected MaxHeapLong bottomKMaxHeapLong(int position, int lgth, int k) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    MaxHeapLong h = new MaxHeapLong(k);
    long item;
    int end = position + lgth;
    for (int i = position; i < end; i++) {
      item = buffer.get(i);
      h.tryAdd(item);
    }

    return h;
  }

  protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(int position, int lgth, int k) {
    ActiveCollector.needsFencing(true);
    LongBuffer buffer = this.buffer;
    MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
    long item;
    int end = position + lgth;
    for (int i = position; i < end; i++) {
      item = buffer.get(i);
      h.tryAdd(item, i - position);

    }
    return h;
  }

  @Override
  public int[] topKIndices(int position, int lgth, int k) {
    MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(int position, int lgth, int k) {
    MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
    return h.getArrayIndices();
  }

  @Override
  public long quantileLong(int position, int lgth, double r) {
    // r must lie in (0, 1]; zero, negative values and values above 1 throw.
    if ((r <= 0) || (r > 1)) {
      throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
    }
    // With lgth 10 and a rank of 8, a top-3 min-heap is built and its root is the eighth value in
    // ascending order; below 0.5 a bottom-rank max-heap is used instead, so the heap stays at most
    // about half the range.
    if (r >= 0.5) {
      return topKMinHeapLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
    } else {
      return bottomKMaxHeapLong(position, lgth, nearestRank(lgth, r)).peek();
    }
  }

  @Override
  public float quantileFloat(int position, int lgth, double v) {
    // The long quantile is converted to float, with the same rounding as the float transfer.
    return quantileLong(position, lgth, v);
  }

  @Override
  public double quantileDouble(int position, int lgth, double v) {
    return quantileLong(position, lgth, v);
  }

  @Override
  public int quantileIndex(int position, int lgth, double r) {
    if ((r <= 0) || (r > 1)) {
      throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
    }
    if (r >= 0.5) {
      // Same rank arithmetic as quantileLong, but returns the offset from position of the chosen
      // value.
      return topKMinHeapWithIndicesLong(position, lgth, lgth - nearestRank(lgth, r) + 1).peekIndex();
    } else {
      return bottomKMaxHeapWithIndicesLong(position, lgth, nearestRank(lgth, r)).peekIndex();
    }
  }

  /**
   * Registered once when the class is initialized; getBlockBindingId returns this id for every
   * instance.
   */
  private static final int BINDING_ID = VectorBindings.addVectorClass(BufferLongVectorBlock.class);

  @Override
  public int getBlockBindingId() {
    return BINDING_ID;
  }
}
