/*
 * Stores a vector of floats in native memory, with element i at the inherited base address plus
 * i*4 bytes. Bulk reads, writes, fills, scaling and translation walk a raw pointer in 4-byte steps
 * through Unsafe, and int or long inputs are converted to float on each store. Most methods that
 * read stored values first call ActiveCollector.needsFencing(true). Top-k, bottom-k and quantile
 * queries stream a range through a heap bounded to k entries and read its root. Positions and
 * lengths are never checked against capacity, so callers must keep every range inside the
 * allocated block.
 */
package com.ixdaro.tech.chunks.internal.vectors.direct.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapFloatWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapFloatWithIndices;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/** An off-heap vector of {@code float}s. */
public class DirectFloatVectorBlock extends ADirectVectorBlock {

  /**
   * Constructor.
   *
   * @param allocationSettings The allocation settings.
   * @param allocator The memory allocator to use.
   */
  public DirectFloatVectorBlock(
      final IAllocationSettings allocationSettings, final INativeMemoryAllocator allocator) {
    super(allocationSettings, allocator);
  }

  @Override
  public int getComponentType() {
    // Tells generic callers this block holds floats, so typed accessors such as readFloat and
    // writeFloat are the native ones here.
    return Types.TYPE_FLOAT;
  }

  // ------------------------------------------------------------------------------------------------------------------
  // READ
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void transfer(final int position, final double[] dest) {
    // Marks native access to ActiveCollector before any raw read; the other read paths in this
    // class make the same call first.
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    // The shift turns an element index into a byte offset, so position 3 starts at address + 12;
    // it is evaluated as an int, so position must stay below 2^29 to avoid overflow. dest.length
    // alone sets how many elements are copied.
    long ptr = this.address + (position << 2);
    for (int i = 0; i < lgth; i++, ptr += 4L) {
      // Each float widens exactly to double.
      dest[i] = UNSAFE.getFloat(ptr);
    }
  }

  @Override
  public void transfer(final int position, final float[] dest) {
    ActiveCollector.needsFencing(true);
    final int lgth = dest.length;
    long ptr = this.address + (position << 2);
    for (int i = 0; i < lgth; i++, ptr += 4L) {
      dest[i] = UNSAFE.getFloat(ptr);
    }
  }

  @Override
  public float readFloat(final int position) {
    ActiveCollector.needsFencing(true);
    return UNSAFE.getFloat(this.address + (position << 2));
  }

  @Override
  public double readDouble(final int position) {
    // Widening happens after readFloat, which already does the fencing call.
    return readFloat(position);
  }

  // ------------------------------------------------------------------------------------------------------------------
  // COPY & WRITE
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    // Goes through readFloat so the cell receives the same fenced read as a direct caller would.
    cell.writeFloat(readFloat(position));
  }

  @Override
  public void write(final int position, final int[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 2);
    for (int i = 0; i < lgth; i++, ptr += 4L) {
      // Each int is converted to the nearest float, so values above 2^24 can round, for example
      // 16777217 is stored as 16777216.
      UNSAFE.putFloat(ptr, src[i]);
    }
  }

  @Override
  public void write(final int position, final long[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 2);
    for (int i = 0; i < lgth; i++, ptr += 4L) {
      // Longs are rounded to the nearest float in the same way, losing precision for large
      // magnitudes.
      UNSAFE.putFloat(ptr, src[i]);
    }
  }

  @Override
  public void write(final int position, final float[] src) {
    ActiveCollector.needsFencing(true);
    final int lgth = src.length;
    long ptr = this.address + (position << 2);
    for (int i = 0; i < lgth; i++, ptr += 4L) {
      UNSAFE.putFloat(ptr, src[i]);
    }
  }

  @Override
  public void writeFloat(final int position, final float v) {
    UNSAFE.putFloat(this.address + (position << 2), v);
  }

  @Override
  public void writeFromCell(final int position, final IReadableCell cell) {
    writeFloat(position, cell.readFloat());
  }

  @Override
  public void addFloat(final int position, final float addedValue) {
    // The read and the write are two separate native accesses, so the addition is not atomic with
    // respect to other writers of the same slot.
    writeFloat(position, readFloat(position) + addedValue);
  }

  @Override
  public void fillFloat(final int position, final int lgth, final float v) {
    long ptr = this.address + (position << 2);
    // end is exclusive: position 2 with lgth 3 covers bytes 8 to 20, elements 2, 3 and 4, and lgth
    // 0 or below writes nothing.
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      UNSAFE.putFloat(ptr, v);
      ptr += 4L;
    }
  }

  @Override
  public void fillLong(final int position, final int lgth, final long v) {
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      // The long is converted to float on every store, with the same rounding as the long write
      // path.
      UNSAFE.putFloat(ptr, v);
      ptr += 4L;
    }
  }

  @Override
  public void fillInt(final int position, final int lgth, final int v) {
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      UNSAFE.putFloat(ptr, v);
      ptr += 4L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final float v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      // Each element is replaced in place by its product with v, computed in float precision.
      UNSAFE.putFloat(ptr, v * UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final long v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      // Binary promotion converts the long factor to float before multiplying, so a large v is
      // rounded first.
      UNSAFE.putFloat(ptr, v * UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  @Override
  public void scale(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      // The int factor is likewise converted to float, so the product is computed in float
      // precision.
      UNSAFE.putFloat(ptr, v * UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final float v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      // Adds v to each element in place; the int and long overloads below convert v to float
      // before the sum.
      UNSAFE.putFloat(ptr, v + UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final long v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      UNSAFE.putFloat(ptr, v + UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  @Override
  public void translate(final int position, final int lgth, final int v) {
    ActiveCollector.needsFencing(true);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      UNSAFE.putFloat(ptr, v + UNSAFE.getFloat(ptr));
      ptr += 4L;
    }
  }

  // ------------------------------------------------------------------------------------------------------------------
  // HASH & TOP-K
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public int hashCode(final int position, final int lgth) {
    ActiveCollector.needsFencing(true);
    // Uses the same 31-based recurrence over floatToIntBits as java.util.Arrays.hashCode(float[]),
    // so an empty range gives 1 and every NaN hashes alike.
    int result = 1;
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    int bits;
    while (ptr < end) {
      bits = Float.floatToIntBits(UNSAFE.getFloat(ptr));
      result = 31 * result + bits;
      ptr += 4L;
    }
    return result;
  }

  @Override
  public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
    // The heap is returned directly as the iterator over the selected values.
    return topKMinHeapFloat(position, lgth, k);
  }

  protected MinHeapFloat topKMinHeapFloat(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    // A min heap bounded to k; quantileFloat reads its root with peek as the value at rank k from
    // the top.
    final MinHeapFloat h = new MinHeapFloat(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      final float item = UNSAFE.getFloat(ptr);
      h.tryAdd(item);
      ptr += 4L;
    }
    return h;
  }

  protected MinHeapFloatWithIndices topKMinHeapWithIndicesFloat(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MinHeapFloatWithIndices h = new MinHeapFloatWithIndices(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    // i counts from the start of the range, so the stored indices are relative to position, not
    // absolute slots.
    int i = 0;
    while (ptr < end) {
      final float item = UNSAFE.getFloat(ptr);
      h.tryAdd(item, i++);
      ptr += 4L;
    }
    return h;
  }

  @Override
  public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
    return bottomKMaxHeapFloat(position, lgth, k);
  }

  protected MaxHeapFloat bottomKMaxHeapFloat(final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    // A max heap bounded to k; its root is read as the value at rank k from the bottom.
    final MaxHeapFloat h = new MaxHeapFloat(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    while (ptr < end) {
      final float item = UNSAFE.getFloat(ptr);
      h.tryAdd(item);
      ptr += 4L;
    }
    return h;
  }

  protected MaxHeapFloatWithIndices bottomKMaxHeapWithIndicesFloat(
      final int position, final int lgth, final int k) {
    ActiveCollector.needsFencing(true);
    final MaxHeapFloatWithIndices h = new MaxHeapFloatWithIndices(k);
    long ptr = this.address + (position << 2);
    final long end = ptr + (lgth << 2);
    int i = 0;
    while (ptr < end) {
      final float item = UNSAFE.getFloat(ptr);
      h.tryAdd(item, i++);
      ptr += 4L;
    }
    return h;
  }

  @Override
  public int[] topKIndices(final int position, final int lgth, final int k) {
    final MinHeapFloatWithIndices h = topKMinHeapWithIndicesFloat(position, lgth, k);
    // Indices come back relative to position, as recorded by the heap fill.
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(final int position, final int lgth, final int k) {
    final MaxHeapFloatWithIndices h = bottomKMaxHeapWithIndicesFloat(position, lgth, k);
    return h.getArrayIndices();
  }

  // ------------------------------------------------------------------------------------------------------------------
  // QUANTILE
  // ------------------------------------------------------------------------------------------------------------------

  @Override
  public float quantileFloat(final int position, final int lgth, final double r) {
    // Accepts r in (0, 1], so r equal to 1 passes despite the message wording.
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    // Picks the side that keeps the heap no larger than about half the range; for lgth 10, if
    // nearestRank gives 9, k is 2 and the root, the second largest, is the 9th smallest.
    if (r >= 0.5) {
      return topKMinHeapFloat(position, lgth, lgth - nearestRank(lgth, r) + 1).peek();
    }
    // For r below one half the rank-th smallest is read from a max heap of that size, for example
    // rank 3 keeps the three smallest and returns the largest of them.
    return bottomKMaxHeapFloat(position, lgth, nearestRank(lgth, r)).peek();
  }

  @Override
  public double quantileDouble(final int position, final int lgth, final double r) {
    return quantileFloat(position, lgth, r);
  }

  @Override
  public int quantileIndex(final int position, final int lgth, final double r) {
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    if (r >= 0.5) {
      // Same rank selection as quantileFloat, but it returns the offset within the range of the
      // chosen element.
      return topKMinHeapWithIndicesFloat(position, lgth, lgth - nearestRank(lgth, r) + 1)
          .peekIndex();
    }
    return bottomKMaxHeapWithIndicesFloat(position, lgth, nearestRank(lgth, r)).peekIndex();
  }

  @Override
  public int capacity() {
    // size counts bytes here, so 4096 bytes hold 1024 floats.
    return size >> 2;
  }

  /**
   * Registered once during class initialization; getBlockBindingId hands back this id for every
   * instance.
   */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(DirectFloatVectorBlock.class);

  @Override
  public int getBlockBindingId() {
    return BINDING_ID;
  }
}
