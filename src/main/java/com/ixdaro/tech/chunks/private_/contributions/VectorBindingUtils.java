package com.ixdaro.tech.chunks.private_.contributions;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.buffer.impl.BufferLongVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectDoubleVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectFloatVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectIntegerVectorBlock;
import com.ixdaro.tech.chunks.internal.vectors.direct.impl.DirectLongVectorBlock;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;

import java.util.List;

/** Utility class to work with internal vector bindings */
public final class VectorBindingUtils {

  /**
   * Private constructor keeps this holder of static helpers from being instantiated.
   */
  private VectorBindingUtils() {
    super();
  }

  /**
   * Collection of the standard implementations of {@link IVector} (Memory, direct and buffer
   * blocks and vectors)
   */
  public static final List<Class<?>> STANDARD_VECTOR_CLASSES =
      List.of(
          // Double
          ArrayDoubleVector.class,
          ArrayDoubleVector.ArrayDoubleVectorBlock.class,
          DirectDoubleVectorBlock.class,
          BufferDoubleVectorBlock.class,

          // Float
          ArrayFloatVector.class,
          ArrayFloatVector.ArrayFloatVectorBlock.class,
          DirectFloatVectorBlock.class,
          BufferFloatVectorBlock.class,

          // Long
          ArrayLongVector.class,
          ArrayLongVector.ArrayLongVectorBlock.class,
          DirectLongVectorBlock.class,
          BufferLongVectorBlock.class,

          // Int
          ArrayIntegerVector.class,
          ArrayIntegerVector.ArrayIntegerVectorBlock.class,
          DirectIntegerVectorBlock.class,
          BufferIntegerVectorBlock.class);

  /**
   * Add bindings from the provided class to all {@link #STANDARD_VECTOR_CLASSES} (Memory, direct,
   * buffer blocks and vectors)
   *
   * @param fromClazz source class
   * @param binding underlying binding
   */
  public static void addUnidirectionalBindings(final Class<?> fromClazz, final IVectorBinding binding) {
    // Registers one binding per target class, so the source class gets sixteen bindings: four
    // element types times array vector, array block, direct block and buffer block.
    STANDARD_VECTOR_CLASSES.forEach(
        toClazz -> VectorBindings.addVectorBinding(fromClazz, toClazz, binding));
  }

  /**
   * Check if the vector is filled with the given double value
   *
   * @param v vector
   * @param size expected size
   * @param doubleValue expected value
   * @return true if the value is located on each addressable index false otherwise
   */
  public static boolean isFilledWithDoubleValue(final IVector v, final int size, final double doubleValue) {
    // Comparing raw bits instead of doubles makes NaN match NaN and tells 0.0 apart from -0.0,
    // which == would not.
    final long val = Double.doubleToLongBits(doubleValue);

    // Only indices below size are checked; a size of zero or less returns true for any vector.
    for (int i = 0; i < size; i++) {
      if (Double.doubleToLongBits(v.readDouble(i)) != val) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if the vector is filled with the given float value
   *
   * @param v vector
   * @param size expected size
   * @param floatValue expected value
   * @return true if the value is located on each addressable index false otherwise
   */
  public static boolean isFilledWithFloatValue(final IVector v, final int size, final float floatValue) {
    // Bit comparison for the same reason as the double case: NaN equals NaN here, and 0.0f and
    // -0.0f differ.
    final int val = Float.floatToIntBits(floatValue);

    for (int i = 0; i < size; i++) {
      if (Float.floatToIntBits(v.readFloat(i)) != val) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if the vector is filled with the given long value
   *
   * @param v vector
   * @param size expected size
   * @param longValue expected value
   * @return true if the value is located on each addressable index false otherwise
   */
  public static boolean isFilledWithLongValue(final IVector v, final int size, final long longValue) {
    // Plain equality is exact for integral values, so no bit conversion is needed.
    for (int i = 0; i < size; i++) {
      if (v.readLong(i) != longValue) {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if the vector is filled with the given int value
   *
   * @param v vector
   * @param size expected size
   * @param intValue expected value
   * @return true if the value is located on each addressable index false otherwise
   */
  public static boolean isFilledWithIntValue(final IVector v, final int size, final int intValue) {
    // Returns true without reading anything when size is zero or negative.
    for (int i = 0; i < size; i++) {
      if (v.readInt(i) != intValue) {
        return false;
      }
    }

    return true;
  }

}
