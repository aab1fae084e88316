/*
 * Converts SMALLINT[] values between Java short arrays and the element sections of PostgreSQL
 * array encodings, with SmallIntType.INSTANCE handling each element through the single shared
 * INSTANCE. Unlike the int and float array types, it does not implement IArrayType and accepts
 * only short[] inputs, which every method casts directly.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Array type for {@code SMALLINT[]} */
public final class ArraySmallIntType extends AArrayType {

  public static final ArraySmallIntType INSTANCE = new ArraySmallIntType();

  private ArraySmallIntType() {
    super(SmallIntType.INSTANCE, 1005);
  }

  @Override
  protected byte[] serializeArrayElementsAsBinary(final Object values) {
    final short[] elements = (short[]) values;
    // Each element needs a 4-byte length prefix plus innerType.getSize() bytes for its value.
    final ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + this.innerType.getSize()));
    for (final short element : elements) {
      buffer.putInt(this.innerType.getSize());
      buffer.put(this.innerType.serialize(element, FormatCode.BINARY));
    }
    return buffer.array();
  }

  @Override
  protected Object deserializeBinaryArrayElements(final ByteBuffer buffer, final int arraySize) {
    final short[] elements = new short[arraySize];
    for (int i = 0; i < arraySize; ++i) {
      // Once the prefix has gone to checkSerializedElementSize, getShort reads exactly 2 bytes for
      // the value.
      checkSerializedElementSize(buffer.getInt());
      elements[i] = buffer.getShort();
    }
    return elements;
  }

  @Override
  protected void serializeArrayElementsAsText(final StringBuilder sb, final Object values) {
    final short[] elements = (short[]) values;
    for (final short value : elements) {
      // A comma precedes an element only when sb already contains text.
      if (!sb.isEmpty()) {
        sb.append(',');
      }
      sb.append(new String(this.innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8));
    }
  }

  @Override
  protected Object deserializeTextArrayElements(String serialized) {
    // The empty case is handled first because splitting "" yields one empty token, and
    // Short.parseShort("") throws.
    if (serialized.isEmpty()) {
      return new short[0];
    }
    String[] elements = serialized.split(",");

    short[] values = new short[elements.length];
    for (int i = 0; i < elements.length; i++) {
      // Short.parseShort accepts -32768 to 32767; "40000" throws NumberFormatException.
      values[i] = Short.parseShort(elements[i]);
    }

    return values;
  }

  @Override
  protected int arraySize(final Object values) {
    // Any input other than short[], including an AVector, throws ClassCastException here.
    return ((short[]) values).length;
  }

}
