package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;

import java.util.Arrays;
import java.util.NoSuchElementException;

/** A read-only vector of longs that all have the same value, as {@link SameIntegerValueVector} for ints. */
public final class SameLongValueVector extends SameValueVector {

  private static final long serialVersionUID = 60100L;

  private static final int BINDING_ID = VectorBindings.addVectorClass(SameLongValueVector.class);

  static {
    VectorBindingUtils.addUnidirectionalBindings(
        SameLongValueVector.class, SameValueVectorBinding.BINDING_INSTANCE);
  }

  private final long value;

  /**
   * @param size the number of components
   * @param value the value of every component
   */
  public SameLongValueVector(final int size, final long value) {
    super(size, Types.TYPE_LONG);
    this.value = value;
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /**
   * Checks the range, then keeps only the length and the value.
   */
  @Override
  public ITransientVector subVector(final int start, final int length) {
    checkIndex(start, length);
    return new SameLongValueVector(length, value);
  }

  /**
   * A list hash of size Long elements; Long.hashCode folds the two halves together, e.g. value
   * 2^32 hashes to 1.
   */
  @Override
  public int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      result = 31 * result + Long.hashCode(this.value);
    }
    return result;
  }

  /**
   * Boxes the value as a Long.
   */
  @Override
  public Object read(int index) {
    return readLong(index);
  }

  /**
   * Exact only up to 2^53 in magnitude; larger longs round to the nearest double.
   */
  @Override
  public double readDouble(final int index) {
    return value;
  }

  /**
   * Exact only up to 2^24 in magnitude.
   */
  @Override
  public float readFloat(final int index) {
    return value;
  }

  @Override
  public long readLong(final int index) {
    return value;
  }

  /**
   * Derived from the long sum, so a product past the long range wraps before the conversion; e.g.
   * value 2^62 with size 4 gives 0.0.
   */
  @Override
  public double sumDouble() {
    return sumLong();
  }

  @Override
  public float sumFloat() {
    return sumLong();
  }

  /**
   * size is widened to long, and the product wraps on overflow.
   */
  @Override
  public long sumLong() {
    return value * size;
  }

  @Override
  public void copyTo(final double[] dst) {
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public void copyTo(final float[] dst) {
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public void copyTo(final long[] dst) {
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    checkIndex(0, k);
    return new SameLongValuePrimitiveIterator(k, this.value);
  }

  /**
   * Builds a separate array of size longs, 8 bytes per component.
   */
  @Override
  public IVector cloneOnHeap() {
    final long[] values = new long[size];
    Arrays.fill(values, this.value);
    return ArrayVectorUtils.longVector(values);
  }

  /**
   * Exact, with no division, so size 0 still gives the value.
   */
  @Override
  public double average() {
    return value;
  }

  @Override
  public double quantileDouble(double r) {
    return value;
  }

  @Override
  public float quantileFloat(double r) {
    return value;
  }

  @Override
  public long quantileLong(double r) {
    return value;
  }

  /**
   * Only nextLong is overridden; the other accessors throw from the base.
   */
  private static class SameLongValuePrimitiveIterator extends ASameValuePrimitiveIterator {
    private final long value;

    private SameLongValuePrimitiveIterator(final int size, final long value) {
      super(size, Types.TYPE_LONG);
      this.value = value;
    }

    @Override
    public long nextLong() {
      if (hasNext()) {
        size--;
        return value;
      } else {
        throw new NoSuchElementException("Cannot access next long in the vector");
      }
    }

    /**
     * Built from the count left, so it holds only the values not yet given.
     */
    @Override
    public ITransientVector getUnderlyingArray() {
      return new SameLongValueVector(size, value);
    }
  }
}
