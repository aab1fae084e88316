package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapIntegerWithIndices;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/** An off-heap vector of {@code int}s. */
public class DirectIntegerVectorBlock extends ADirectVectorBlock {

  /**
   * Constructor.
   *
   * @param allocationSettings The allocation settings.
   * @param allocator The memory allocator to use.
   */
  public DirectIntegerVectorBlock(
      final IAllocationSettings allocationSettings,
      final INativeMemoryAllocator allocator) {
    super(allocationSettings, allocator);
  }

  @Override
  public int getComponentType() {
    return Types.TYPE_INT;
  }

  @Override
  public void transfer(final int position, final double[] dest) {
    ActiveCollector.needsFencing(true);
    // Shifting by 2 turns a component index into a byte offset. For example, position 5 starts at
    // byte 20.
    long ptr = this.address + (position << 2);
    // The length of dest sets how many components are copied.
    for (int i = 0; i < dest.length; i++, ptr += 4) {
      dest[i] = UNSAFE.getInt(ptr);
    }
  }

  @Override
  public void transfer(final int position, final float[] dest) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    for (int i = 0; i < dest.length; i++, ptr += 4) {
      // An int above 2^24 in magnitude can round as a float. For example, 16777217 becomes
      // 16777216.
      dest[i] = UNSAFE.getInt(ptr);
    }
  }

  @Override
  public void transfer(final int position, final long[] dest) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    for (int i = 0; i < dest.length; i++, ptr += 4) {
      dest[i] = UNSAFE.getInt(ptr);
    }
  }

  @Override
  public void transfer(final int position, final int[] dest) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    for (int i = 0; i < dest.length; i++, ptr += 4) {
      dest[i] = UNSAFE.getInt(ptr);
    }
  }

  @Override
  public int readInt(final int position) {
    ActiveCollector.needsFencing(true);
    return UNSAFE.getInt(this.address + (position << 2));
  }

  @Override
  public long readLong(final int position) {
    // Widening to long is exact.
    return readInt(position);
  }

  @Override
  public float readFloat(final int position) {
    return readInt(position);
  }

  @Override
  public double readDouble(final int position) {
    return readInt(position);
  }

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    cell.writeInt(readInt(position));
  }

  @Override
  public void write(final int position, final int[] src) {
    long ptr = this.address + (position << 2);
    for (int i = 0; i < src.length; i++, ptr += 4) {
      UNSAFE.putInt(ptr, src[i]);
    }
  }

  @Override
  public void writeInt(final int position, final int v) {
    UNSAFE.putInt(this.address + (position << 2), v);
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    writeInt(position, cell.readInt());
  }

  @Override
  public void addInt(final int position, final int addedValue) {
    // The sum wraps on overflow, so Integer.MAX_VALUE + 1 is stored as Integer.MIN_VALUE.
    writeInt(position, readInt(position) + addedValue);
  }

  @Override
  public void fillInt(final int position, final int lgth, final int v) {
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      UNSAFE.putInt(ptr, v);
    }
  }

  @Override
  public void scale(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      // The product is computed in int and wraps on overflow.
      UNSAFE.putInt(ptr, v * UNSAFE.getInt(ptr));
    }
  }

  @Override
  public void divide(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      // Integer division truncates toward zero, so -7 / 2 gives -3. A v of 0 throws
      // ArithmeticException.
      UNSAFE.putInt(ptr, UNSAFE.getInt(ptr) / v);
    }
  }

  @Override
  public void translate(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      UNSAFE.putInt(ptr, v + UNSAFE.getInt(ptr));
    }
  }

  @Override
  public int hashCode(final int position, final int lgth) {
    ActiveCollector.needsFencing(true);
    int result = 1;
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      // This matches java.util.Arrays.hashCode(int[]) over the same values, and an empty range
      // gives 1.
      result = 31 * result + UNSAFE.getInt(ptr);
    }
    return result;
  }

  @Override
  public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
    return topKMinHeapInteger(position, lgth, k);
  }

  protected MinHeapInteger topKMinHeapInteger(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MinHeapInteger h = new MinHeapInteger(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      h.tryAdd(UNSAFE.getInt(ptr));
    }
    return h;
  }

  protected MinHeapIntegerWithIndices topKMinHeapWithIndicesInteger(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MinHeapIntegerWithIndices h = new MinHeapIntegerWithIndices(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    // Indices count from 0 at position, not from the start of the block.
    for (int i = 0; ptr < end; ptr += 4, i++) {
      h.tryAdd(UNSAFE.getInt(ptr), i);
    }
    return h;
  }

  @Override
  public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
    return bottomKMaxHeapInteger(position, lgth, k);
  }

  protected MaxHeapInteger bottomKMaxHeapInteger(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MaxHeapInteger h = new MaxHeapInteger(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (; ptr < end; ptr += 4) {
      h.tryAdd(UNSAFE.getInt(ptr));
    }
    return h;
  }

  protected MaxHeapIntegerWithIndices bottomKMaxHeapWithIndicesInteger(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MaxHeapIntegerWithIndices h = new MaxHeapIntegerWithIndices(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    for (int i = 0; ptr < end; ptr += 4, i++) {
      h.tryAdd(UNSAFE.getInt(ptr), i);
    }
    return h;
  }

  @Override
  public int[] topKIndices(final int position, final int lgth, final int k) {
    return topKMinHeapWithIndicesInteger(position, lgth, k).getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(final int position, final int lgth, final int k) {
    return bottomKMaxHeapWithIndicesInteger(position, lgth, k).getArrayIndices();
  }

  @Override
  public int quantileInt(final int position, final int lgth, final double r) {
    // An r in (0, 1] is accepted. Zero and negative values are rejected, and 1 is accepted.
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    // The rank is computed once and used by both branches, each of which returns the rank-th
    // smallest value. For example, with lgth 4 and r 0.5 the rank is 2, and the min-heap of the 3
    // largest values has the 2nd smallest at its root.
    final int rank = nearestRank(lgth, r);
    if (r >= 0.5) {
      return topKMinHeapInteger(position, lgth, lgth - rank + 1).peek();
    }
    return bottomKMaxHeapInteger(position, lgth, rank).peek();
  }

  @Override
  public long quantileLong(final int position, final int lgth, final double r) {
    return quantileInt(position, lgth, r);
  }

  @Override
  public float quantileFloat(final int position, final int lgth, final double r) {
    // The int result is converted to float, which can round values above 2^24 in magnitude.
    return quantileInt(position, lgth, r);
  }

  @Override
  public double quantileDouble(final int position, final int lgth, final double r) {
    // Every int converts to double exactly.
    return quantileInt(position, lgth, r);
  }

  @Override
  public int quantileIndex(final int position, final int lgth, final double r) {
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    final int rank = nearestRank(lgth, r);
    if (r >= 0.5) {
      return topKMinHeapWithIndicesInteger(position, lgth, lgth - rank + 1).peekIndex();
    }
    return bottomKMaxHeapWithIndicesInteger(position, lgth, rank).peekIndex();
  }

  @Override
  public int capacity() {
    // The capacity is bytes divided by 4. For example, 8192 bytes hold 2048 ints.
    return this.size >> 2;
  }

  /** Id of this block type in the vector bindings, registered once at class load time. */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(DirectIntegerVectorBlock.class);

  @Override
  public int getBlockBindingId() {
    return BINDING_ID;
  }
}
