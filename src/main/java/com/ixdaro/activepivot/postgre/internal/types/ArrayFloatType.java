/*
 * Converts FLOAT[] values between Java float arrays (or AVector instances) and the element
 * sections of PostgreSQL array encodings, overriding AArrayType's element hooks with
 * FloatType.INSTANCE as innerType. The private constructor leaves one shared INSTANCE. Binary
 * output is a run of length-prefixed 4-byte floats, and text output is a comma-separated list of
 * quoted decimal strings.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Array type for {@code FLOAT[]} */
public final class ArrayFloatType extends AArrayType implements IArrayType<float[]> {

  public static final ArrayFloatType INSTANCE = new ArrayFloatType();

  private ArrayFloatType() {
    super(FloatType.INSTANCE, 1021);
  }

  @Override
  protected byte[] serializeArrayElementsAsBinary(final Object values) {
    final float[] elements = this.getElements(values);
    // Each element takes a 4-byte length prefix plus innerType.getSize() bytes, which is 4 for
    // FloatType. Three floats therefore need 3 * (4 + 4) = 24 bytes, and the buffer is filled
    // exactly before array() returns it.
    final ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + this.innerType.getSize()));
    for (final float element : elements) {
      buffer.putInt(this.innerType.getSize());
      buffer.put(this.innerType.serialize(element, FormatCode.BINARY));
    }
    return buffer.array();
  }

  @Override
  protected Object deserializeBinaryArrayElements(final ByteBuffer buffer, final int arraySize) {
    final float[] elements = new float[arraySize];
    for (int i = 0; i < arraySize; ++i) {
      // The length prefix is read and passed to checkSerializedElementSize before the value is
      // read; getFloat always consumes 4 bytes.
      checkSerializedElementSize(buffer.getInt());
      elements[i] = buffer.getFloat();
    }
    return elements;
  }

  @Override
  protected void serializeArrayElementsAsText(final StringBuilder sb, final Object values) {
    final float[] elements = this.getElements(values);
    for (final float value : elements) {
      // A comma goes before every element once sb holds text, so sb must be empty on entry for the
      // list to start without a separator.
      if (!sb.isEmpty()) {
        sb.append(',');
      }
      // Each float is wrapped in double quotes, so 1.5f and 2.0f give "1.5","2.0".
      sb.append('"');
      sb.append(new String(this.innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8));
      sb.append('"');
    }
  }

  @Override
  protected Object deserializeTextArrayElements(String serialized) {
    // An empty string yields a zero-length array instead of going through element extraction.
    if (serialized.isEmpty()) {
      return new float[0];
    }
    String[] elements = extractElementsSerializedAsText(serialized);

    float[] values = new float[elements.length];
    for (int i = 0; i < elements.length; i++) {
      values[i] = Float.parseFloat(elements[i]);
    }

    return values;
  }

  @Override
  protected int arraySize(final Object values) {
    return this.getElements(values).length;
  }

  @Override
  public float[] getElements(final Object array) {
    // AVector inputs are converted through toFloatArray; any other input must already be a float[]
    // or the cast throws ClassCastException.
    if (array instanceof final AVector vector) {
      return vector.toFloatArray();
    }
    return (float[]) array;
  }

}
