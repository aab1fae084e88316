package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.private_.vectors.array.ArrayDoubleVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayFloatVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayIntegerVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayLongVector;
import com.ixdaro.tech.chunks.private_.vectors.array.ArrayObjectVector;

import lombok.experimental.UtilityClass;

/** A factory for converting Java primitive arrays into {@link ITransientVector}. */
@UtilityClass
public class ArrayVectorUtils {

  /** Creates a double {@link ITransientVector} from the given array. */
  public static ITransientVector doubleVector(double... doubles) {
    // The array is handed to the vector as is; varargs calls get a fresh array, but a caller
    // passing its own array should not keep writing to it afterwards.
    return new ArrayDoubleVector(doubles);
  }

  /** Creates a float {@link ITransientVector} from the given array. */
  public static ITransientVector floatVector(float... floats) {
    // Same as doubleVector: the float array backs the returned vector.
    return new ArrayFloatVector(floats);
  }

  /** Creates a long {@link ITransientVector} from the given array. */
  public static ITransientVector longVector(long... longs) {
    // Same as doubleVector: the long array backs the returned vector.
    return new ArrayLongVector(longs);
  }

  /** Creates an int {@link ITransientVector} from the given array. */
  public static ITransientVector intVector(int... ints) {
    // Same as doubleVector: the int array backs the returned vector.
    return new ArrayIntegerVector(ints);
  }

  /** Creates an object {@link ITransientVector} from the given array. */
  public static ITransientVector objectVector(Object... objs) {
    // Same as doubleVector: the object array backs the returned vector.
    return new ArrayObjectVector(objs);
  }
}
