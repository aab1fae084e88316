package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/** An off-heap vector of {@code double}s. */
public class DirectDoubleVectorBlock extends ADirectVectorBlock {

  /**
   * Constructor.
   *
   * @param allocationSettings The allocation settings.
   * @param allocator The memory allocator to use.
   */
  public DirectDoubleVectorBlock(
      final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
    super(allocationSettings, allocator);
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_DOUBLE;
  }

  // ------------------------------------------------------------------------------------------------------------------
  // READ
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void transfer(final int position, final float[] dest) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    // Shifting by 3 turns a component index into a byte offset. For example, position 5 starts at
    // byte 40.
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8L) {
      // Narrowing to float rounds the value, and magnitudes beyond the float range become
      // infinity.
      dest[i] = (float) UNSAFE.getDouble(ptr);
    }
  }

  @Override
  public void transfer(final int position, final double[] dest) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8L) {
      dest[i] = UNSAFE.getDouble(ptr);
    }
  }

  @Override
  public double readDouble(final int position) {
    ActiveCollector.needsFencing(true);
    return UNSAFE.getDouble(this.address + (position << 3));
  }

  @Override
  public float readFloat(final int position) {
    // The double is narrowed to float, which can round it.
    return (float) readDouble(position);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // COPY & WRITE
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    cell.writeDouble(readDouble(position));
  }

  @Override
  public void write(final int position, final int[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8L) {
      // Every int converts to double exactly.
      UNSAFE.putDouble(ptr, src[i]);
    }
  }

  @Override
  public void write(final int position, final long[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8L) {
      // A long above 2^53 in magnitude is rounded to the nearest double. For example, 2^53 + 1 is
      // stored as 2^53.
      UNSAFE.putDouble(ptr, src[i]);
    }
  }

  @Override
  public void write(final int position, final double[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 3);
    for (int i = 0; i < lgth; i++, ptr += 8L) {
      UNSAFE.putDouble(ptr, src[i]);
    }
  }

  @Override
  public void writeDouble(final int position, final double v) {
    UNSAFE.putDouble(this.address + (position << 3), v);
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    writeDouble(position, cell.readDouble());
  }

  @Override
  public void addDouble(final int position, final double addedValue) {
    writeDouble(position, readDouble(position) + addedValue);
  }

  @Override
  public void fillDouble(final int position, final int lgth, final double v) {
    long ptr = this.address + (position << 3);
    // The end is the start plus lgth * 8 bytes, so an lgth of 0 writes nothing.
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v);
      ptr += 8L;
    }
  }

  @Override
  public void fillLong(final int position, final int lgth, final long v) {
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      // The long is stored converted to double, with the same rounding as in write(long[]).
      UNSAFE.putDouble(ptr, v);
      ptr += 8L;
    }
  }

  @Override
  public void fillInt(final int position, final int lgth, final int v) {
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v);
      ptr += 8L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final double v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      // Each component is read, multiplied and written back in place.
      UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final long v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      // v is widened to double before the multiplication.
      UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v * UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final double v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final long v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      UNSAFE.putDouble(ptr, v + UNSAFE.getDouble(ptr));
      ptr += 8L;
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // HASH & TOP-K
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public int hashCode(final int position, final int lgth) {
    ActiveCollector.needsFencing(true);
    int result = 1;
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    long bits;
    while (ptr < end) {
      // This matches java.util.Arrays.hashCode(double[]) over the same values, and an empty range
      // gives 1. doubleToLongBits maps every NaN to one bit pattern, while 0.0 and -0.0 keep
      // different bits.
      bits = Double.doubleToLongBits(UNSAFE.getDouble(ptr));
      result = 31 * result + (int) (bits ^ (bits >>> 32));
      ptr += 8L;
    }
    return result;
  }

  @Override
  public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
    return topKMinHeapDouble(position, lgth, k);
  }

  protected MinHeapDouble topKMinHeapDouble(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    // A min-heap bounded to k keeps the k largest values seen, and its root is the smallest of
    // them.
    final MinHeapDouble h = new MinHeapDouble(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      final double item = UNSAFE.getDouble(ptr);
      h.tryAdd(item);
      ptr += 8L;
    }
    return h;
  }

  protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    int i = 0;
    while (ptr < end) {
      final double item = UNSAFE.getDouble(ptr);
      // Indices count from 0 at position, not from the start of the block.
      h.tryAdd(item, i++);
      ptr += 8L;
    }
    return h;
  }

  @Override
  public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
    return bottomKMaxHeapDouble(position, lgth, k);
  }

  protected MaxHeapDouble bottomKMaxHeapDouble(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MaxHeapDouble h = new MaxHeapDouble(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    while (ptr < end) {
      final double item = UNSAFE.getDouble(ptr);
      h.tryAdd(item);
      ptr += 8L;
    }
    return h;
  }

  protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
    long ptr = this.address + (position << 3);
    final long end = ptr + (lgth << 3);
    int i = 0;
    while (ptr < end) {
      final double item = UNSAFE.getDouble(ptr);
      h.tryAdd(item, i++);
      ptr += 8L;
    }
    return h;
  }

  @Override
  public int[] topKIndices(final int position, final int lgth, final int k) {
    final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, lgth, k);
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(final int position, final int lgth, final int k) {
    final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, lgth, k);
    return h.getArrayIndices();
  }

  // ------------------------------------------------------------------------------------------------------------------
  // QUANTILE
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public double quantileDouble(final int position, final int lgth, final double r) {
    // An r in (0, 1] is accepted. Zero and negative values are rejected, and 1 is accepted.
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    // Both branches return the rank-th smallest value. For example, with lgth 10 and r 0.9 the
    // rank is 9, and a min-heap of the 2 largest values has the 9th smallest at its root. With r
    // 0.25 the rank is 3, and a max-heap of the 3 smallest values has the 3rd smallest at its
    // root. Picking the side by r keeps the heap at about half of lgth or less.
    if (r >= 0.5) {
      return topKMinHeapDouble(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
    }
    return bottomKMaxHeapDouble(position, lgth, nearestRank(lgth, r)).peek();
  }

  @Override
  public float quantileFloat(final int position, final int lgth, final double r) {
    return (float) quantileDouble(position, lgth, r);
  }

  @Override
  public int quantileIndex(final int position, final int lgth, final double r) {
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    if (r >= 0.5) {
      // The returned index is relative to position, as in the heap fill.
      return topKMinHeapWithIndicesDouble(position, lgth, lgth - nearestRank(lgth, r) + 1)
          .peekIndex();
    }
    return bottomKMaxHeapWithIndicesDouble(position, lgth, nearestRank(lgth, r)).peekIndex();
  }

  @Override
  public int capacity() {
    // The capacity is bytes divided by 8. For example, 8192 bytes hold 1024 doubles.
    return size >> 3;
  }

  /**
   * The class is registered once during static initialisation, and the returned id identifies this
   * block type to the vector bindings.
   */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(DirectDoubleVectorBlock.class);

  @Override
  public int getBlockBindingId() {
    return BINDING_ID;
  }
}
