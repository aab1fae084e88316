package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The default {@link IStatisticAttribute} implementation wrapping boolean value.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class BooleanStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected boolean underlying;

  /**
   * Creates a new instance of {@link BooleanStatisticAttribute}.
   *
   * @param value The boolean value
   */
  public BooleanStatisticAttribute(boolean value) {
    // The type constant fixes the attribute as a scalar boolean; every accessor except asBoolean
    // and asText throws.
    super(AttributeTypes.TYPE_BOOLEAN);
    this.underlying = value;
  }

  @Override
  public boolean asBoolean() throws UnsupportedOperationException {
    // No other scalar accessor is overridden, so asInt, asLong and asDouble on this attribute
    // still throw.
    return underlying;
  }

  @Override
  public String asText() {
    // Gives "true" or "false", without the class wrapper that toString adds.
    return String.valueOf(underlying);
  }
}
