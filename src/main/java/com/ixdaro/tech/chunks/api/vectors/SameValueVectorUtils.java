package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.vectors.impl.ZeroVector;
import com.ixdaro.tech.chunks.private_.vectors.SameDoubleValueVector;
import com.ixdaro.tech.chunks.private_.vectors.SameFloatValueVector;
import com.ixdaro.tech.chunks.private_.vectors.SameIntegerValueVector;
import com.ixdaro.tech.chunks.private_.vectors.SameLongValueVector;

import lombok.experimental.UtilityClass;

/** A factory for converting Java primitive values into {@link ISameValueVector}. */
@UtilityClass
public class SameValueVectorUtils {

  /** Creates an {@link ISameValueVector} from the given value and using a double storage. */
  public static ISameValueVector doubleVector(int size, double value) {
    // A zero value gets the shared ZeroVector form, so callers like invertVector can detect
    // all-zero vectors by type; -0.0 also equals 0d and takes this branch.
    return value == 0d ? ZeroVector.doubleVector(size) : new SameDoubleValueVector(size, value);
  }

  /** Creates an {@link ISameValueVector} from the given value and using a float storage. */
  public static ISameValueVector floatVector(int size, float value) {
    // Zero maps to ZeroVector, as in doubleVector.
    return value == 0f ? ZeroVector.floatVector(size) : new SameFloatValueVector(size, value);
  }

  /** Creates an {@link ISameValueVector} from the given value and using a long storage. */
  public static ISameValueVector longVector(int size, long value) {
    // Zero maps to ZeroVector, as in doubleVector.
    return value == 0L ? ZeroVector.longVector(size) : new SameLongValueVector(size, value);
  }

  /** Creates an {@link ISameValueVector} from the given value and using an int storage. */
  public static ISameValueVector intVector(int size, int value) {
    // Zero maps to ZeroVector, as in doubleVector.
    return value == 0 ? ZeroVector.intVector(size) : new SameIntegerValueVector(size, value);
  }
}
