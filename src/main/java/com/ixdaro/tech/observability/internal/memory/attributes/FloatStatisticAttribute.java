package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The default {@link IStatisticAttribute} implementation wrapping float value.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class FloatStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected float underlying;

  /**
   * Creates a new instance of {@link FloatStatisticAttribute}.
   *
   * @param value The float value
   */
  public FloatStatisticAttribute(float value) {
    // Readable both as float and, by widening, as double; the other accessors throw.
    super(AttributeTypes.TYPE_FLOAT);
    this.underlying = value;
  }

  @Override
  public float asFloat() throws UnsupportedOperationException {
    return underlying;
  }

  @Override
  public double asDouble() throws UnsupportedOperationException {
    // Widening can show binary noise: 0.1f read back as a double gives 0.10000000149011612.
    return underlying;
  }

  @Override
  public String asText() {
    // Uses float formatting, so 0.1f gives "0.1", not the longer text its widened double value
    // would give.
    return String.valueOf(underlying);
  }
}
