package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Type used when the Postgres type was not specified (OID {@code 0}). It cannot be serialized or
 * deserialized.
 */
public final class UnspecifiedType extends APgDataType {
	/**
	 * Singleton instance, since this type has no state.
	 */
	public static final UnspecifiedType INSTANCE = new UnspecifiedType();

	private static final short TYPE_LENGTH = 8;
	private static final int OID = 0;
	private static final String NAME = "unspecified";

	/**
	 * Private so that INSTANCE stays the only instance; the Calcite type is NULL because no value
	 * type is known.
	 */
	private UnspecifiedType() {
		super(OID, NAME, TYPE_LENGTH, PgTypeCategoryCode.INTERNAL, standardCalciteType(SqlTypeName.NULL));
	}

	/**
	 * Both conversions throw, so an unspecified type has to be resolved to a concrete type before
	 * any value is written or read.
	 */
	@Override
	public byte[] serialize(Object data, FormatCode formatCode) {
		throw new UnsupportedOperationException("Should not be called");
	}

	@Override
	public Object deserialize(byte[] data, FormatCode formatCode) {
		throw new UnsupportedOperationException("Should not be called");
	}
}
