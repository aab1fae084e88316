/*
 * Base for statistic attributes: it holds a type code built through AttributeTypes and gives every
 * typed reader a default that throws UnsupportedOperationException naming the concrete class.
 * Subclasses wrap one value and override only the readers that fit it, plus asText. Callers should
 * check getType or isArray before reading, since a mismatched reader fails at run time.
 */
package com.ixdaro.tech.observability.internal.memory.attributes;

import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.AttributeTypes;

/**
 * The default {@link IStatisticAttribute} implementation.
 *
 * @implNote This is an internal class for Active Pivot. It should not be used by end users.
 *     Indeed, <b>IT CAN CHANGE WITHOUT ANY NOTICE</b>.
 */
public abstract class AStatisticAttribute implements IStatisticAttribute {
  /** The type. */
  protected final int type;

  protected AStatisticAttribute(int type) {
    // The stored type is rebuilt from the content type, array flag and primitive flag read out of
    // the given code, rather than kept as passed.
    this.type =
        AttributeTypes.createType(
            AttributeTypes.getContentType(type),
            AttributeTypes.isArray(type),
            AttributeTypes.isPrimitive(type));
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public boolean isArray() {
    // Derived from the stored code, so it agrees with getType for every subclass.
    return AttributeTypes.isArray(type);
  }

  @Override
  public int asInt() throws UnsupportedOperationException {
    // Readers can widen: IntegerStatisticAttribute overrides asInt and asLong, so asLong on it
    // returns the int, while asDouble on it still reaches these defaults and throws.
    throw new UnsupportedOperationException(
        "Cannot read 'int' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public long asLong() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'long' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public float asFloat() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'float' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public double asDouble() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'double' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public boolean asBoolean() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'boolean' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public int[] asIntArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'int[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public long[] asLongArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'long[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public boolean[] asBooleanArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'boolean[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public double[] asDoubleArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'double[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public float[] asFloatArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'float[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public String[] asStringArray() throws UnsupportedOperationException {
    throw new UnsupportedOperationException(
        "Cannot read 'String[]' value from an instance of " + getClass().getSimpleName());
  }

  @Override
  public String asText() {
    // Fallback only; the shown subclasses override it, and the array ones use Arrays.toString so
    // the text lists the elements, e.g. "[1, 2]".
    return toString();
  }
}
