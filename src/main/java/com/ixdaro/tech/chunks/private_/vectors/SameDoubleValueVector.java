/*
 * Represents a vector of size identical doubles by storing one value and a size. Reads, sums,
 * copies and statistics are computed from that value instead of from storage. Loading the class
 * registers its binding id and binds it one-way, through the shared same-value binding, to the
 * sixteen standard array, direct and buffer vector classes. The nested iterator serves topK by
 * counting down the remaining copies of the value.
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
public final class SameDoubleValueVector extends SameValueVector {

  private static final long serialVersionUID = 60100L;

  /** The binding ID for this type */
  private static final int BINDING_ID = VectorBindings.addVectorClass(SameDoubleValueVector.class);

  static {
    // Runs after BINDING_ID has been assigned, because static initializers execute in textual
    // order.
    VectorBindingUtils.addUnidirectionalBindings(
        SameDoubleValueVector.class, SameValueVectorBinding.BINDING_INSTANCE);
  }

  /** The value of the vector. */
  private final double value;

  /**
   * Constructor.
   *
   * @param size Size of the vector.
   * @param value Value of the vector.
   */
  public SameDoubleValueVector(final int size, final double value) {
    super(size, Types.TYPE_DOUBLE);
    this.value = value;
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  @Override
  public ITransientVector subVector(final int start, final int length) {
    // Any accepted start yields the same content, so only the length is carried into the new
    // vector once checkIndex accepts the range.
    checkIndex(start, length);
    return new SameDoubleValueVector(length, value);
  }

  @Override
  public int hashCode() {
    // Mirrors Arrays.hashCode over a double array holding size copies of the value, so a size of 0
    // gives 1.
    int result = 1;
    for (int i = 0; i < size; i++) {
      result = 31 * result + Double.hashCode(this.value);
    }
    return result;
  }

  @Override
  public Object read(int index) {
    return readDouble(index);
  }

  @Override
  public double readDouble(final int index) {
    return value;
  }

  @Override
  public double sumDouble() {
    return value * size;
  }

  @Override
  public void copyTo(final double[] dst) {
    // Only dst[0, size) is written; if dst is shorter than size, Arrays.fill throws
    // ArrayIndexOutOfBoundsException.
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    checkIndex(0, k);
    // Since every entry is equal, the top k are simply k copies of the value.
    return new SameDoubleValuePrimitiveIterator(k, this.value);
  }

  @Override
  public IVector cloneOnHeap() {
    final double[] values = new double[size];
    Arrays.fill(values, this.value);
    return ArrayVectorUtils.doubleVector(values);
  }

  @Override
  public double average() {
    return value;
  }

  @Override
  public double quantileDouble(double r) {
    return value;
  }

  /**
   * An {@link IPrimitiveIterator iterator} for accessing top k values from a {@link
   * SameDoubleValueVector} .
   */
  private static class SameDoubleValuePrimitiveIterator extends ASameValuePrimitiveIterator {

    private final double value;

    /**
     * Constructor.
     *
     * @param size Size of the vector.
     * @param value Value of the vector.
     */
    private SameDoubleValuePrimitiveIterator(final int size, final double value) {
      super(size, Types.TYPE_DOUBLE);
      this.value = value;
    }

    @Override
    public double nextDouble() {
      if (hasNext()) {
        // Consuming one copy shrinks the count that getUnderlyingArray later uses; with k = 3, one
        // call leaves a vector of size 2.
        size--;
        return value;
      } else {
        throw new NoSuchElementException("Cannot access next double in the vector");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      return new SameDoubleValueVector(size, value);
    }
  }
}
