/*
 * Models a vector of size identical ints as one int and a size. Reads in all four numeric widths,
 * sums, copies and quantiles are all answered from that value. Loading the class registers its
 * binding id and one-way bindings, through the shared same-value binding, to the sixteen standard
 * vector classes. Each sum variant widens the value before multiplying by size, so the result
 * range depends on which variant is called. Top-k uses a nested iterator that counts down the
 * copies still to return.
 */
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

/** A vector containing a unique value. */
public final class SameIntegerValueVector extends SameValueVector {

  private static final long serialVersionUID = 60100L;

  /** The binding ID for this type */
  private static final int BINDING_ID = VectorBindings.addVectorClass(SameIntegerValueVector.class);

  static {
    VectorBindingUtils.addUnidirectionalBindings(
        SameIntegerValueVector.class, SameValueVectorBinding.BINDING_INSTANCE);
  }

  /** The value of the vector. */
  private final int value;

  /**
   * Constructor.
   *
   * @param size Size of the vector.
   * @param value Value of the vector.
   */
  public SameIntegerValueVector(final int size, final int value) {
    super(size, Types.TYPE_INT);
    this.value = value;
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  @Override
  public ITransientVector subVector(final int start, final int length) {
    checkIndex(start, length);
    return new SameIntegerValueVector(length, value);
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      // Same recurrence as Arrays.hashCode on an int array of size copies; size 3 with value 2
      // steps through 33, 1025 and 31777.
      result = 31 * result + this.value;
    }
    return result;
  }

  @Override
  public Object read(int index) {
    return readInt(index);
  }

  @Override
  public double readDouble(final int index) {
    return value;
  }

  @Override
  public float readFloat(final int index) {
    // Converting to float can round ints above 2^24 in magnitude, while the double and long reads
    // are exact.
    return value;
  }

  @Override
  public long readLong(final int index) {
    return value;
  }

  @Override
  public int readInt(final int index) {
    return value;
  }

  @Override
  public double sumDouble() {
    // Computed in double, so the int wraparound of sumInt does not apply here.
    return (double) value * size;
  }

  @Override
  public float sumFloat() {
    // The cast makes the multiply happen in float, so large products lose their low digits.
    return (float) value * size;
  }

  @Override
  public long sumLong() {
    // Widening to long before the multiply keeps the product exact; 2_000_000_000 with size 2
    // gives 4_000_000_000.
    return (long) value * size;
  }

  @Override
  public int sumInt() {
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
  public void copyTo(final int[] dst) {
    // Each copyTo overload writes only dst[0, size) and throws ArrayIndexOutOfBoundsException if
    // dst is shorter than size.
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    checkIndex(0, k);
    // Since all entries are equal, the top k are k copies of the value once checkIndex accepts the
    // range from 0.
    return new SameIntegerValuePrimitiveIterator(k, this.value);
  }

  @Override
  public IVector cloneOnHeap() {
    final int[] values = new int[size];
    Arrays.fill(values, this.value);
    return ArrayVectorUtils.intVector(values);
  }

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
    // Every quantile order maps to the same value, because all entries are equal.
    return value;
  }

  @Override
  public int quantileInt(double r) {
    return value;
  }

  /**
   * An {@link IPrimitiveIterator iterator} for accessing top k values from a {@link
   * SameIntegerValueVector} .
   */
  private static class SameIntegerValuePrimitiveIterator extends ASameValuePrimitiveIterator {

    private final int value;

    /**
     * Constructor.
     *
     * @param size Size of the vector.
     * @param value Value of the vector.
     */
    private SameIntegerValuePrimitiveIterator(final int size, final int value) {
      super(size, Types.TYPE_INT);
      this.value = value;
    }

    @Override
    public int nextInt() {
      if (hasNext()) {
        // Counting down here lets getUnderlyingArray return a vector holding only the copies not
        // yet taken.
        size--;
        return value;
      } else {
        throw new NoSuchElementException("Cannot access next int in the vector");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      return new SameIntegerValueVector(size, value);
    }
  }
}
