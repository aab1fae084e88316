package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStatisticAttribute} for float arrays.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class FloatArrayStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected float[] underlying;

  /**
   * Creates a new instance of {@link FloatArrayStatisticAttribute}.
   *
   * @param value The float[] value
   */
  public FloatArrayStatisticAttribute(float[] value) {
    // The array is kept by reference, not copied, so later changes by the caller show through and
    // also change equals and hashCode.
    super(AttributeTypes.TYPE_FLOAT_ARRAY);
    this.underlying = value;
  }

  @Override
  public float[] asFloatArray() throws UnsupportedOperationException {
    // Returns the stored array itself. It is not widened, so asDoubleArray still throws on this
    // attribute.
    return underlying;
  }

  @Override
  public String asText() {
    // Example: 1.5f and 2f give "[1.5, 2.0]". A null array gives "null".
    return Arrays.toString(underlying);
  }
}
