/*
 * Converts INTEGER[] values between Java int arrays (or AVector instances) and the element
 * sections of PostgreSQL array encodings, with IntegerType.INSTANCE handling each element through
 * the single shared INSTANCE. Binary output repeats a 4-byte length prefix and a 4-byte big-endian
 * int for each element. Text output is an unquoted comma-separated list, which the text reader
 * splits on commas.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Array type for {@code INTEGER[]} */
public final class ArrayIntegerType extends AArrayType implements IArrayType<int[]> {

  public static final ArrayIntegerType INSTANCE = new ArrayIntegerType();

  private ArrayIntegerType() {
    super(IntegerType.INSTANCE, 1007);
  }

  @Override
  protected byte[] serializeArrayElementsAsBinary(final Object values) {
    final int[] elements = this.getElements(values);
    // With IntegerType's size of 4, every element uses 8 bytes, so {1, 2} becomes 16 bytes: length
    // 4, value 1, length 4, value 2.
    final ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + this.innerType.getSize()));
    for (final int element : elements) {
      buffer.putInt(this.innerType.getSize());
      buffer.put(this.innerType.serialize(element, FormatCode.BINARY));
    }
    return buffer.array();
  }

  @Override
  protected Object deserializeBinaryArrayElements(final ByteBuffer buffer, final int arraySize) {
    final int[] elements = new int[arraySize];
    for (int i = 0; i < arraySize; ++i) {
      // The prefix read here is passed to checkSerializedElementSize before getInt reads the
      // 4-byte value.
      checkSerializedElementSize(buffer.getInt());
      elements[i] = buffer.getInt();
    }
    return elements;
  }

  @Override
  protected void serializeArrayElementsAsText(final StringBuilder sb, final Object values) {
    final int[] elements = this.getElements(values);
    for (final int value : elements) {
      // Commas are added only once sb holds text, so sb must be empty on entry for the list to
      // start without a separator.
      if (!sb.isEmpty()) {
        sb.append(',');
      }
      sb.append(new String(this.innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8));
    }
  }

  @Override
  protected Object deserializeTextArrayElements(String serialized) {
    // Returning early matters: splitting "" gives one empty token, and Integer.parseInt("") throws
    // NumberFormatException.
    if (serialized.isEmpty()) {
      return new int[0];
    }
    // Elements are unquoted, so a plain split works: "1,-2,3" parses to {1, -2, 3}. A token with
    // spaces or outside the int range throws NumberFormatException.
    String[] elements = serialized.split(",");

    int[] values = new int[elements.length];
    for (int i = 0; i < elements.length; i++) {
      values[i] = Integer.parseInt(elements[i]);
    }

    return values;
  }

  @Override
  protected int arraySize(final Object values) {
    return this.getElements(values).length;
  }

  @Override
  public int[] getElements(final Object array) {
    // AVector inputs go through toIntArray; other inputs must be int[] or the cast throws
    // ClassCastException.
    if (array instanceof final AVector vector) {
      return vector.toIntArray();
    }
    return (int[]) array;
  }

}
