package com.ixdaro.tech.chunks.internal.vectors.block;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Interface implemented by the data structure responsible for storing data for a
 * {@link IBlockVectorAllocator}.
 *
 */
public interface IBlock extends IArrayWriter, IInternalMemoryMonitored, IPositionalReader {

  /** Generator of unique IDs for {@link IBlock}. */
  AtomicInteger ID_GENERATOR = new AtomicInteger(Integer.MIN_VALUE);

  /**
   * @return true if this block is mostly empty (i.e. the percentage of garbage is over {@link
   *     Vectors#GARBAGE_COLLECTION_FACTOR}).
   * @see #getPercentGarbage()
   */
  default boolean isMostlyGarbage() {
    // The comparison is inclusive, so a block whose garbage share equals the factor exactly
    // already counts as mostly garbage and is replaced by the allocator before it is filled
    // further.
    return this.getPercentGarbage() >= Vectors.GARBAGE_COLLECTION_FACTOR;
  }

  /**
   * @return The percentage of unused memory in this block (between 0 and 1).
   */
  double getPercentGarbage();

  /**
   * @return whether this block is dead
   */
  default boolean isDead() {
    // Defaults to false, so a block type that never dies does not need to override this.
    return false;
  }

  /**
   * @return the allocation settings used to build this block.
   */
  IAllocationSettings getAllocationSettings();

  /**
   * @param allocationSettings Allocation settings used to create a new block (or a block vector).
   * @return The size taken in memory for this type
   * @throws IllegalStateException If the type is not a supported primitive type.
   */
  static int getBlockSizeInBytes(IAllocationSettings allocationSettings) {
    // The result is the element count multiplied by the element width, as a left shift. For
    // example, a block size of 1024 gives 4096 bytes for 4-byte content and 8192 bytes for 8-byte
    // content.
    final int blockSize = allocationSettings.getVectorBlockSize();
    // Content types with 4-byte elements are shifted by 2, those with 8-byte elements by 3
    return switch (Types.getContentType(allocationSettings.getComponentType())) {
      // Each case is a content type code returned by Types.getContentType. The shift count is log2
      // of the element width in bytes: 2 gives four bytes and 3 gives eight.
      case 48 -> blockSize << 2;
      case 64 -> blockSize << 3;
      case 80 -> blockSize << 2;
      case 96 -> blockSize << 3;
      // Any content type not listed here, such as objects or narrower primitives, has no block
      // size and is rejected.
      default -> throw new IllegalStateException(
          "Unexpected type: " + Types.getTypeString(allocationSettings.getComponentType()));
    };
  }

  /**
   * @return A unique id for this block.
   */
  int getId();

  /**
   * @return the id of the volume binding this block.
   */
  int getBlockBindingId();

  /**
   * @return the capacity of the columns.
   */
  int capacity();

  /**
   * Component type are used for fast type checking watch {@link Types#getContentType}.
   *
   * @return the component type of the {@link IInternalVector}. Type could be boolean, byte, short,
   *     char, int, long, float, double or object.
   */
  int getComponentType();

  /**
   * Acquires a reference on this block. The block will not be garbage collected until a reference
   * is released.
   */
  void acquire();

  /**
   * Notifies this block that the allocated vectors have been released.
   *
   * @param size The total size of the vectors being released.
   */
  void release(int size);

  /**
   * Reads a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param dst The array into which the values are copied.
   */
  void transfer(int position, final double[] dst);

  /**
   * Reads a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param dst The array into which the values are copied.
   */
  void transfer(int position, final float[] dst);

  /**
   * Reads a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param dst The array into which the values are copied.
   */
  void transfer(int position, final long[] dst);

  /**
   * Reads a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param dst The array into which the values are copied.
   */
  void transfer(int position, final int[] dst);

  /**
   * Writes a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param src The array from which the values are copied.
   */
  void write(int position, final double[] src);

  /**
   * Writes a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param src The array from which the values are copied.
   */
  void write(int position, final float[] src);

  /**
   * Writes a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param src The array from which the values are copied.
   */
  void write(int position, final long[] src);

  /**
   * Writes a sequence of values from this block and stores them into a given array.
   *
   * @param position Index of the first value to be read.
   * @param src The array from which the values are copied.
   */
  void write(int position, final int[] src);

  /**
   * Fills a sequence of values with a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value to be copied.
   */
  void fillDouble(int position, int length, final double value);

  /**
   * Fills a sequence of values with a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value to be copied.
   */
  void fillFloat(int position, int length, final float value);

  /**
   * Fills a sequence of values with a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value to be copied.
   */
  void fillLong(int position, int length, final long value);

  /**
   * Fills a sequence of values with a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value to be copied.
   */
  void fillInt(int position, int length, final int value);

  /**
   * Multiplies a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void scale(int position, int length, final double value);

  /**
   * Multiplies a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void scale(int position, int length, final float value);

  /**
   * Multiplies a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void scale(int position, int length, final long value);

  /**
   * Multiplies a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void scale(int position, int length, final int value);

  /**
   * Divides a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void divide(int position, int length, final long value);

  /**
   * Divides a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void divide(int position, int length, final int value);

  /**
   * Translates a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void translate(int position, int length, final double value);

  /**
   * Translates a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void translate(int position, int length, final float value);

  /**
   * Translates a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void translate(int position, int length, final long value);

  /**
   * Translates a sequence of values by a specified value.
   *
   * @param position Index of the first value to be written.
   * @param length The size of the sequence to replace. Must be >= 0.
   * @param value The value of the transformation.
   */
  void translate(int position, int length, final int value);

  /**
   * Computes the hash code of a given vector.
   *
   * @param position Index of the first value to be read.
   * @param length The size of the read sequence. Must be >= 0.
   * @return The hash code of the given vector.
   */
  int hashCode(int position, int length);

  // ROLLING BEHAVIOR...

  /**
   * Returns the {@code k} biggest elements of the specified vector.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param k Number of biggest elements to extract.
   * @return A new vector containing the k biggest elements of the specified one.
   */
  IPrimitiveIterator topK(int position, int length, int k);

  /**
   * Returns the {@code k} smallest elements of the specified vector.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param k Number of smallest elements to extract.
   * @return A new vector containing the k smallest elements of the specified one.
   */
  IPrimitiveIterator bottomK(int position, int length, int k);

  /**
   * Returns the {@code k} biggest element indices of the specified vector.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param k Number of biggest elements to extract.
   * @return An array of indices corresponding to the {@code k} biggest elements.
   */
  int[] topKIndices(int position, int length, int k);

  /**
   * Returns the {@code k} smallest element indices of the specified vector.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param k Number of smallest elements to extract.
   * @return An array of indices corresponding to the {@code k} smallest elements.
   */
  int[] bottomKIndices(int position, int length, int k);

  // QUANTILES...

  /**
   * Computes the {@code q}-th quantile of the vector using the same convention as the <a
   * href="http://www.gnu.org/software/gsl/">gsl</a> library.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param r The quantile level (between 0 and 1).
   * @return The {@code q}-th quantile level.
   */
  double quantileDouble(int position, int length, double r);

  /**
   * Computes the {@code q}-th quantile of the vector using the same convention as the <a
   * href="http://www.gnu.org/software/gsl/">gsl</a> library.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param r The quantile level (between 0 and 1).
   * @return The {@code q}-th quantile level.
   */
  float quantileFloat(int position, int length, double r);

  /**
   * Computes the {@code q}-th quantile of the vector using the same convention as the <a
   * href="http://www.gnu.org/software/gsl/">gsl</a> library.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param r The quantile level (between 0 and 1).
   * @return The {@code q}-th quantile level.
   */
  long quantileLong(int position, int length, double r);

  /**
   * Computes the {@code q}-th quantile of the vector using the same convention as the <a
   * href="http://www.gnu.org/software/gsl/">gsl</a> library.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param r The quantile level (between 0 and 1).
   * @return The {@code q}-th quantile level.
   */
  int quantileInt(int position, int length, double r);

  /**
   * Computes the {@code q}-th quantile <b>index</b> of the vector using the same convention as the
   * <a href="http://www.gnu.org/software/gsl/">gsl</a> library.
   *
   * <p>More precisely, given {@code i} the quantile index, one is ensured the {@code r*100} % of
   * the distribution elements are lower than the {@code q}-th element. The quantile value can hence
   * be retrieved by reading the vector with this {@code i} index.
   *
   * @param position Index of the first value to be read.
   * @param length Size of the corresponding sub vector.
   * @param r The quantile level (between 0 and 1).
   * @return The {@code q}-th quantile level.
   */
  int quantileIndex(int position, int length, double r);

  /**
   * @return the allocation type used in this vector.
   */
  AllocationType getAllocation();
}
