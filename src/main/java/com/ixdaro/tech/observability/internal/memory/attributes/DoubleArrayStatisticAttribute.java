package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStatisticAttribute} for double arrays.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class DoubleArrayStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected double[] underlying;

  /**
   * Creates a new instance of {@link DoubleArrayStatisticAttribute}.
   *
   * @param value The double[] value
   */
  public DoubleArrayStatisticAttribute(double[] value) {
    // The array is kept by reference, not copied, so later changes by the caller show through and
    // also change equals and hashCode.
    super(AttributeTypes.TYPE_DOUBLE_ARRAY);
    this.underlying = value;
  }

  @Override
  public double[] asDoubleArray() throws UnsupportedOperationException {
    // Returns the stored array itself, so a caller that modifies it alters this attribute.
    return underlying;
  }

  @Override
  public String asText() {
    // Example: 1.5 and 2.0 give "[1.5, 2.0]". A null array gives "null".
    return Arrays.toString(underlying);
  }
}
