/*
 * Models a read-only numeric vector of a fixed length whose every element is zero, in one of four
 * primitive component types, without allocating any element storage. Reads, sums, statistics,
 * quantiles and sorting return constant zeros or the vector itself, and copies, heap clones and
 * sub-vectors build new zero content sized from the stored length. Only the length and the
 * component type are kept, with a content type derived once from the component type and used to
 * choose the branch in the type switches. A nested binding gives the vector arithmetic for a zero
 * right operand, and a nested iterator hands out a given number of zeros.
 */
package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ISameValueVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.NoSuchElementException;

/**
 * Immutable vector of zeros, can be written in the resulting vector of a vector arithmetic
 * or when looking for {@link IVector#cloneOnHeap()}.
 *
 * @see ArrayVectorUtils
 * @deprecated since 6.1.1, for removal.
 */
@Deprecated(since = "6.1.1", forRemoval = true)
@InternalApi(since = "6.1.1")
public final class ZeroVector extends AReadOnlyVector
    implements ITransientVector, IInternalVector, ISameValueVector {

  private static final long serialVersionUID = 60101L;

  /**
   * Binding Id of this class, registered in {@link VectorBindings}.
   * This id is used to get vectors bindings of the current class and with other classes.
   */
  private static final int BINDING_ID = VectorBindings.addVectorClass(ZeroVector.class);

  /**
   * Each factory records only the length and the component type, so no backing array is created
   * whatever size is asked for.
   */
  @Deprecated(since = "6.1.1", forRemoval = true)
  @InternalApi(since = "6.1.1")
  public static ZeroVector doubleVector(int size) {
    return new ZeroVector(size, Types.TYPE_DOUBLE);
  }

  @Deprecated(since = "6.1.1", forRemoval = true)
  @InternalApi(since = "6.1.1")
  public static ZeroVector floatVector(int size) {
    return new ZeroVector(size, Types.TYPE_FLOAT);
  }

  @Deprecated(since = "6.1.1", forRemoval = true)
  @InternalApi(since = "6.1.1")
  public static ZeroVector longVector(int size) {
    return new ZeroVector(size, Types.TYPE_LONG);
  }

  @Deprecated(since = "6.1.1", forRemoval = true)
  @InternalApi(since = "6.1.1")
  public static ZeroVector intVector(int size) {
    return new ZeroVector(size, Types.TYPE_INT);
  }

  /**
   * Size of the zero vector.
   */
  final int size;

  /**
   * Type of the zero vector.
   */
  final int componentType;
  /**
   * Content type of the zero vector.
   */
  private final int contentType;

  /**
   * The content type is computed here once, so read and cloneOnHeap can switch on it without
   * calling Types on every access.
   */
  ZeroVector(final int size, final int componentType) {
    this.size = size;
    this.componentType = componentType;
    this.contentType = Types.getContentType(componentType);
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public AllocationType getAllocation() {
    return AllocationType.DIRECT;
  }

  @Override
  public int getComponentType() {
    return this.componentType;
  }

  @Override
  public void acquireReference() {
    // Doesn't have any data.
  }

  @Override
  public void releaseReference() {
    // Doesn't have any data.
  }

  @Override
  public int getBindingId() {
    return BINDING_ID;
  }

  /**
   * After checkIndex accepts the range, a fresh zero vector of the requested length is built; no
   * view onto this instance is needed because there is no data to share.
   */
  @Override
  public ITransientVector subVector(int start, int length) {
    checkIndex(start, length);
    return new ZeroVector(length, this.componentType);
  }

  /**
   * All elements are equal, so the vector is already in sorted order and is returned unchanged.
   */
  @Override
  public ITransientVector sort() {
    return this;
  }

  /**
   * Multiplies by 31 once per element, giving 31 raised to the size with int overflow wrapping;
   * this equals the usual 31-based polynomial hash of size zero elements, for example 961 for size
   * 2 and 1 for size 0.
   */
  @Override
  public int hashCode() {
    int result = 1;
    for (int i = 0; i < this.size; i++) {
      result *= 31;
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public void sortInPlace() {
    // Nothing to do
  }

  @Override
  public void reverse() {
    // Nothing to do
  }

  /**
   * Retrieve element as an Object depending on the component type.
   *
   * @param index position of the searched element.
   * @return the associated value.
   */
  @Override
  public Object read(int index) {
    // The primitive zero from the matching typed reader is boxed into a Number of that type.
    Number number;
    // Content type codes: 48 int, 64 long, 80 float, 96 double
    switch (this.contentType) {
      case 96:
        number = readDouble(index);
        break;
      case 80:
        number = readFloat(index);
        break;
      case 64:
        number = readLong(index);
        break;
      case 48:
        number = readInt(index);
        break;
      // Reached only when the component type maps to none of the four numeric content types
      // handled above.
      default:
        throw new IllegalStateException("Unexpected type: " + Types.getTypeString(this.componentType));
    }
    return number;
  }

  @Override
  public double readDouble(int index) {
    return 0d;
  }

  @Override
  public float readFloat(int index) {
    return 0f;
  }

  @Override
  public long readLong(int index) {
    return 0L;
  }

  @Override
  public int readInt(int index) {
    return 0;
  }

  @Override
  public double sumDouble() {
    return 0d;
  }

  @Override
  public float sumFloat() {
    return 0f;
  }

  @Override
  public long sumLong() {
    return 0L;
  }

  @Override
  public int sumInt() {
    return 0;
  }

  /**
   * Only the first size entries of dst are written; a shorter array makes the loop throw
   * ArrayIndexOutOfBoundsException, and entries past size are left untouched.
   */
  @Override
  public void copyTo(double[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0d;
    }
  }

  @Override
  public void copyTo(float[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0f;
    }
  }

  @Override
  public void copyTo(long[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0L;
    }
  }

  @Override
  public void copyTo(int[] dst) {
    for (int i = 0; i < this.size; i++) {
      dst[i] = 0;
    }
  }

  /**
   * Hands out zeros while counting down the remaining size, which is its only state, so each
   * instance can be walked once.
   */
  protected static class ZeroPrimitiveIterator implements IPrimitiveIterator {
    protected int size;
    protected int componentType;

    public ZeroPrimitiveIterator(int size, int componentType) {
      this.size = size;
      this.componentType = componentType;
    }

    /**
     * Remaining count reaching zero marks the end, so an iterator made with k = 0 is empty from
     * the start.
     */
    @Override
    public boolean hasNext() {
      return this.size != 0;
    }

    /**
     * The type check comes first, so a wrong component type throws UnsupportedOperationException
     * even when no elements remain; for doubles with size 2, two calls return 0d and the third
     * throws NoSuchElementException.
     */
    @Override
    public double nextDouble() {
      if (this.componentType == Types.TYPE_DOUBLE) {
        if (hasNext()) {
          size--;
          return 0d;
        }
      } else {
        throw new UnsupportedOperationException("This method is only available for a "
            + ZeroVector.class.getSimpleName() + " composed of doubles");
      }
      throw new NoSuchElementException("Cannot access double int in the vector");
    }

    @Override
    public float nextFloat() {
      if (this.componentType == Types.TYPE_FLOAT) {
        if (hasNext()) {
          size--;
          return 0f;
        }
      } else {
        throw new UnsupportedOperationException("This method is only available for a "
            + ZeroVector.class.getSimpleName() + " composed of floats");
      }
      throw new NoSuchElementException("Cannot access next float in the vector");
    }

    @Override
    public long nextLong() {
      if (this.componentType == Types.TYPE_LONG) {
        if (hasNext()) {
          size--;
          return 0L;
        }
      } else {
        throw new UnsupportedOperationException("This method is only available for a "
            + ZeroVector.class.getSimpleName() + " composed of longs");
      }
      throw new NoSuchElementException("Cannot access next long in the vector");
    }

    @Override
    public int nextInt() {
      if (this.componentType == Types.TYPE_INT) {
        if (hasNext()) {
          size--;
          return 0;
        }
      } else {
        throw new UnsupportedOperationException("This method is only available for a "
            + ZeroVector.class.getSimpleName() + " composed of ints");
      }
      throw new NoSuchElementException("Cannot access next int in the vector");
    }

    /**
     * Builds a zero vector from the count still remaining, so after one of three elements is
     * consumed the result has length 2.
     */
    @Override
    public ITransientVector getUnderlyingArray() {
      return new ZeroVector(this.size, this.componentType);
    }
  }

  /**
   * Every element ties, so the k largest are simply k zeros, served by an iterator of length k
   * after checkIndex validates the range from 0.
   */
  @Override
  public IPrimitiveIterator topK(int k) {
    checkIndex(0, k);
    return new ZeroPrimitiveIterator(k, this.componentType);
  }

  /**
   * Ties are resolved by returning the first k positions in order, for example k = 3 gives [0, 1,
   * 2].
   */
  @Override
  public int[] topKIndices(int k) {
    checkIndex(0, k);
    int[] res = new int[k];
    for (int i = 0; i < k; i++) {
      res[i] = i;
    }
    return res;
  }

  /**
   * With all values equal, the smallest k are the same as the largest k.
   */
  @Override
  public IPrimitiveIterator bottomK(int k) {
    return topK(k);
  }

  @Override
  public int[] bottomKIndices(int k) {
    return topKIndices(k);
  }

  /**
   * Already supports access by index through the constant readers, so no conversion is needed.
   */
  @Override
  public IRandomAccessVector toRandomAccessVector() {
    return this;
  }

  /**
   * Clone on heap returns an on-heap vector of zeroes with the same size as this one.
   *
   * @return an array-backed vector filled with zeroes.
   * @see IVector#cloneOnHeap()
   */
  @Override
  public IVector cloneOnHeap() {
    // New Java arrays start filled with zeros, so each branch only allocates an array of this size
    // and wraps it through ArrayVectorUtils.
    ITransientVector vector;
    switch (this.contentType) {
      case 96:
        vector = ArrayVectorUtils.doubleVector(new double[this.size]);
        break;
      case 80:
        vector = ArrayVectorUtils.floatVector(new float[this.size]);
        break;
      case 64:
        vector = ArrayVectorUtils.longVector(new long[this.size]);
        break;
      case 48:
        vector = ArrayVectorUtils.intVector(new int[this.size]);
        break;
      default:
        throw new IllegalStateException("Unexpected type: " + Types.getTypeString(this.componentType));
    }
    return vector;
  }

  /**
   * The mean and the spread of a vector made only of zeros are both zero, so these are constants.
   */
  @Override
  public double average() {
    return 0d;
  }

  @Override
  public double variance() {
    return 0d;
  }

  @Override
  public double quantileDouble(double r) {
    return 0d;
  }

  @Override
  public float quantileFloat(double r) {
    return 0f;
  }

  @Override
  public long quantileLong(double r) {
    return 0L;
  }

  @Override
  public int quantileInt(double r) {
    return 0;
  }

  /**
   * Any position holds the quantile value, so the first index is returned for every r.
   */
  @Override
  public int quantileIndex(double r) {
    return 0;
  }

  /**
   * Reports a zero memory footprint, since the vector holds no element storage, and names this
   * class as creator.
   */
  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, 0L)
        .withCreatorClasses(getClass())
        .build();
  }

  @Override
  public void collect() {
    // nothing
  }

  /**
   * Arithmetic rules applied when the right operand is a zero vector; the static block registers
   * this shared instance as a one-way binding after BINDING_ID is set, because static initializers
   * run in textual order.
   */
  protected static class ZeroVectorBinding extends GenericVectorBinding {

    protected static final ZeroVectorBinding ZERO_BINDING = new ZeroVectorBinding();

    private static final String TYPE_ERROR = "right vector is expected to be a ZeroVector, was ";

    /**
     * Adding zero leaves left unchanged, so the body only asserts the operand type; the same holds
     * for the sign-restricted and subtracting variants below.
     */
    @Override
    public void plus(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    @Override
    public void plusPositiveValues(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    @Override
    public void plusNegativeValues(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    @Override
    public void minus(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    @Override
    public void minusPositiveValues(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    @Override
    public void minusNegativeValues(IVector left, IVector right) {
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
    }

    /**
     * Writes zeros into the first right.size() slots of left, after checkIndex confirms left
     * covers that range; slots beyond it keep their values.
     */
    @Override
    public void copyFrom(IVector left, IVector right) {
      // right is a zero vector => set the content of 'left' to zero
      assert right instanceof ZeroVector : TYPE_ERROR + right.getClass();
      int srcLen = right.size();
      checkIndex(left, 0, srcLen);

      // The loop chooses its writer from the content type of left, not of right, so a zero vector
      // of one numeric type can clear a target of another.
      switch (Types.getContentType(left.getComponentType())) {
        case 48:
          for (int i = 0; i < srcLen; i++) {
            left.writeInt(i, 0);
          }
          break;
        case 64:
          for (int i = 0; i < srcLen; i++) {
            left.writeLong(i, 0L);
          }
          break;
        case 80:
          for (int i = 0; i < srcLen; i++) {
            left.writeFloat(i, 0f);
          }
          break;
        case 96:
          for (int i = 0; i < srcLen; i++) {
            left.writeDouble(i, 0d);
          }
          break;
        default:
          throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(left.getComponentType()));
      }
    }

    /**
     * Checks v2 against v1 without touching v1's elements, since v1 is known to hold only zeros.
     */
    @Override
    public boolean equals(IVector v1, IVector v2) {
      assert v1 instanceof ZeroVector : "v1 is expected to be a ZeroVector, was " + v1.getClass();
      int lgth = v1.size();
      // Different lengths or component types are unequal even when both sides hold only zeros, so
      // an int zero vector never equals a long one.
      if (lgth != v2.size() ||
          v1.getComponentType() != v2.getComponentType()) {
        return false;
      }

      switch (Types.getContentType(v1.getComponentType())) {
        case 96:
          return VectorBindingUtils.isFilledWithDoubleValue(v2, lgth, 0d);
        case 80:
          return VectorBindingUtils.isFilledWithFloatValue(v2, lgth, 0f);
        case 48:
          return VectorBindingUtils.isFilledWithIntValue(v2, lgth, 0);
        case 64:
          return VectorBindingUtils.isFilledWithLongValue(v2, lgth, 0L);
        default:
          throw new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(v1.getComponentType()));
      }
    }
  }

  static {
    // Declares the unidirectional bindings on this class.
    VectorBindingUtils.addUnidirectionalBindings(ZeroVector.class, ZeroVectorBinding.ZERO_BINDING);
  }
}
