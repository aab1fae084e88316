/*
 * Encodes and decodes boolean arrays for AArrayType. Values must already be a boolean[], which is
 * cast directly with no vector conversion.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;

public final class ArrayBooleanType extends AArrayType {
	public static final ArrayBooleanType INSTANCE = new ArrayBooleanType();

	private ArrayBooleanType() {
		super(BooleanType.INSTANCE, 1000);
	}

	@Override
	protected byte[] serializeArrayElementsAsBinary(Object values) {
		boolean[] elements = (boolean[]) values;
		ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + innerType.getSize()));

		for (boolean element : elements) {
			// in binary protocol the size of each elem is written before each element
			buffer.putInt(innerType.getSize());
			buffer.put(innerType.serialize(element, FormatCode.BINARY));
		}
		return buffer.array();
	}

	@Override
	protected Object deserializeBinaryArrayElements(ByteBuffer buffer, int arraySize) {
		boolean[] elements = new boolean[arraySize];
		for (int i = 0; i < arraySize; i++) {
			checkSerializedElementSize(buffer.getInt());
			// Only the byte 1 decodes as true; 0 and any other value decode as false.
			elements[i] = buffer.get() == 1;
		}
		return elements;
	}

	@Override
	protected void serializeArrayElementsAsText(StringBuilder sb, Object values) {
		for (boolean value : (boolean[]) values) {
			if (!sb.isEmpty()) {
				sb.append(',');
			}
			// Booleans are written as 1 and 0 in text form, and only the exact strings "1" or "t"
			// read back as true.
			sb.append(value ? "1" : "0");
		}
	}

	@Override
	protected Object deserializeTextArrayElements(String serialized) {
		// An input of {} yields an empty array. Splitting the empty string would instead give one
		// element, which would read as false.
		if (serialized.isEmpty()) {
			return new boolean[0];
		} else {
			String[] elements = serialized.split(",");
			boolean[] values = new boolean[elements.length];
			for (int i = 0; i < elements.length; i++) {
				// Text such as true or T reads as false. The writer only ever emits 1 or 0, so its
				// own output reads back unchanged.
				values[i] = elements[i].equals("1") || elements[i].equals("t");
			}
			return values;
		}
	}

	@Override
	protected int arraySize(Object values) {
		return ((boolean[]) values).length;
	}
}
