package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.internal.AttributeTypes;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * {@link IStatisticAttribute} for int arrays.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
@EqualsAndHashCode
@ToString
public class IntegerArrayStatisticAttribute extends AStatisticAttribute {
  /** The value. */
  protected int[] underlying;

  /**
   * Creates a new instance of {@link IntegerArrayStatisticAttribute}.
   *
   * @param value The int[] value
   */
  public IntegerArrayStatisticAttribute(int[] value) {
    // The array is kept by reference, not copied, so later changes by the caller show through and
    // also change equals and hashCode.
    super(AttributeTypes.TYPE_INT_ARRAY);
    this.underlying = value;
  }

  @Override
  public int[] asIntArray() throws UnsupportedOperationException {
    // Returns the stored array itself. It is not widened, so asLongArray still throws.
    return underlying;
  }

  @Override
  public String asText() {
    // Example: 1 and 2 give "[1, 2]". A null array gives "null".
    return Arrays.toString(underlying);
  }
}
