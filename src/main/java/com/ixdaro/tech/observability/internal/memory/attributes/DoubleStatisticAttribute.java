package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The default {@link IStatisticAttribute} implementation wrapping double value.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class DoubleStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected double underlying;

  /**
   * Creates a new instance of {@link DoubleStatisticAttribute}.
   *
   * @param value The double value
   */
  public DoubleStatisticAttribute(double value) {
    // Only asDouble and asText read the value. There is no narrowing to float or int; those
    // accessors still throw.
    super(AttributeTypes.TYPE_DOUBLE);
    this.underlying = value;
  }

  @Override
  public double asDouble() throws UnsupportedOperationException {
    return underlying;
  }

  @Override
  public String asText() {
    // Uses Java's double formatting, so 2 gives "2.0" and NaN gives "NaN".
    return String.valueOf(underlying);
  }
}
