/*
 * Encodes and decodes arrays of double-precision values for AArrayType. A value may be a double[]
 * or an AVector, and getElements turns both into a double[]. The text form quotes every element,
 * so parsing goes through extractElementsSerializedAsText.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class ArrayDoubleType extends AArrayType implements IArrayType<double[]> {
	public static final ArrayDoubleType INSTANCE = new ArrayDoubleType();

	private ArrayDoubleType() {
		super(DoubleType.INSTANCE, 1022);
	}

	@Override
	protected byte[] serializeArrayElementsAsBinary(Object values) {
		double[] elements = getElements(values);
		// The buffer is sized exactly for n length-prefixed elements: n * (4 + element size)
		// bytes.
		ByteBuffer buffer = ByteBuffer.allocate(elements.length * (Integer.BYTES + innerType.getSize()));

		for (double element : elements) {
			// in binary protocol the size of each elem is written before each element
			buffer.putInt(innerType.getSize());
			buffer.put(innerType.serialize(element, FormatCode.BINARY));
		}
		return buffer.array();
	}

	@Override
	protected Object deserializeBinaryArrayElements(ByteBuffer buffer, int arraySize) {
		double[] elements = new double[arraySize];
		for (int i = 0; i < arraySize; i++) {
			checkSerializedElementSize(buffer.getInt());
			// The stored length is checked before reading; getDouble then consumes the next 8
			// bytes as one value.
			elements[i] = buffer.getDouble();
		}
		return elements;
	}

	@Override
	protected void serializeArrayElementsAsText(StringBuilder sb, Object values) {
		for (double value : getElements(values)) {
			// A comma goes before every element except the first. Two values give "a","b", which
			// AArrayType then wraps as {"a","b"}.
			if (!sb.isEmpty()) {
				sb.append(',');
			}
			// For array of double, we write each individual value surrounded by double quotes
			sb.append('"');
			sb.append(new String(innerType.serialize(value, FormatCode.TEXT), StandardCharsets.UTF_8));
			sb.append('"');
		}
	}

	@Override
	protected Object deserializeTextArrayElements(String serialized) {
		// The empty body of {} returns here, before the quote check, which would otherwise reject
		// it.
		if (serialized.isEmpty()) {
			return new double[0];
		} else {
			// For "1.5","2", the outer quotes are stripped and the split on "," leaves 1.5 and 2.
			// Unquoted text throws INVALID_TEXT_REPRESENTATION.
			String[] elements = extractElementsSerializedAsText(serialized);
			double[] values = new double[elements.length];
			for (int i = 0; i < elements.length; i++) {
				values[i] = Double.parseDouble(elements[i]);
			}
			return values;
		}
	}

	@Override
	protected int arraySize(Object values) {
		return getElements(values).length;
	}

	@Override
	public double[] getElements(Object values) {
		return values instanceof AVector vector ? vector.toDoubleArray() : (double[]) values;
	}
}
