package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The default {@link IStatisticAttribute} implementation wrapping int value.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class IntegerStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected int underlying;

  /**
   * Creates a new instance of {@link IntegerStatisticAttribute}.
   *
   * @param value The int value
   */
  public IntegerStatisticAttribute(int value) {
    // Readable both as int and, by lossless widening, as long; the floating-point accessors still
    // throw.
    super(AttributeTypes.TYPE_INT);
    this.underlying = value;
  }

  @Override
  public int asInt() throws UnsupportedOperationException {
    return underlying;
  }

  @Override
  public long asLong() throws UnsupportedOperationException {
    // Widening keeps the value and sign exactly; for example, -5 is read back as -5L.
    return underlying;
  }

  @Override
  public String asText() {
    // Gives the plain decimal value, such as "-5".
    return String.valueOf(underlying);
  }
}
