/*
 * Maps the Postgres varchar type (OID 1043) to Calcite VARCHAR and converts values to and from
 * UTF-8 bytes. The format code is ignored, so the text and binary formats produce the same bytes.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.charset.StandardCharsets;

import org.apache.calcite.sql.type.SqlTypeName;

/**
 * VARCHAR type, serialized as UTF-8 text.
 */
public final class VarCharType extends APgDataType {
	public static final VarCharType INSTANCE = new VarCharType();

	private static final int OID = 1043;
	private static final String NAME = "varchar";

	private VarCharType() {
		super(OID, NAME, (short) -1, PgTypeCategoryCode.STRING, standardCalciteType(SqlTypeName.VARCHAR));
	}

	public static byte[] serialize(String stringValue) {
		return stringValue.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] serialize(Object data, FormatCode formatCode) {
		if (data instanceof Character character) {
			return character.toString().getBytes(StandardCharsets.UTF_8);
		}
		// Anything other than a Character is cast to String, so a value of another type fails with
		// ClassCastException.
		return serialize((String) data);
	}

	@Override
	public Object deserialize(byte[] data, FormatCode formatCode) {
		return new String(data, StandardCharsets.UTF_8);
	}
}
