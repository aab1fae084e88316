/*
 * Maps int2, oid 21, to Short values that Calcite sees as SMALLINT, with decimal text and 2-byte
 * big-endian binary encodings in both directions.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

public final class SmallIntType extends APgDataType {

	public static final SmallIntType INSTANCE = new SmallIntType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 21;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "int2";

	/// Constructors ///

	private SmallIntType() {
		super(
				OID,
				NAME,
				(short) 2,
				PgTypeCategoryCode.NUMERIC,
				standardCalciteType(SqlTypeName.SMALLINT));
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		return switch (formatCode) {
			// The cast needs a Short, so an Integer throws ClassCastException even when its value
			// is in range.
			case TEXT -> ((Short) value).toString().getBytes(StandardCharsets.UTF_8);
			case BINARY -> ByteBuffer.allocate(2).putShort((Short) value).array();
		};
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		return switch (formatCode) {
			// Short.valueOf rejects text outside -32768..32767, so "40000" throws
			// NumberFormatException instead of wrapping.
			case TEXT -> Short.valueOf(new String(value, StandardCharsets.UTF_8));
			// Reads two big-endian bytes; extra trailing bytes are ignored, and a shorter array
			// throws BufferUnderflowException.
			case BINARY -> ByteBuffer.wrap(value).getShort();
		};
	}
}
