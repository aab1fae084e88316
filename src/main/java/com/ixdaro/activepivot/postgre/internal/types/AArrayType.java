package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.SqlQueryException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base implementation for array types.
 *
 * <ul>
 *   <li>The implementation only supports one-dimensional arrays, without null elements.
 *   <li>When serializing to text, some element types surround their values with double quotes to
 *       prevent the commas from being interpreted as separators.
 * </ul>
 */
public abstract class AArrayType extends APgDataType {

	private static final int SUPPORTED_ARRAY_DIMENSION = 1;

	private static final boolean HAS_ARRAY_NULL = false;

	/** The scalar type of the elements in the array. */
	protected final IPgDataType innerType;

	/**
	 * Arrays are variable width, hence size -1; the element count of the Calcite array type is
	 * left unbounded with -1.
	 */
	protected AArrayType(IPgDataType innerType, int oid) {
		super(
				oid,
				innerType.getTypeName() + "[]",
				(short) -1,
				PgTypeCategoryCode.ARRAY,
				typeFactory.createArrayType(innerType.getCalciteType(), -1));
		this.innerType = innerType;
	}

	@Override
	public byte[] serialize(Object value, FormatCode formatCode) {
		return switch (formatCode) {
			case TEXT -> serializeAsText(value);
			case BINARY -> serializeAsBinary(value);
		};
	}

	@Override
	public Object deserialize(byte[] value, FormatCode formatCode) {
		return switch (formatCode) {
			case TEXT -> deserializeAsText(value);
			case BINARY -> deserializeAsBinary(value);
		};
	}

	protected abstract byte[] serializeArrayElementsAsBinary(Object values);

	protected abstract Object deserializeBinaryArrayElements(
			ByteBuffer payload, int arraySize);

	protected abstract void serializeArrayElementsAsText(
			StringBuilder elementList, Object values);

	protected abstract Object deserializeTextArrayElements(String serialized);

	protected abstract int arraySize(Object values);

	/**
	 * Each element's length prefix must equal the inner type's fixed size; this also rejects -1,
	 * the null marker, so null elements are refused.
	 */
	protected void checkSerializedElementSize(int readSize) {
		// all elements are considered NOT NULL
		if (readSize != innerType.getSize()) {
			throw new SqlQueryException(
					ErrorCode.INVALID_BINARY_REPRESENTATION,
					"Array element size mismatch: expected " + innerType.getSize() + ", got " + readSize);
		}
	}

	protected String[] extractElementsSerializedAsText(String serialized) {
		if (serialized.startsWith("\"") && serialized.endsWith("\"")) {
			// Assumes the quoted form "a","b"; splitting on "," between quotes means an element
			// containing that sequence would be split in two.
			return serialized.substring(1, serialized.length() - 1).split("\",\"");
		} else {
			throw new SqlQueryException(
					ErrorCode.INVALID_TEXT_REPRESENTATION,
					"Invalid array representation, values should be surrounded by double quotes: "
							+ serialized);
		}
	}

	/**
	 * Serializes an array value into a textual representation according to the following rules:
	 * <ul>
	 * <li>The elements are enclosed in curly brackets</li>
	 * <li>Depending on the element type, each individual element may be enclosed in double quotes</li>
	 * <li>A <i>comma</i> is used as a separator between elements</li>
	 * </ul>
	 *
	 * <p>For example:</p>
	 *
	 * <pre>
	 * {"1","2","3"}
	 * </pre>
	 *
	 * @param values the array value to serialize.
	 * @return the serialized text as bytes.
	 */
	private byte[] serializeAsText(Object values) {
		StringBuilder sb = new StringBuilder();
		serializeArrayElementsAsText(sb, values);
		// Text representation of an array should start and end with curly brackets
		sb.insert(0, "{");
		sb.append("}");
		return VarCharType.serialize(sb.toString());
	}

	/**
	 * Deserialize text into an array value according to the following rules:
	 * <ul>
	 * <li>The expected serialization format is the following: <code>{value1,value2,value3,...}</code></li>
	 * <li>Depending on the element type, each individual element may be enclosed in double quotes</li>
	 * <li>A <i>comma</i> is used as a separator between elements</li>
	 * </ul>
	 *
	 * @param value the value to deserialize.
	 * @return the underlying array value.
	 */
	private Object deserializeAsText(byte[] value) {
		String serialized = new String(value, StandardCharsets.UTF_8);
		if (serialized.startsWith("{") && serialized.endsWith("}")) {
			// The text serialization of an array should start and end with curly brackets
			return deserializeTextArrayElements(serialized.substring(1, serialized.length() - 1));
		} else {
			throw new SqlQueryException(
					ErrorCode.INVALID_TEXT_REPRESENTATION,
					"Invalid array representation, should start and end with curly braces: " + serialized);
		}
	}

	private byte[] serializeAsBinary(Object value) {
		byte[] serializedElements = serializeArrayElementsAsBinary(value);
		// Example: three bigint elements take 3 × (4 + 8) = 36 bytes, plus the 20-byte header, for
		// 56 bytes.
		int size = BinaryPgArrayHeader.SIZE + serializedElements.length;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		BinaryPgArrayHeader header =
				new BinaryPgArrayHeader(
						SUPPORTED_ARRAY_DIMENSION,
						HAS_ARRAY_NULL,
						innerType.getOid(),
						arraySize(value),
						SUPPORTED_ARRAY_DIMENSION);
		header.writeToBuffer(buffer);
		buffer.put(serializedElements);

		return buffer.array();
	}

	private Object deserializeAsBinary(byte[] value) {
		ByteBuffer buffer = ByteBuffer.wrap(value);
		BinaryPgArrayHeader header =
				BinaryPgArrayHeader.readFromBuffer(buffer, innerType.getOid());
		int arraySize = header.size();
		// Each element is preceded by its size (int) in the binary representation
		int elementSize = Integer.BYTES + Math.max(innerType.getSize(), 0);
		// Dividing the remaining bytes rather than multiplying the size keeps a huge declared
		// count from overflowing int while still bounding the array allocation.
		if (arraySize < 0 || arraySize > buffer.remaining() / elementSize) {
			throw new SqlQueryException(
					ErrorCode.INVALID_BINARY_REPRESENTATION,
					"Invalid array size: " + arraySize + " for " + buffer.remaining() + " remaining bytes");
		}

		return deserializeBinaryArrayElements(buffer, arraySize);
	}

	private record BinaryPgArrayHeader(
			int dimension,
			boolean hasNulls,
			// OID of the element type
			int innerTypeOid,
			int size,
			// Lower bound of the dimension, normally 1
			int base) {

		// 20 bytes in total for all the header + there's the actual array elements each of them
		// includes the element bytes size
		static final int SIZE = 20;

		void writeToBuffer(ByteBuffer buffer) {
			buffer.putInt(dimension);
			buffer.putInt(hasNulls ? 1 : 0);
			buffer.putInt(innerTypeOid);
			buffer.putInt(size);
			buffer.putInt(base);
		}

		static BinaryPgArrayHeader readFromBuffer(ByteBuffer buffer, int expectedInnerOid) {
			int dimension = buffer.getInt();
			if (dimension != SUPPORTED_ARRAY_DIMENSION) {
				throw new SqlQueryException(
						ErrorCode.INVALID_BINARY_REPRESENTATION,
						"Only 1-D array is supported and received dimension: " + dimension);
			}
			int hasNulls = buffer.getInt();
			if (hasNulls != 0) {
				throw new SqlQueryException(
						ErrorCode.INVALID_BINARY_REPRESENTATION, "Arrays can not contain any null values");
			}

			int innerOid = buffer.getInt();
			if (innerOid != expectedInnerOid) {
				throw new SqlQueryException(
						ErrorCode.INVALID_BINARY_REPRESENTATION,
						"Expected inner OID: " + expectedInnerOid + " but received: " + innerOid);
			}
			// The last two reads are the element count and the lower bound; the lower bound is not
			// checked.
			return new BinaryPgArrayHeader(
					dimension, /* hasNulls converted to boolean*/
					hasNulls == 1,
					innerOid,
					buffer.getInt(),
					buffer.getInt());
		}
	}
}
