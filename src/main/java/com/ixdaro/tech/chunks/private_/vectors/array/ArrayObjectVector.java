/*
 * Wraps an Object array as a vector whose slots can hold any value, including null. Reads, writes,
 * fills and copies act on the wrapped array directly. Numeric writes and fills go through
 * writeDouble and fillDouble, so they store boxed Double values, while the numeric copyFrom
 * overloads box each value as its own type. Sorting, arithmetic, top-k, bottom-k and statistics
 * throw the exception built by unsupportedOperation. Binding ids for the class and its block
 * marker are registered with VectorBindings when the class is initialized.
 */
package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.block.impl.ObjectFixedBlockVector;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vector based on an array of {@link Object}.
 *
 */
public final class ArrayObjectVector extends AArrayVector {

  private static final long serialVersionUID = -8750733733922493957L;

  /** Allocation settings of {@code Object} vectors. */
  private static final IAllocationSettings ALLOCATION_SETTINGS =
      VectorsAllocationSettings.createObject();

  /** Wrapped {@code Object} array */
  private final Object[] underlying;

  /**
   * Wraps a {@code Object} array.
   *
   * @param underlying {@code Object} array to wrap
   */
  public ArrayObjectVector(Object[] underlying) {
    // The caller's array is kept itself, so outside changes to it show through this vector.
    this.underlying = Objects.requireNonNull(underlying, "Null value cannot be wrapped.");
  }

  @Override
  public IAllocationSettings getAllocationSettings() {
    return ArrayObjectVector.ALLOCATION_SETTINGS;
  }

  @Override
  public int getComponentType() {
    return ArrayObjectVector.ALLOCATION_SETTINGS.getComponentType();
  }

  /** @return the wrapped {@code Object} array */
  public Object[] getUnderlying() {
    // Returns the live array, so writes through it change this vector.
    return this.underlying;
  }

  @Override
  public ITransientVector sort() {
    // Sorting and element-wise plus and minus throw on every call.
    throw unsupportedOperation();
  }

  @Override
  public void sortInPlace() {
    throw unsupportedOperation();
  }

  @Override
  public void plus(IVector vector) {
    throw unsupportedOperation();
  }

  @Override
  public void minus(IVector vector) {
    throw unsupportedOperation();
  }

  @Override
  public int size() {
    return this.underlying.length;
  }

  @Override
  public Object read(int index) {
    return this.underlying[index];
  }

  @Override
  public void write(int index, Object dst) {
    // Stores the object as given, null included, with no type check against the other slots.
    this.underlying[index] = dst;
  }

  @Override
  public void writeDouble(int index, double value) {
    // The double is boxed to a Double, so read returns a Double after any of the numeric writes
    // below.
    this.underlying[index] = value;
  }

  @Override
  public void writeFloat(int index, float value) {
    this.writeDouble(index, value);
  }

  @Override
  public void writeLong(int index, long value) {
    // Longs pass through double, so values beyond 2^53 in magnitude can round; e.g. 2^53 + 1 is
    // stored as 2^53.
    this.writeDouble(index, value);
  }

  @Override
  public void writeInt(int index, int value) {
    this.writeDouble(index, value);
  }

  @Override
  public void fillInt(int value) {
    this.fillDouble(value);
  }

  @Override
  public void fillInt(int position, int lgth, int v) {
    this.fillDouble(position, lgth, v);
  }

  @Override
  public void fillLong(long value) {
    this.fillDouble(value);
  }

  @Override
  public void fillLong(int position, int lgth, long v) {
    this.fillDouble(position, lgth, v);
  }

  @Override
  public void fillFloat(float value) {
    this.fillDouble(value);
  }

  @Override
  public void fillFloat(int position, int lgth, float v) {
    this.fillDouble(position, lgth, v);
  }

  @Override
  public void fillDouble(double value) {
    // Arrays.fill boxes the value once, so every slot refers to the same Double object.
    Arrays.fill(this.underlying, value);
  }

  @Override
  public void fillDouble(int position, int lgth, double v) {
    // Fills the half-open range [position, position + lgth).
    Arrays.fill(this.underlying, position, position + lgth, v);
  }

  @Override
  public void copyFrom(IVector vector) {
    // Copies vector.size() elements from the start via read. A longer source raises
    // ArrayIndexOutOfBoundsException partway, after the earlier slots were already written.
    final int lgth = vector.size();
    for (int i = 0; i < lgth; i++) {
      this.underlying[i] = vector.read(i);
    }
  }

  @Override
  public void copyFrom(float[] src) {
    final int lgth = src.length;
    for (int i = 0; i < lgth; i++) {
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(long[] src) {
    final int lgth = src.length;
    for (int i = 0; i < lgth; i++) {
      // Each long is autoboxed to a Long here, unlike writeLong and fillLong, which store a
      // Double; the int and float overloads likewise store Integer and Float.
      this.underlying[i] = src[i];
    }
  }

  @Override
  public void copyFrom(int[] src) {
    final int lgth = src.length;
    for (int i = 0; i < lgth; i++) {
      this.underlying[i] = src[i];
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
    int result = 1;
    for (int i = 0; i < length; i++) {
      final var el = this.underlying[position++];
      // Null slots count as 0, giving the same result as Arrays.hashCode(Object[]) over the range.
      final var bits = el == null ? 0 : el.hashCode();
      result = 31 * result + bits;
    }
    return result;
  }

  @Override
  public IRandomAccessVector subVector(final int start, final int length) {
    // A zero length returns the empty vector without checking start.
    if (length == 0) {
      return EmptyVector.emptyVector(getComponentType());
    } else {
      checkIndex(start, length);
      return new ObjectFixedBlockVector<>(this, start, length);
    }
  }

  @Override
  public void reverse() {
    ArrayUtil.reverse(this.underlying);
  }

  @Override
  public IVector cloneOnHeap() {
    return ArrayVectorUtils.objectVector(toArray());
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    throw unsupportedOperation();
  }

  @Override
  public IPrimitiveIterator bottomK(final int k) {
    throw unsupportedOperation();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public int[] topKIndices(int position, int lgth, int k) {
    throw unsupportedOperation();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public int[] bottomKIndices(int position, int lgth, int k) {
    throw unsupportedOperation();
  }

  @Override
  public double average() {
    throw unsupportedOperation();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public double variance() {
    throw unsupportedOperation();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  protected double squaredEuclideanNorm() {
    throw unsupportedOperation();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always
   */
  @Override
  public int quantileIndex(int position, int lgth, double r) {
    throw unsupportedOperation();
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw unsupportedOperation()
   * and methods with a return type still compile without a return statement.
   */
  private UnsupportedOperationException unsupportedOperation() {
    return new UnsupportedOperationException("This operation is not supported on Object vectors.");
  }

  /**
   * The class is registered when it is initialized; getBindingId returns that id.
   */
  private static final int BINDING_ID =
      VectorBindings.addVectorClass(ArrayObjectVector.class);

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /** Marker class under which the block binding of {@link ArrayObjectVector} is registered. */
  public static final class ArrayObjectVectorBlock {}

  /**
   * The marker class gets its own id, distinct from BINDING_ID, for blocks of this vector.
   */
  private static final int BLOCK_BINDING_ID =
      VectorBindings.addVectorClass(ArrayObjectVectorBlock.class);
  @Override
  public int getBlockBindingId() {
    return BLOCK_BINDING_ID;
  }

  @Override
  protected long getArrayFootPrint() {
    // Sized only from the Object element class and the array length; the objects the slots refer
    // to are not passed in.
    return AMemoryStatistic.arrayHeapFootPrint(Object.class, this.underlying.length);
  }
}
