package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.DoubleFixedBlockVector;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vector based on an array of {@code double}.
 */
public final class ArrayDoubleVector extends AArrayVector {

  private static final long serialVersionUID = 5110L;

  /** Allocation settings of {@code double} vectors. */
  private static final IAllocationSettings ALLOCATION_SETTINGS =
      VectorsAllocationSettings.createDouble(-1);

  /** Wrapped {@code double} array */
  private final double[] underlying;

  /**
   * Wraps a {@code double} array.
   *
   * @param underlying {@code double} array to wrap
   */
  public ArrayDoubleVector(double[] underlying) {
    // The array is wrapped as given, not copied; a null array throws NullPointerException with
    // this message.
    this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
  }

  /** @return the wrapped {@code double} array */
  public double[] getUnderlying() {
    // This is the live array: writes to it change the vector, and the other way round.
    return this.underlying;
  }

  @Override
  public ITransientVector sort() {
    // Arrays.sort puts NaN last and -0.0 before 0.0.
    final double[] a = toDoubleArray();
    Arrays.sort(a);
    return ArrayVectorUtils.doubleVector(a);
  }

  /**
   * Reorders the wrapped array itself, so anyone holding it sees the new order.
   */
  @Override
  public void sortInPlace() {
    Arrays.sort(this.underlying);
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return ArrayDoubleVector.ALLOCATION_SETTINGS;
  }

  @Override
  public int getComponentType() {
    return ArrayDoubleVector.ALLOCATION_SETTINGS.getComponentType();
  }

  @Override
  public int size() {
    // The size is the array length and never changes.
    return this.underlying.length;
  }

  @Override
  public Double read(int index) {
    return readDouble(index);
  }

  @Override
  public double readDouble(int index) {
    return this.underlying[index];
  }

  /**
   * Narrows to float, rounding to the nearest float.
   */
  @Override
  public float readFloat(int index) {
    return (float) this.underlying[index];
  }

  /**
   * Truncates toward zero; NaN gives 0, and values past the long range clamp to its bounds.
   */
  @Override
  public long readLong(int index) {
    return (long) this.underlying[index];
  }

  /**
   * Same narrowing for int: e.g. -2.9 gives -2 and 1e10 gives Integer.MAX_VALUE.
   */
  @Override
  public int readInt(int index) {
    return (int) this.underlying[index];
  }

  @Override
  public boolean isNull(int position) {
    return false;
  }

  @Override
  public void write(int position, int[] src) {
    for (final int item : src) {
      this.underlying[position++] = item;
    }
  }

  /**
   * Longs past 2^53 in magnitude round to the nearest double.
   */
  @Override
  public void write(int position, long[] src) {
    for (final long item : src) {
      this.underlying[position++] = item;
    }
  }

  @Override
  public void write(int position, float[] src) {
    for (final float item : src) {
      this.underlying[position++] = item;
    }
  }

  /**
   * System.arraycopy checks the bounds before copying, so a range past the end throws with nothing
   * written; the loops above may write a prefix first.
   */
  @Override
  public void write(int position, double[] src) {
    System.arraycopy(src, 0, this.underlying, position, src.length);
  }

  @Override
  public void write(int index, Object value) {
    // A value that is not a Number, null included, is ignored and the slot keeps its old value.
    if (value instanceof Number number) {
      this.writeDouble(index, number.doubleValue());
    }
  }

  @Override
  public void writeInt(int index, int value) {
    this.underlying[index] = value;
  }

  @Override
  public void writeLong(int index, long value) {
    this.underlying[index] = value;
  }

  @Override
  public void writeFloat(int index, float value) {
    this.underlying[index] = value;
  }

  @Override
  public void writeDouble(int index, double value) {
    this.underlying[index] = value;
  }

  /**
   * The compound assignment adds in double and stores the result; the same holds for the other
   * adders.
   */
  @Override
  public void addInt(int index, int value) {
    this.underlying[index] += value;
  }

  @Override
  public void addLong(int index, long value) {
    this.underlying[index] += value;
  }

  @Override
  public void addFloat(int index, float value) {
    this.underlying[index] += value;
  }

  @Override
  public void addDouble(int index, double value) {
    this.underlying[index] += value;
  }

  /**
   * Copies dst.length components from index 0, so dst must not be longer than this vector.
   */
  @Override
  public void copyTo(double[] dst) {
    System.arraycopy(this.underlying, 0, dst, 0, dst.length);
  }

  /**
   * Each component is narrowed by the same casts as the read methods.
   */
  @Override
  public void copyTo(float[] dst) {
    for (int i = 0; i < dst.length; i++) {
      dst[i] = (float) this.underlying[i];
    }
  }

  @Override
  public void copyTo(long[] dst) {
    for (int i = 0; i < dst.length; i++) {
      dst[i] = (long) this.underlying[i];
    }
  }

  @Override
  public void copyTo(int[] dst) {
    for (int i = 0; i < dst.length; i++) {
      dst[i] = (int) this.underlying[i];
    }
  }

  /**
   * Fills the first src.length components and leaves the rest as they were.
   */
  @Override
  public void copyFrom(int[] src) {
    for (int i = 0; i < src.length; i++) {
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(long[] src) {
    for (int i = 0; i < src.length; i++) {
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(float[] src) {
    for (int i = 0; i < src.length; i++) {
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(double[] src) {
    System.arraycopy(src, 0, this.underlying, 0, src.length);
  }

  @Override
  public void fillInt(int value) {
    Arrays.fill(this.underlying, value);
  }

  /**
   * The end position + lgth is excluded; Arrays.fill throws IllegalArgumentException if lgth is
   * negative and ArrayIndexOutOfBoundsException if the range leaves the array.
   */
  @Override
  public void fillInt(int position, int lgth, int v) {
    Arrays.fill(this.underlying, position, position + lgth, v);
  }

  @Override
  public void fillLong(long value) {
    Arrays.fill(this.underlying, value);
  }

  @Override
  public void fillLong(int position, int lgth, long v) {
    Arrays.fill(this.underlying, position, position + lgth, v);
  }

  @Override
  public void fillFloat(float value) {
    Arrays.fill(this.underlying, value);
  }

  @Override
  public void fillFloat(int position, int lgth, float v) {
    Arrays.fill(this.underlying, position, position + lgth, v);
  }

  @Override
  public void fillDouble(double value) {
    Arrays.fill(this.underlying, value);
  }

  @Override
  public void fillDouble(int position, int lgth, double v) {
    Arrays.fill(this.underlying, position, position + lgth, v);
  }

  /**
   * Every whole-vector and range form widens the factor to double and ends in the double range
   * form.
   */
  @Override
  public void scale(int v) {
    scale(0, size(), (double) v);
  }

  /**
   * A long factor past 2^53 in magnitude is rounded by the widening.
   */
  @Override
  public void scale(long v) {
    scale(0, size(), (double) v);
  }

  @Override
  public void scale(float v) {
    scale(0, size(), (double) v);
  }

  @Override
  public void scale(double v) {
    scale(0, size(), v);
  }

  @Override
  public void scale(int position, final int length, final int v) {
    scale(position, length, (double) v);
  }

  @Override
  public void scale(int position, final int length, final long v) {
    scale(position, length, (double) v);
  }

  @Override
  public void scale(int position, final int length, final float v) {
    scale(position, length, (double) v);
  }

  /**
   * Works in place on the array; position advances with each component.
   */
  @Override
  public void scale(int position, final int length, final double v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] *= v;
    }
  }

  /**
   * On doubles a division by 0 gives an infinity or NaN rather than an exception; this check makes
   * it an IllegalArgumentException.
   */
  @Override
  public void divide(long v) {
    if (v == 0) {
      throw new IllegalArgumentException("Can't divide vector by 0");
    }
    divide(0, size(), v);
  }

  @Override
  public void divide(int v) {
    if (v == 0) {
      throw new IllegalArgumentException("Can't divide vector by 0");
    }
    divide(0, size(), v);
  }

  /**
   * v is widened to double, so the division keeps fractions: 7.0 / 2 gives 3.5.
   */
  @Override
  public void divide(int position, final int length, final int v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] /= v;
    }
  }

  @Override
  public void divide(int position, final int length, final long v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] /= v;
    }
  }

  /**
   * All forms widen the offset to double and end in the double range form.
   */
  @Override
  public void translate(int v) {
    translate(0, size(), (double) v);
  }

  @Override
  public void translate(long v) {
    translate(0, size(), (double) v);
  }

  @Override
  public void translate(float v) {
    translate(0, size(), (double) v);
  }

  @Override
  public void translate(double v) {
    translate(0, size(), v);
  }

  @Override
  public void translate(int position, final int length, final int v) {
    translate(position, length, (double) v);
  }

  @Override
  public void translate(int position, final int length, final long v) {
    translate(position, length, (double) v);
  }

  @Override
  public void translate(int position, final int length, final float v) {
    translate(position, length, (double) v);
  }

  @Override
  public void translate(int position, final int length, final double v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] += v;
    }
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  /**
   * Covers the whole array through the range form.
   */
  @Override
  public int hashCode() {
    return hashCode(0, this.underlying.length);
  }

  @Override
  public int hashCode(int position, int length) {
    // Same formula as Arrays.hashCode(double[]) over the range.
    int result = 1;
    for (int i = 0; i < length; i++) {
      result = 31 * result + Double.hashCode(this.underlying[position++]);
    }
    return result;
  }

  @Override
  public IRandomAccessVector subVector(final int start, final int length) {
    // A zero length gives an empty vector of the same component type instead of a block view.
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    } else {
      checkIndex(start, length);
      return new DoubleFixedBlockVector<>(this, start, length);
    }
  }

  /**
   * k is checked against the size here, before the range form runs.
   */
  @Override
  public IPrimitiveIterator topK(int k) {
    checkIndex(0, k);
    return topK(0, size(), k);
  }

  /**
   * The cast requires the empty vector to also be an IPrimitiveIterator.
   */
  @Override
  public IPrimitiveIterator topK(int position, int length, int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    } else {
      return topKMinHeapDouble(position, length, k);
    }
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    checkIndex(0, k);
    return bottomK(0, size(), k);
  }

  /**
   * The k smallest come from a max-heap of capacity k, whose root is the k-th smallest.
   */
  @Override
  public IPrimitiveIterator bottomK(int position, int length, int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    } else {
      return bottomKMaxHeapDouble(position, length, k);
    }
  }

  /**
   * Reverses the wrapped array in place.
   */
  @Override
  public void reverse() {
    ArrayUtil.reverse(this.underlying);
  }

  @Override
  public IVector cloneOnHeap() {
    return ArrayVectorUtils.doubleVector(toDoubleArray());
  }

  /**
   * Transfers narrow with the same casts as the read methods; the double form uses
   * System.arraycopy from position.
   */
  @Override
  public void transfer(int position, long[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = (long) this.underlying[position++];
    }
  }

  @Override
  public void transfer(int position, int[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = (int) this.underlying[position++];
    }
  }

  @Override
  public void transfer(int position, float[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = (float) this.underlying[position++];
    }
  }

  @Override
  public void transfer(int position, double[] dest) {
    System.arraycopy(this.underlying, position, dest, 0, dest.length);
  }

  protected MinHeapDouble topKMinHeapDouble(int position, int length, int k) {
    // The min-heap holds at most k values; its root is the k-th largest value seen.
    final MinHeapDouble h = new MinHeapDouble(k);
    final int end = position + length;
    for (int i = position; i < end; i++) {
      h.tryAdd(this.underlying[i]);
    }
    return h;
  }

  protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(int position, int length, int k) {
    final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
    final int end = position + length;
    for (int i = position; i < end; i++) {
      // Indices are stored relative to position.
      h.tryAdd(this.underlying[i], i - position);
    }
    return h;
  }

  /**
   * The max-heap holds at most k values; its root is the k-th smallest value seen.
   */
  protected MaxHeapDouble bottomKMaxHeapDouble(int position, int length, int k) {
    final MaxHeapDouble h = new MaxHeapDouble(k);
    final int end = position + length;
    for (int i = position; i < end; i++) {
      h.tryAdd(this.underlying[i]);
    }
    return h;
  }

  /**
   * Indices are relative to position, as in the top k form.
   */
  protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(int position, int length, int k) {
    final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
    final int end = position + length;
    for (int i = position; i < end; i++) {
      h.tryAdd(this.underlying[i], i - position);
    }
    return h;
  }

  /**
   * The returned indices are relative to position.
   */
  @Override
  public int[] topKIndices(int position, int length, int k) {
    checkIndex(0, k);
    final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, length, k);
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(int position, int length, int k) {
    checkIndex(0, k);
    final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, length, k);
    return h.getArrayIndices();
  }

  /**
   * Sums left to right in double; an empty array gives 0.0, and any NaN gives NaN.
   */
  @Override
  public double sumDouble() {
    double s = 0d;
    for (final double item : this.underlying) {
      s += item;
    }
    return s;
  }

  @Override
  public double average() {
    // An empty vector gives 0.0 / 0.0, which is NaN, not an exception.
    return sumDouble() / size();
  }

  /**
   * Sum of squares in double; an infinite or NaN component makes the result infinite or NaN.
   */
  @Override
  protected double squaredEuclideanNorm() {
    double s = 0d;
    for (final double a : this.underlying) {
      s += a * a;
    }
    return s;
  }

  @Override
  public double quantileDouble(double r) {
    return quantileDouble(0, size(), r);
  }

  @Override
  public double quantileDouble(int position, int length, double r) {
    // r must lie in (0, 1]; r = 1 is accepted and gives the maximum.
    if (r <= 0d || r > 1d) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    // Picks the heap holding fewer values. e.g. length 10 and r 0.9 give nearest rank 9, so k = 10
    // - 9 + 1 = 2 and the root of the top 2 is the 9th smallest; r 0.25 gives rank 3, the root of
    // the bottom 3.
    if (r >= 0.5d) {
      final int k = length - nearestRank(length, r) + 1;
      return topKMinHeapDouble(position, length, k).peek();
    } else {
      final int k = nearestRank(length, r);
      return bottomKMaxHeapDouble(position, length, k).peek();
    }
  }

  /**
   * Narrowing casts of the double quantile, with the same rounding and truncation as the read
   * methods.
   */
  @Override
  public float quantileFloat(double r) {
    return (float) quantileDouble(r);
  }

  @Override
  public float quantileFloat(int position, int length, double r) {
    return (float) quantileDouble(position, length, r);
  }

  @Override
  public long quantileLong(double r) {
    return (long) quantileDouble(r);
  }

  @Override
  public long quantileLong(int position, int length, double r) {
    return (long) quantileDouble(position, length, r);
  }

  @Override
  public int quantileInt(double r) {
    return (int) quantileDouble(r);
  }

  @Override
  public int quantileInt(int position, int length, double r) {
    return (int) quantileDouble(position, length, r);
  }

  /**
   * Same choice of heap as quantileDouble; the index is relative to position, which AArrayVector
   * adds back.
   */
  @Override
  public int quantileIndex(int position, int length, double r) {
    if (r <= 0d || r > 1d) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }
    if (r >= 0.5d) {
      final int k = length - nearestRank(length, r) + 1;
      return topKMinHeapWithIndicesDouble(position, length, k).peekIndex();
    } else {
      final int k = nearestRank(length, r);
      return bottomKMaxHeapWithIndicesDouble(position, length, k).peekIndex();
    }
  }

  /** Id under which this class is registered in {@link VectorBindings}. */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(ArrayDoubleVector.class);

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /** Marker class under which the block binding of {@link ArrayDoubleVector} is registered. */
  public static final class ArrayDoubleVectorBlock {}

  /** Id under which block views of this class are registered in {@link VectorBindings}. */
  private static final int BLOCK_BINDING_ID =
      VectorBindings.addVectorClass(ArrayDoubleVectorBlock.class);

  /**
   * Block views get an id of their own, registered under the marker class, apart from the vector
   * id.
   */
  @Override
  public int getBlockBindingId() {
    return BLOCK_BINDING_ID;
  }

  /**
   * Heap size of a double array of the wrapped length.
   */
  @Override
  protected long getArrayFootPrint() {
    return AMemoryStatistic.arrayHeapFootPrint(double.class, this.underlying.length);
  }
}
