/*
 * Stores 64-bit integers in a native memory block and reads and writes them through UNSAFE, with
 * element n at address + n * 8. Reads into float or double widen each stored long, and int inputs
 * are widened to long before they are stored. Range operations start a pointer at the first
 * element and advance 8 bytes per element until they reach start + lgth * 8. Top-k, bottom-k and
 * quantile queries pass the range through bounded heaps. Methods that read memory first call
 * ActiveCollector.needsFencing(true), while plain writes and fills do not.
 */
package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

public class DirectLongVectorBlock extends ADirectVectorBlock {

  public DirectLongVectorBlock(
      final IAllocationSettings allocationSettings,
      final INativeMemoryAllocator allocator) {
    super(allocationSettings, allocator);
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_LONG;
  }

  @Override
  public void transfer(
      final int position,
      final double[] dest
  ) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    // The byte offset is position * 8, so position 3 starts at address + 24. The number of
    // elements copied comes from dest.length, not from a separate count.
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8) {
      // Each long is widened to double by assignment, and values above 2^53 in magnitude may be
      // rounded.
      dest[i] = UNSAFE.getLong(ptr);
    }
  }

  @Override
  public void transfer(
      final int position,
      final float[] dest
  ) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8) {
      // Widening long to float keeps only about 24 bits of precision.
      dest[i] = UNSAFE.getLong(ptr);
    }
  }

  @Override
  public void transfer(
      final int position,
      final long[] dest
  ) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8) {
      dest[i] = UNSAFE.getLong(ptr);
    }
  }

  @Override
  public long readLong(final int position) {
    ActiveCollector.needsFencing(true);
    // Every single-element read goes through this method, so each one calls the fencing hook
    // before touching memory.
    return UNSAFE.getLong(this.address + (position << 3));
  }

  @Override
  public float readFloat(final int position) {
    // The long is widened to float, so large values lose their low-order bits.
    return readLong(position);
  }

  @Override
  public double readDouble(final int position) {
    return readLong(position);
  }

  @Override
  public void copyInto(
      final int position,
      final ICellWriter cell
  ) {
    cell.writeLong(readLong(position));
  }

  @Override
  public void write(
      final int position,
      final long[] src
  ) {
    final int lgth = src.length;
    // The count comes from src.length, and the writes start at position with no check against the
    // block's capacity.
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8) {
      UNSAFE.putLong(ptr, src[i]);
    }
  }

  @Override
  public void write(
      final int position,
      final int[] src
  ) {
    final int lgth = src.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8) {
      // Each int is sign-extended to long, so -1 is stored as -1L.
      UNSAFE.putLong(ptr, src[i]);
    }
  }

  @Override
  public void writeLong(
      final int position,
      final long v
  ) {
    UNSAFE.putLong(this.address + (position << 3), v);
  }

  @Override
  public void writeInt(final int position,
      final int value) {
    // The explicit cast widens the value and keeps its sign before the 8-byte store.
    writeLong(position, (long) value);
  }

  @Override
  public void writeFromCell(
      final int position,
      final IReadableCell cell
  ) {
    writeLong(position, cell.readLong());
  }

  @Override
  public void addLong(
      final int position,
      final long addedValue
  ) {
    ActiveCollector.needsFencing(true);
    // The read and the write are separate steps, so the update is not atomic, and a sum past
    // Long.MAX_VALUE wraps around.
    writeLong(position, readLong(position) + addedValue);
  }

  @Override
  public void addInt(
      final int position,
      final int addedValue
  ) {
    ActiveCollector.needsFencing(true);
    // The int widens to long at the call, so the addition is done in 64-bit arithmetic.
    addLong(position, addedValue);
  }

  @Override
  public void fillLong(
      final int position,
      final int lgth,
      final long v
  ) {
    long ptr = this.address + (position << 3);
    // The end is exclusive, so lgth 0 writes nothing and lgth 2 from position 1 writes slots 1 and
    // 2.
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      UNSAFE.putLong(ptr, v);
    }
  }

  @Override
  public void fillInt(
      final int position,
      final int lgth,
      final int v
  ) {
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // The int is sign-extended into every 8-byte slot.
      UNSAFE.putLong(ptr, v);
    }
  }

  @Override
  public void scale(
      final int position,
      final int lgth,
      final long v
  ) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // The product is computed in long arithmetic and wraps on overflow.
      UNSAFE.putLong(ptr, v * UNSAFE.getLong(ptr));
    }
  }

  @Override
  public void scale(
      final int position,
      final int lgth,
      final int v
  ) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // v is promoted to long before multiplying, so v * value is a 64-bit product.
      UNSAFE.putLong(ptr, v * UNSAFE.getLong(ptr));
    }
  }

  @Override
  public void divide(
      final int position,
      final int lgth,
      final long v)
  {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // Integer division truncates toward zero, so -7 / 2 stores -3, and v of 0 throws
      // ArithmeticException partway through the range.
      UNSAFE.putLong(ptr, UNSAFE.getLong(ptr) / v);
    }
  }

  @Override
  public void divide(
      final int position,
      final int lgth,
      final int v)
  {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // The int divisor widens to long, and v of 0 throws ArithmeticException.
      UNSAFE.putLong(ptr, UNSAFE.getLong(ptr) / v);
    }
  }

  @Override
  public void translate(
      final int position,
      final int lgth,
      final long v
  ) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      UNSAFE.putLong(ptr, v + UNSAFE.getLong(ptr));
    }
  }

  @Override
  public void translate(
      final int position,
      final int lgth,
      final int v
  ) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      // The cast makes the addition 64-bit, so an int v cannot overflow before it is added.
      UNSAFE.putLong(ptr, (long) v + UNSAFE.getLong(ptr));
    }
  }

  @Override
  public int hashCode(
      final int position,
      final int lgth
  ) {
    ActiveCollector.needsFencing(true);

    int result = 1;
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      final long bits = UNSAFE.getLong(ptr);
      // This is the same formula as java.util.Arrays.hashCode(long[]), folding each long's upper
      // and lower 32 bits with XOR. For example, a single value 5 gives 31 * 1 + 5 = 36, and an
      // empty range returns 1.
      result = 31 * result + (int) (bits ^ (bits >>> 32));
    }

    return result;
  }

  @Override
  public IPrimitiveIterator topK(
      final int position, final int lgth, final int k) {
    return topKMinHeapLong(position, lgth, k);
  }

  protected MinHeapLong topKMinHeapLong(
      final int position,
      final int lgth,
      final int k
  ) {
    ActiveCollector.needsFencing(true);
    // The heap is sized to k and receives every value in the range through tryAdd, and the caller
    // reads the result from the returned heap.
    final MinHeapLong h = new MinHeapLong(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    for (; ptr < end; ptr += 8) {
      final long item = UNSAFE.getLong(ptr);
      h.tryAdd(item);
    }

    return h;
  }

  protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(
      final int position,
      final int lgth,
      final int k
  ) {
    ActiveCollector.needsFencing(true);
    final MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    // i counts from 0 at position, so the stored indices are relative to the range start, not
    // absolute positions in the block.
    for (int i = 0; ptr < end; ptr += 8, i++) {
      final long item = UNSAFE.getLong(ptr);
      h.tryAdd(item, i);
    }

    return h;
  }

  @Override
  public IPrimitiveIterator bottomK(
      final int position, final int lgth, final int k) {
    return bottomKMaxHeapLong(position, lgth, k);
  }

  protected MaxHeapLong bottomKMaxHeapLong(
      final int location,
      final int lgth,
      final int k
  ) {
    ActiveCollector.needsFencing(true);
    final MaxHeapLong h = new MaxHeapLong(k);
    long ptr = this.address + (location << 3);
    final long end = ptr + (lgth << 3);

    for (; ptr < end; ptr += 8) {
      final long item = UNSAFE.getLong(ptr);
      h.tryAdd(item);
    }

    return h;
  }

  protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(
      final int location,
      final int lgth,
      final int k
  ) {
    ActiveCollector.needsFencing(true);
    final MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
    long ptr = this.address + (location << 3);
    final long end = ptr + (lgth << 3);

    int i = 0;
    // As in the top-k variant, indices are offsets within the scanned range.
    for (; ptr < end; ptr += 8, i++) {
      final long item = UNSAFE.getLong(ptr);
      h.tryAdd(item, i);
    }

    return h;
  }

  @Override
  public int[] topKIndices(
      final int position,
      final int lgth,
      final int k
  ) {
    final MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
    // The indices come from the heap built above, so they are relative to position.
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(
      final int position,
      final int lgth,
      final int k
  ) {
    final MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
    return h.getArrayIndices();
  }

  @Override
  public long quantileLong(
      final int position,
      final int lgth,
      final double r
  ) {
    // r must lie in (0, 1], so r = 1 is accepted and 0 or a negative value throws.
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException("Order of the quantile should "
          + "be greater than zero and less than 1.");
    }
    // For r of 0.5 or more the code scans from the high end, keeping lgth - rank + 1 values and
    // reading the heap's root. For example, lgth 10 with rank 9 keeps 2 values, which bounds the
    // heap to the smaller side of the range.
    if (r >= 0.5) {
      final int rank = nearestRank(lgth, r);
      return topKMinHeapLong(position, lgth, (lgth - rank + 1)).peek();
    }
    final int rank = nearestRank(lgth, r);
    // For r below 0.5, the bottom heap of size rank is used, and its root is the returned value.
    return bottomKMaxHeapLong(position, lgth, rank).peek();
  }

  @Override
  public int quantileIndex(
      final int position,
      final int lgth,
      final double r
  ) {
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException("Order of the quantile should "
          + "be greater than zero and less than 1.");
    }
    if (r >= 0.5) {
      final int rank = nearestRank(lgth, r);
      // The same split as quantileLong is used, but the index returned is relative to position.
      return topKMinHeapWithIndicesLong(position, lgth, (lgth - rank + 1)).peekIndex();
    }
    final int rank = nearestRank(lgth, r);
    return bottomKMaxHeapWithIndicesLong(position, lgth, rank).peekIndex();
  }

  @Override
  public int capacity() {
    // The size is shifted right by 3, that is divided by 8 bytes per long, so 64 gives 8 elements.
    return this.size >> 3;
  }

  // Binding
  @Override
  public int getBlockBindingId() {
    return BINDING_ID;
  }

  /**
   * The class is registered with VectorBindings once, at class initialisation, and the id returned
   * is what getBlockBindingId reports.
   */
  private static final int BINDING_ID = VectorBindings.addVectorClass(DirectLongVectorBlock.class);

}
