package com.ixdaro.tech.chunks.private_.vectors;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.impl.EmptyVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MaxHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.MinHeapDoubleWithIndices;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.impl.ADelegateReadOnlyVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.IntToDoubleFunction;

/**
 * Access a source vector while mapping all of its values inverted transparently.
 *
 */
public sealed class InvertedVector extends ADelegateReadOnlyVector
    permits InvertedVector.InvertedRandomAccessVector {

  /**
   * Reuses the same serial number in the nested subclass; changing it breaks deserialization of
   * stored instances.
   */
  private static final long serialVersionUID = 60114L;

  /** The binding ID for this type */
  private static final int BINDING_ID = VectorBindings.addVectorClass(InvertedVector.class);

  /** Function provided to the vector to handle division by zero. */
  protected final DivisionByZeroHandler divisionByZeroHandler;

  /**
   * Delegate constructor.
   *
   * @param underlying Delegate to access metadata and underlying data from.
   * @param divisionByZeroHandler Function to handle the cases where a value 0 occurs in the
   *     underlying vector.
   */
  public InvertedVector(
      final IVector underlying, final DivisionByZeroHandler divisionByZeroHandler) {
    super(underlying);
    this.divisionByZeroHandler = divisionByZeroHandler;
  }

  /**
   * Utility function which throws exception whenever called.
   *
   * @param position The position to throw exception for.
   * @return Nothing. An exception will always be thrown.
   */
  public static double throwsArithmeticException(final int position) {
    throw new ArithmeticException("Division by zero at position " + position);
  }

  @Override
  public int getBindingId() {
    // Binding ID is registered once per class during static init, so subclasses share it unless
    // they override.
    return BINDING_ID;
  }

  @Override
  public final int getComponentType() {
    return Types.TYPE_DOUBLE;
  }

  @Override
  public Double read(int position) {
    return readDouble(position);
  }

  @Override
  public double readDouble(int position) {
    final double value = underlying.readDouble(position);
    // Inversion is applied lazily on every read; zeros go to the handler with their position
    // instead of yielding infinity.
    return invertValue(value, position);
  }

  @Override
  public ITransientVector sort() {
    final double[] invertedValues = new double[underlying.size()];
    // copyTo already inverts, so the sorted result holds inverted values, not the underlying ones.
    copyTo(invertedValues);
    Arrays.sort(invertedValues);
    return new ArrayDoubleVector(invertedValues);
  }

  @Override
  public IPrimitiveIterator topK(int k) {
    // k of zero short-circuits because a heap of capacity zero would not yield a usable result.
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    }
    // Scans every inverted value through a min-heap bounded to k, keeping the k largest.
    return topKMinHeapDouble(size(), k);
  }

  @Override
  public int[] topKIndices(int k) {
    if (k == 0) {
      return new int[0];
    }
    // Indices refer to positions in the underlying vector, which match positions in this view.
    return topKMinHeapWithIndicesDouble(size(), k).getArrayIndices();
  }

  @Override
  public IPrimitiveIterator bottomK(int k) {
    if (k == 0) {
      return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
    }
    return bottomKMaxHeapDouble(size(), k);
  }

  @Override
  public int[] bottomKIndices(int k) {
    if (k == 0) {
      return new int[0];
    }
    return bottomKMaxHeapWithIndicesDouble(size(), k).getArrayIndices();
  }

  @Override
  public IRandomAccessVector toRandomAccessVector() {
    // Keeps the same handler so zero positions are resolved identically in the random-access view.
    return new InvertedRandomAccessVector(underlying.toRandomAccessVector(), divisionByZeroHandler);
  }

  /**
   * Calculate the <strong>arithmetic mean</strong> of the values: sum of all values / number of
   * values.
   *
   * @return the arithmetic mean of all values, or 'NaN' (Not a Number) if the vector is empty.
   */
  @Override
  public double average() {
    // Integer size is promoted to double, so an empty vector gives 0.0/0 = NaN rather than
    // throwing.
    return sumDouble() / size();
  }

  /**
   * Calculate the variance of the values.
   *
   * @return the variance of all values, or 0 if there are less than two values in the vector.
   */
  @Override
  public double variance() {
    // Welford's one-pass update; e.g. inverted values 1 and 0.5 give mean 0.75 and m2 0.125, so
    // variance 0.0625.
    final int size = underlying.size();
    if (size == 0) {
      return 0;
    }

    double mean = 0;
    double m2 = 0;

    for (int i = 0; i < size; i++) {
      final double invertedValue = readDouble(i);
      final double delta = invertedValue - mean;
      mean += delta / (i + 1);
      final double delta2 = invertedValue - mean;
      m2 += delta * delta2;
    }

    // Divides by size, giving population variance, not the sample form n-1.
    return m2 / size;
  }

  /**
   * Compute the double-precision quantile of a vector using the <a
   * href="https://en.wikipedia.org/wiki/Quantile#Estimating_quantiles_from_a_sample">nearest rank
   * method</a>.
   *
   * <p>For a given r order, the quantile is a value which slices the distribution into two parts:
   *
   * <ul>
   *   <li>where a fraction {@code r} of the values are smaller than that value
   *   <li>and a fraction {@code 1-r} of the values are bigger than that value.
   * </ul>
   *
   * For example:
   *
   * <ul>
   *   <li>a median slices the distribution into two equal-size groups, so the 0.5-quantile is the
   *       median
   *   <li>the first decile (10 slices) is the 0.1-quantile, the three quartiles (4 slices) are
   *       0.25-quantile, 0.5-quantile and 0.75-quantile.
   * </ul>
   *
   * @param r the desired order of the quantile
   * @return the quantile of the values
   * @throws UnsupportedOperationException if the order is not greater than {@code 0.0} or bigger
   *     than {@code 1.0}.
   * @see <a href="https://en.wikipedia.org/wiki/Quantile">Quantile - Wikipedia</a>
   */
  @Override
  public double quantileDouble(final double r) {
    // Accepts r in (0, 1]; r of 1 is allowed despite the message text.
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }

    final int length = size();

    // Upper half picks from the large end; e.g. length 10, r 0.9 gives rank 9, so top 2 and the
    // heap minimum is the 9th smallest.
    if (r >= 0.5) {
      return topKMinHeapDouble(length, length - nearestRank(length, r) + 1).peek();
    }

    // Lower half keeps the rank smallest values and the heap maximum is the answer; e.g. length
    // 10, r 0.2 keeps 2.
    return bottomKMaxHeapDouble(length, nearestRank(length, r)).peek();
  }

  private MinHeapDouble topKMinHeapDouble(final int length, final int k) {
    final MinHeapDouble h = new MinHeapDouble(k);
    for (int i = 0; i < length; i++) {
      final double item = readDouble(i);
      h.tryAdd(item);
    }
    return h;
  }

  private MaxHeapDouble bottomKMaxHeapDouble(final int length, final int k) {
    final MaxHeapDouble h = new MaxHeapDouble(k);
    for (int i = 0; i < length; i++) {
      final double item = readDouble(i);
      h.tryAdd(item);
    }
    return h;
  }

  /**
   * Compute the index of the element that is in quantile order.
   *
   * <p>For a given r order, the quantile is a value which slices the distribution into two parts:
   *
   * <ul>
   *   <li>where a fraction {@code r} of the values are smaller than that value
   *   <li>and a fraction {@code 1-r} of the values are bigger than that value.
   * </ul>
   *
   * For example:
   *
   * <ul>
   *   <li>a median slices the distribution into two equal-size groups, so the 0.5-quantile is the
   *       median
   *   <li>the first decile (10 slices) is the 0.1-quantile, the three quartiles (4 slices) are
   *       0.25-quantile, 0.5-quantile and 0.75-quantile.
   * </ul>
   *
   * @param r the desired order of the quantile
   * @return the index of the element that is in quantile order.
   * @throws UnsupportedOperationException if the order is not greater than {@code 0.0} or bigger
   *     than {@code 1.0}.
   * @see <a href="https://en.wikipedia.org/wiki/Quantile">Quantile - Wikipedia</a>
   */
  @Override
  public int quantileIndex(final double r) {
    if (r <= 0 || r > 1) {
      throw new UnsupportedOperationException(
          "Order of the quantile should be greater than zero and less than 1.");
    }

    final int length = size();

    if (r >= 0.5) {
      // Same rank split as quantileDouble but returns the position of the chosen value instead.
      return topKMinHeapWithIndicesDouble(size(), length - nearestRank(length, r) + 1).peekIndex();
    }

    return bottomKMaxHeapWithIndicesDouble(length, nearestRank(length, r)).peekIndex();
  }

  private int nearestRank(final int length, final double r) {
    // Ceiling gives the nearest-rank position, 1-based; e.g. length 5, r 0.5 gives ceil(2.5) = 3.
    return (int) Math.ceil(length * r);
  }

  private MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(final int length, final int k) {
    final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
    for (int i = 0; i < length; i++) {
      final double item = readDouble(i);
      h.tryAdd(item, i);
    }
    return h;
  }

  private MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(final int length, final int k) {
    final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
    for (int i = 0; i < length; i++) {
      final double item = readDouble(i);
      h.tryAdd(item, i);
    }
    return h;
  }

  @Override
  public IVector subVector(final int start, final int length) {
    // Wraps the sliced underlying vector, so handler positions are relative to the subvector
    // start.
    return new InvertedVector(underlying.subVector(start, length), divisionByZeroHandler);
  }

  @Override
  public void copyTo(final double[] dst) {
    // Copies raw values first and inverts in place; positions passed to the handler are indices
    // into dst.
    underlying.copyTo(dst);
    for (int i = 0; i < dst.length; i++) {
      dst[i] = invertValue(dst[i], i);
    }
  }

  /** A random access {@link InvertedVector}. */
  protected static final class InvertedRandomAccessVector extends InvertedVector
      implements IRandomAccessVector {
    private static final long serialVersionUID = 60114L;

    /**
     * Constructs an InvertedVector wrapping a random access vector.
     *
     * @param underlying the underlying vector
     * @param nullValueFn the function to transform position of 0 value into non zero value 
     */
    public InvertedRandomAccessVector(
        final IRandomAccessVector underlying, final DivisionByZeroHandler nullValueFn) {
      super(underlying, nullValueFn);
    }

    @Override
    public IRandomAccessVector subVector(final int start, final int length) {
      // Cast holds because the constructor only accepts IRandomAccessVector as underlying.
      return new InvertedRandomAccessVector(
          ((IRandomAccessVector) underlying).subVector(start, length), divisionByZeroHandler);
    }
  }

  /**
   * Function to get a value in case of division by zero, given its position in the underlying
   * vector.
   */
  public interface DivisionByZeroHandler extends IntToDoubleFunction, Serializable {

    /**
     * Returns the value to use for a zero found at the given position.
     */
    @Override
    double applyAsDouble(int position);
  }

  private double invertValue(final double value, final int position) {
    // Both 0.0 and -0.0 match this test, so neither reaches the division.
    if (value == 0) {
      return divisionByZeroHandler.applyAsDouble(position);
    }
    return 1 / value;
  }
}
