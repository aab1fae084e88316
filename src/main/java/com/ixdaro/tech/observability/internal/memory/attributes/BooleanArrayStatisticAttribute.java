package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStatisticAttribute} for boolean arrays.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class BooleanArrayStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected boolean[] underlying;

  /**
   * Creates a new instance of {@link BooleanArrayStatisticAttribute}.
   *
   * @param value The boolean[] value
   */
  public BooleanArrayStatisticAttribute(boolean[] value) {
    // The array is stored as given, not copied. Later changes by the caller show through, and the
    // stored array also takes part in equals and hashCode.
    super(AttributeTypes.TYPE_BOOLEAN_ARRAY);
    this.underlying = value;
  }

  @Override
  public boolean[] asBooleanArray() throws UnsupportedOperationException {
    // Returns the stored array itself, so a caller that modifies it alters this attribute.
    return underlying;
  }

  @Override
  public String asText() {
    // Example: an array of true and false gives "[true, false]". A null array gives "null".
    return Arrays.toString(underlying);
  }
}
