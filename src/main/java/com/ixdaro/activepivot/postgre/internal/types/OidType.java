/*
 * Maps the oid type, 26, to Integer values that Calcite sees as INTEGER, reading and writing them
 * as decimal text or as 4-byte binary.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

public final class OidType extends APgDataType {

	public static final OidType INSTANCE = new OidType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 26;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "oid";

	/// Constructors ///

	private OidType() {
		super(
				OID,
				NAME,
				(short) 4,
				PgTypeCategoryCode.NUMERIC,
				standardCalciteType(SqlTypeName.INTEGER));
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		return switch (formatCode) {
			// Text form is the decimal string in UTF-8, so 26 becomes the bytes of "26"; a value
			// that is not an Integer throws ClassCastException.
			case TEXT -> ((Integer) value).toString().getBytes(StandardCharsets.UTF_8);
			case BINARY -> ByteBuffer.allocate(4).putInt((Integer) value).array();
		};
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		return switch (formatCode) {
			case TEXT -> Integer.valueOf(new String(value, StandardCharsets.UTF_8));
			// Reads the first four bytes as a big-endian int, ByteBuffer's default order, which
			// matches the layout written by serialize.
			case BINARY -> ByteBuffer.wrap(value).getInt();
		};
	}
}
