/*
 * Wraps a long array as a mutable vector: reads, writes, fills, element-wise scale, divide and
 * translate, copies and transfers all act directly on the wrapped array, so anyone holding it from
 * getUnderlying sees the changes. Int and Object inputs are widened or converted to long, and
 * float or double outputs are widened from long. Top-k, bottom-k and quantile queries scan a range
 * once into a bounded heap built by the four protected helpers, and quantiles pick the heap side
 * from the requested order. Static binding ids register the class and its block marker with
 * VectorBindings when the class is initialized.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapLongWithIndices;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.LongFixedBlockVector;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vector based on an array of {@code long}.
 *
 */
public final class ArrayLongVector extends AArrayVector {

  private static final long serialVersionUID = 5110L;

  /** Allocation settings of {@code long} vectors. */
  private static final IAllocationSettings ALLOCATION_SETTINGS =
      VectorsAllocationSettings.createLong(-1);

  /** Wrapped {@code long} array */
  private final long[] underlying;

  /**
   * Wraps a {@code long} array.
   *
   * @param underlying {@code long} array to wrap
   */
  public ArrayLongVector(long[] underlying) {
    // The caller's array is kept itself, not a copy, so later changes to it show through this
    // vector.
    this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
  }

  /** @return the wrapped {@code long} array */
  public long[] getUnderlying() {
    // Returns the live array, so writes through it change this vector.
    return this.underlying;
  }

  @Override
  public ITransientVector sort() {
    // Sorts ascending, in signed long order, the array from toLongArray and wraps it in a new
    // vector; sortInPlace instead reorders the wrapped array.
    final long[] a = toLongArray();
    Arrays.sort(a);
    return ArrayVectorUtils.longVector(a);
  }

  @Override
  public void sortInPlace() {
    Arrays.sort(this.underlying);
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return ArrayLongVector.ALLOCATION_SETTINGS;
  }

  @Override
  public int getComponentType() {
    return ArrayLongVector.ALLOCATION_SETTINGS.getComponentType();
  }

  @Override
  public int size() {
    return this.underlying.length;
  }

  @Override
  public Long read(int index) {
    return readLong(index);
  }

  @Override
  public long readLong(int index) {
    return this.underlying[index];
  }

  @Override
  public float readFloat(int index) {
    // Widening to float keeps about 24 bits of precision, so larger magnitudes may round; e.g.
    // 16777217 reads as 16777216.0f.
    return this.underlying[index];
  }

  @Override
  public double readDouble(int index) {
    // Widening to double is exact only up to 2^53 in magnitude; beyond that values may round.
    return this.underlying[index];
  }

  @Override
  public boolean isNull(int position) {
    // A primitive array holds no null values.
    return false;
  }

  @Override
  public void write(int position, int[] src) {
    for (final int item : src) {
      // Each int is widened to long. If src does not fit from position onward, an
      // ArrayIndexOutOfBoundsException is raised after the earlier elements were already written.
      this.underlying[position++] = item;
    }
  }

  @Override
  public void write(int position, long[] src) {
    for (final long item : src) {
      this.underlying[position++] = item;
    }
  }

  @Override
  public void write(int index, Object value) {
    // Any Number is truncated via longValue, e.g. 2.9 becomes 2; null and non-numbers fail the
    // instanceof test and leave the slot unchanged.
    if (value instanceof Number number) {
      this.writeLong(index, number.longValue());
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
  public void addInt(int index, int value) {
    // The addition wraps on overflow, as Java long arithmetic does.
    this.underlying[index] += value;
  }

  @Override
  public void addLong(int index, long value) {
    this.underlying[index] += value;
  }

  @Override
  public void copyTo(long[] dst) {
    // Copies dst.length elements from index 0, so dst may be shorter than the vector but not
    // longer.
    System.arraycopy(this.underlying, 0, dst, 0, dst.length);
  }

  @Override
  public void copyTo(float[] dst) {
    for (int i = 0; i < dst.length; i++) {
      // dst.length sets the count here too, and each value may round to float.
      dst[i] = this.underlying[i];
    }
  }

  @Override
  public void copyTo(double[] dst) {
    for (int i = 0; i < dst.length; i++) {
      dst[i] = this.underlying[i];
    }
  }

  @Override
  public void copyFrom(int[] src) {
    // Overwrites only the first src.length slots; the remaining slots keep their values.
    for (int i = 0; i < src.length; i++) {
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(long[] src) {
    System.arraycopy(src, 0, this.underlying, 0, src.length);
  }

  @Override
  public void fillInt(int value) {
    Arrays.fill(this.underlying, value);
  }

  @Override
  public void fillInt(int position, int lgth, int v) {
    // Fills the half-open range [position, position + lgth); Arrays.fill rejects a range that runs
    // past the array.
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
  public void scale(int v) {
    // Products wrap on overflow; e.g. Long.MAX_VALUE scaled by 2 gives -2.
    final int end = size();
    for (int i = 0; i < end; i++) {
      this.underlying[i] = this.underlying[i] * v;
    }
  }

  @Override
  public void scale(long v) {
    final int end = size();
    for (int i = 0; i < end; i++) {
      this.underlying[i] = this.underlying[i] * v;
    }
  }

  @Override
  public void scale(int position, final int length, final long v) {
    // Touches length elements from position; the only bounds check is the array's own.
    for (int i = 0; i < length; i++) {
      this.underlying[position++] *= v;
    }
  }

  @Override
  public void scale(int position, final int length, final int v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] *= v;
    }
  }

  @Override
  public void divide(long v) {
    // A zero divisor is rejected before any element changes, so the vector stays intact.
    if (v == 0) {
      throw new IllegalArgumentException("Can't divide vector by 0");
    }
    final int end = size();
    for (int i = 0; i < end; i++) {
      // Long division truncates toward zero, e.g. -7 / 2 gives -3.
      this.underlying[i] = this.underlying[i] / v;
    }
  }

  @Override
  public void divide(int v) {
    if (v == 0) {
      throw new IllegalArgumentException("Can't divide vector by 0");
    }
    final int end = size();
    for (int i = 0; i < end; i++) {
      this.underlying[i] = this.underlying[i] / v;
    }
  }

  @Override
  public void divide(int position, final int length, final int v) {
    // The range variants have no zero check, so a zero v raises ArithmeticException from Java
    // integer division at the first element.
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

  @Override
  public void translate(int v) {
    final int end = size();
    for (int i = 0; i < end; i++) {
      // Sums wrap on overflow, as in scale.
      this.underlying[i] = this.underlying[i] + v;
    }
  }

  @Override
  public void translate(long v) {
    final int end = size();
    for (int i = 0; i < end; i++) {
      this.underlying[i] = this.underlying[i] + v;
    }
  }

  @Override
  public void translate(int position, final int length, final int v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] += v;
    }
  }

  @Override
  public void translate(int position, final int length, final long v) {
    for (int i = 0; i < length; i++) {
      this.underlying[position++] += v;
    }
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return hashCode(0, this.underlying.length);
  }

  @Override
  public int hashCode(int position, int length) {

    // Uses the same 31-based fold as Arrays.hashCode(long[]), applied to the range; e.g. a single
    // element 5 gives 31 * 1 + 5 = 36.
    int result = 1;
    for (int i = 0; i < length; i++) {
      result = 31 * result + Long.hashCode(this.underlying[position++]);
    }
    return result;
  }

  @Override
  public IRandomAccessVector subVector(final int start, final int length) {
    // A zero length returns the empty vector before checkIndex runs, so start is not validated in
    // that case; otherwise LongFixedBlockVector wraps this vector with start and length.
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    } else {
      checkIndex(start, length);
      return new LongFixedBlockVector<>(this, start, length);
    }
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    // Only the whole-vector form checks k, through checkIndex(0, k); the ranged form below takes k
    // as given.
    checkIndex(0, k);
    return topK(0, size(), k);
  }

  @Override
  public IPrimitiveIterator topK(int position, int length, int k) {
    // A k of zero returns the empty vector for this component type, cast to the iterator type this
    // method returns.
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    } else {
      return topKMinHeapLong(position, length, k);
    }
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    checkIndex(0, k);
    return bottomK(0, size(), k);
  }

  @Override
  public IPrimitiveIterator bottomK(int position, int length, int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    } else {
      return bottomKMaxHeapLong(position, length, k);
    }
  }

  @Override
  public void reverse() {
    ArrayUtil.reverse(this.underlying);
  }

  @Override
  public IVector cloneOnHeap() {
    return ArrayVectorUtils.longVector(toLongArray());
  }

  @Override
  public void transfer(int position, long[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = this.underlying[position++];
    }
  }

  @Override
  public void transfer(int position, float[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = this.underlying[position++];
    }
  }

  @Override
  public void transfer(int position, double[] dest) {
    for (var i = 0; i < dest.length; i++) {
      dest[i] = this.underlying[position++];
    }
  }

  /**
   * Scans the range once and offers each value to a heap of capacity k, so the cost is one tryAdd
   * per element; the heap itself is the result.
   */
  protected MinHeapLong topKMinHeapLong(int position, int length, int k) {
    final MinHeapLong h = new MinHeapLong(k);
    final int end = position + length;

    for (int i = position; i < end; i++) {
      final long item = this.underlying[i];
      h.tryAdd(item);
    }
    return h;
  }

  protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(int position, int length, int k) {
    final MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
    final int end = position + length;

    for (int i = position; i < end; i++) {
      final long item = this.underlying[i];
      // Indices are stored relative to position, so results count from the start of the range, not
      // of the array; e.g. with position 10, element 13 is stored as 3.
      h.tryAdd(item, i - position);
    }
    return h;
  }

  protected MaxHeapLong bottomKMaxHeapLong(int position, int length, int k) {
    final MaxHeapLong h = new MaxHeapLong(k);
    final int end = position + length;

    for (int i = position; i < end; i++) {
      final long item = this.underlying[i];
      h.tryAdd(item);
    }
    return h;
  }

  protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(int position, int length, int k) {
    final MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
    final int end = position + length;

    for (int i = position; i < end; i++) {
      final long item = this.underlying[i];
      h.tryAdd(item, i - position);
    }
    return h;
  }

  @Override
  public int[] topKIndices(int position, int length, int k) {
    // checkIndex(0, k) checks k against the whole vector, not against length.
    checkIndex(0, k);
    final MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, length, k);
    return h.getArrayIndices();
  }

  @Override
  public int[] bottomKIndices(int position, int length, int k) {
    checkIndex(0, k);
    final MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, length, k);
    return h.getArrayIndices();
  }

  @Override
  public double average() {
    // With size 0 the double division does not throw; it yields NaN or an infinity.
    return (double) sumLong() / (double) size();
  }

  @Override
  protected double squaredEuclideanNorm() {
    double s = 0;

    for (int i = 0; i < size(); i++) {
      final double a = readLong(i);
      // Squares and their sum are computed in double, so large values do not wrap.
      s += a * a;
    }
    return s;
  }

  @Override
  public long quantileLong(double r) {
    return quantileLong(0, size(), r);
  }

  @Override
  public long quantileLong(int position, int length, double r) {
    // Accepts r in (0, 1]: zero and negatives are rejected, but r = 1 is allowed.
    if (r <= 0d || r > 1d) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }

    int k;
    // Orders at or above 0.5 count from the top. With nearest rank n, the n-th smallest value is
    // the (length - n + 1)-th largest; e.g. length 10 and rank 9 give k = 2. Lower orders take
    // rank n from a bottom-k heap, so each heap holds only the values between the quantile and the
    // nearer end, and its root from peek is the result.
    if (r >= 0.5d) {
      k = length - nearestRank(length, r) + 1;
      return topKMinHeapLong(position, length, k).peek();
    } else {
      k = nearestRank(length, r);
      return bottomKMaxHeapLong(position, length, k).peek();
    }
  }

  @Override
  public float quantileFloat(double r) {
    // The long quantile is widened to float and may round.
    return quantileLong(r);
  }

  @Override
  public float quantileFloat(int position, int length, double r) {
    return quantileLong(position, length, r);
  }

  @Override
  public double quantileDouble(double r) {
    return quantileLong(r);
  }

  @Override
  public double quantileDouble(int position, int length, double r) {
    return quantileLong(position, length, r);
  }

  @Override
  public int quantileIndex(int position, int length, double r) {
    if (r <= 0d || r > 1d) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }

    int k;
    if (r >= 0.5d) {
      k = length - nearestRank(length, r) + 1;
      // peekIndex gives the root's index relative to position, as the helper stored it.
      return topKMinHeapWithIndicesLong(position, length, k).peekIndex();
    } else {
      k = nearestRank(length, r);
      return bottomKMaxHeapWithIndicesLong(position, length, k).peekIndex();
    }
  }

  /**
   * The class is registered when it is initialized; getBindingId returns the id that
   * VectorBindings handed out.
   */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(ArrayLongVector.class);

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /** Marker class under which the block binding of {@link ArrayLongVector} is registered. */
  public static final class ArrayLongVectorBlock {}

  /**
   * The marker class has its own registration, so blocks of this vector get an id distinct from
   * BINDING_ID.
   */
  private static final int BLOCK_BINDING_ID =
      VectorBindings.addVectorClass(ArrayLongVectorBlock.class);
  @Override
  public int getBlockBindingId() {
    return BLOCK_BINDING_ID;
  }

  @Override
  protected long getArrayFootPrint() {
    // Counts the heap size of a long array of this length.
    return AMemoryStatistic.arrayHeapFootPrint(long.class, this.underlying.length);
  }
}
