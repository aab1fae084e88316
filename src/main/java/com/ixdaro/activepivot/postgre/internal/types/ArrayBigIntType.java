/*
 * Encodes and decodes arrays of 64-bit integers for AArrayType, which wraps the element text in
 * curly braces and puts the 20-byte header in front of the binary elements. A value may be a
 * long[] or an AVector, and getElements turns both into a long[].
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class ArrayBigIntType extends AArrayType implements IArrayType<long[]> {
	public static final ArrayBigIntType INSTANCE = new ArrayBigIntType();

	private ArrayBigIntType() {
		super(BigIntType.INSTANCE, 1016);
	}

	@Override
	protected byte[] serializeArrayElementsAsBinary(Object values) {
		long[] elements = getElements(values);
		// The buffer is sized exactly: each element takes a 4-byte length plus the element size,
		// so n elements of size s need n * (4 + s) bytes.
		ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + innerType.getSize()));

		for (long element : elements) {
			// in binary protocol the size of each elem is written before each element
			buffer.putInt(innerType.getSize());
			buffer.put(innerType.serialize(element, FormatCode.BINARY));
		}
		return buffer.array();
	}

	@Override
	protected Object deserializeBinaryArrayElements(ByteBuffer buffer, int arraySize) {
		long[] elements = new long[arraySize];
		for (int i = 0; i < arraySize; i++) {
			// Each stored length must equal the element size, or checkSerializedElementSize
			// throws. AArrayType has already checked the array size against the remaining bytes.
			checkSerializedElementSize(buffer.getInt());
			elements[i] = buffer.getLong();
		}
		return elements;
	}

	@Override
	protected void serializeArrayElementsAsText(StringBuilder sb, Object values) {
		for (long value : getElements(values)) {
			// The builder is empty only before the first element, because AArrayType adds the
			// braces afterwards. So {1, 2} gives 1,2 here and {1,2} overall.
			if (!sb.isEmpty()) {
				sb.append(',');
			}
			sb.append(new String(innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8));
		}
	}

	@Override
	protected Object deserializeTextArrayElements(String serialized) {
		// An input of {} leaves an empty body. Splitting it would give one empty string, which
		// Long.parseLong rejects.
		if (serialized.isEmpty()) {
			return new long[0];
		} else {
			String[] elements = serialized.split(",");
			long[] values = new long[elements.length];
			for (int i = 0; i < elements.length; i++) {
				values[i] = Long.parseLong(elements[i]);
			}
			return values;
		}
	}

	@Override
	protected int arraySize(Object values) {
		return getElements(values).length;
	}

	@Override
	public long[] getElements(Object values) {
		return values instanceof AVector vector ? vector.toLongArray() : (long[]) values;
	}
}
