/*
 * Converts VARCHAR[] values between Java String arrays and the element sections of PostgreSQL
 * array encodings, with VarCharType.INSTANCE serializing each element. Strings vary in length, so
 * binary writing runs in two passes: it serializes every element first, then sizes a single buffer
 * from the collected byte arrays. Text writing quotes each element and backslash-escapes it, and
 * text reading undoes those escapes after the elements are extracted.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Array type for {@code VARCHAR[]} */
public final class ArrayVarCharType extends AArrayType {

  public static final ArrayVarCharType INSTANCE = new ArrayVarCharType();

  private ArrayVarCharType() {
    super(VarCharType.INSTANCE, 1015);
  }

  @Override
  protected byte[] serializeArrayElementsAsBinary(final Object values) {
    final String[] elements = (String[]) values;
    // The serialized bytes are kept so that the second loop can write them without serializing
    // each element twice.
    final byte[][] serializedValues = new byte[elements.length][];
    int totalSize = 0;
    for (int i = 0; i < elements.length; ++i) {
      serializedValues[i] = this.innerType.serialize(elements[i], FormatCode.BINARY);
      totalSize += serializedValues[i].length;
    }
    // Each element takes a 4-byte length plus its own bytes; elements of 2 and 1 bytes need 2 * 4
    // + 3 = 11 bytes.
    final ByteBuffer buffer = ByteBuffer.allocate(elements.length * Integer.BYTES + totalSize);
    for (int i = 0; i < elements.length; ++i) {
      buffer.putInt(serializedValues[i].length);
      buffer.put(serializedValues[i]);
    }
    return buffer.array();
  }

  @Override
  protected Object deserializeBinaryArrayElements(final ByteBuffer buffer, final int arraySize) {
    final String[] elements = new String[arraySize];
    for (int i = 0; i < arraySize; ++i) {
      final int size = buffer.getInt();
      // Negative sizes and sizes past the end of the buffer are rejected before allocating, so the
      // byte array is never larger than the data that is left.
      if (size < 0 || size > buffer.remaining()) {
        throw new IllegalArgumentException("Invalid array element size: " + size);
      }
      final byte[] bytes = new byte[size];
      buffer.get(bytes);
      elements[i] = new String(bytes, StandardCharsets.UTF_8);
    }
    return elements;
  }

  @Override
  protected void serializeArrayElementsAsText(final StringBuilder sb, final Object values) {
    final Object[] elements = (Object[]) values;
    for (final Object value : elements) {
      if (!sb.isEmpty()) {
        sb.append(',');
      }
      sb.append('"');
      // Backslashes are doubled before quotes are escaped, because the reverse order would double
      // the backslash added in front of each quote. The value a"b\ is written as "a\"b\\".
      sb.append(new String(this.innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8)
          .replace("\\", "\\\\")
          .replace("\"", "\\\""));
      sb.append('"');
    }
  }

  @Override
  protected Object deserializeTextArrayElements(String serialized) {
    if (serialized.isEmpty()) {
      return new String[0];
    }
    // Backslash escapes, as written by serializeArrayElementsAsText, are undone in each element.
    final String[] elements = extractElementsSerializedAsText(serialized);
    for (int i = 0; i < elements.length; ++i) {
      // The regex drops each escaping backslash and keeps the character after it, so a doubled
      // backslash becomes one backslash and \" becomes a quote.
      elements[i] = elements[i].replaceAll("\\\\(.)", "$1");
    }
    return elements;
  }

  @Override
  protected int arraySize(final Object values) {
    // Inputs that are not String[] throw ClassCastException.
    return ((String[]) values).length;
  }

}
