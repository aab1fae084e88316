/*
 * Holds a vector of size identical floats as one float and a size. Float and double reads, sums,
 * copies and quantiles are all answered from that value. Class loading registers a binding id and
 * one-way bindings, via the shared same-value binding, to the sixteen standard vector classes.
 * Top-k results come from a nested iterator that hands out the value until its count reaches zero.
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
public final class SameFloatValueVector extends SameValueVector {

  private static final long serialVersionUID = 60100L;

  /** The binding ID for this type */
  private static final int BINDING_ID = VectorBindings.addVectorClass(SameFloatValueVector.class);

  static {
    VectorBindingUtils.addUnidirectionalBindings(
        SameFloatValueVector.class, SameValueVectorBinding.BINDING_INSTANCE);
  }

  /** The value of the vector. */
  private final float value;

  /**
   * Constructor.
   *
   * @param size Size of the vector.
   * @param value Value of the vector.
   */
  public SameFloatValueVector(final int size, final float value) {
    super(size, Types.TYPE_FLOAT);
    this.value = value;
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  @Override
  public ITransientVector subVector(final int start, final int length) {
    checkIndex(start, length);
    return new SameFloatValueVector(length, value);
  }

  @Override
  public int hashCode() {
    int result = 1;
    for (int i = 0; i < size; i++) {
      // Mirrors Arrays.hashCode over a float array holding size copies, so a size of 0 gives 1.
      result = 31 * result + Float.hashCode(this.value);
    }
    return result;
  }

  @Override
  public Object read(int index) {
    return readFloat(index);
  }

  @Override
  public double readDouble(final int index) {
    // A float widens to double exactly, so readDouble and readFloat agree at every position.
    return value;
  }

  @Override
  public float readFloat(final int index) {
    return value;
  }

  @Override
  public double sumDouble() {
    // Delegates to sumFloat, so the double sum is the float product widened and carries float
    // rounding.
    return sumFloat();
  }

  @Override
  public float sumFloat() {
    // The int size is converted to float before the multiply; for example, 0.5f with size 4 gives
    // 2.0f.
    return value * size;
  }

  @Override
  public void copyTo(final double[] dst) {
    // Writes only dst[0, size); Arrays.fill throws ArrayIndexOutOfBoundsException if dst is
    // shorter than size.
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public void copyTo(final float[] dst) {
    Arrays.fill(dst, 0, size, value);
  }

  @Override
  public IPrimitiveIterator topK(final int k) {
    checkIndex(0, k);
    // All entries are equal, so once checkIndex accepts the range from 0, the top k are k copies
    // of the value.
    return new SameFloatValuePrimitiveIterator(k, this.value);
  }

  @Override
  public IVector cloneOnHeap() {
    final float[] values = new float[size];
    Arrays.fill(values, this.value);
    return ArrayVectorUtils.floatVector(values);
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

  /**
   * An {@link IPrimitiveIterator iterator} for accessing top k values from a {@link
   * SameFloatValueVector} .
   */
  private static class SameFloatValuePrimitiveIterator extends ASameValuePrimitiveIterator {

    private final float value;

    /**
     * Constructor.
     *
     * @param size Size of the vector.
     * @param value Value of the vector.
     */
    private SameFloatValuePrimitiveIterator(final int size, final float value) {
      super(size, Types.TYPE_FLOAT);
      this.value = value;
    }

    @Override
    public float nextFloat() {
      if (hasNext()) {
        // Decrementing the count makes getUnderlyingArray reflect only the copies not yet
        // returned.
        size--;
        return value;
      } else {
        throw new NoSuchElementException("Cannot access next float in the vector");
      }
    }

    @Override
    public ITransientVector getUnderlyingArray() {
      return new SameFloatValueVector(size, value);
    }
  }
}
