/*
 * Describes the pg_node_tree type, oid 194, as an internal-category type of variable length (-1)
 * that Calcite sees as VARCHAR. The instance codec methods throw UnsupportedOperationException for
 * both wire formats, so values of this type are encoded only through the static serialize(String).
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

public final class NodeTreeType extends APgDataType {

	public static final NodeTreeType INSTANCE = new NodeTreeType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 194;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "pg_node_tree";

	/// Constructors ///

	private NodeTreeType() {
		super(
				OID,
				NAME,
				(short) -1,
				PgTypeCategoryCode.INTERNAL,
				standardCalciteType(SqlTypeName.VARCHAR));
	}

	/**
	 * Encodes the given text as UTF-8.
	 */
	public static byte[] serialize(final String value) {
		// Takes no format code, so the same UTF-8 bytes are returned whatever format is used, and
		// a null value throws NullPointerException.
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		throw new UnsupportedOperationException("NodeTreeType serialization is not supported.");
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		throw new UnsupportedOperationException("NodeTreeType serialization is not supported.");
	}
}
