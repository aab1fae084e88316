package com.ixdaro.activepivot.postgre.internal.messages;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.IPgTable;
import com.ixdaro.activepivot.postgre.internal.catalog.OidManager;
import com.ixdaro.activepivot.postgre.internal.catalog.PgTables;
import com.ixdaro.activepivot.postgre.internal.information.InformationTables;
import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.internal.types.PgDataTypes;
import com.ixdaro.activepivot.postgre.internal.types.VarCharType;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of the PostgreSQL RowDescription message.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
public class RowDescription implements IPgServerMessage {

	private static final byte TYPE = 'T';

	private static final int UNKNOWN_TABLE_OID = 0;

	private static final short UNKNOWN_FIELD_NUMBER = 0;

	/**
	 * Holds the number of bytes of the following fields:
	 *
	 * <ul>
	 *   <li>int(4): the object ID of the table.
	 *   <li>short(2): the attribute number of the column.
	 *   <li>int(4): the object ID of the field's data type.
	 *   <li>short(2): the data type size (see pg_type.typlen). <i>Note that negative values denote
	 *       variable-width types.</i>
	 *   <li>int(4): the type modifier (see pg_attribute.atttypmod). <i>The meaning of the modifier is
	 *       type-specific.</i>
	 *   <li>short(2): the format code being used for the field. <i>Currently will be zero (text) or
	 *       one (binary). In a RowDescription returned from the statement variant of Describe, the
	 *       format code is not yet known and will always be zero.</i>
	 * </ul>
	 */
	private static final int FIELD_METADATA_SIZE = 18;

	/**
	 * The described fields. Each one is serialized as:
	 *
	 * <ul>
	 *   <li>String: the field name.
	 *   <li>int(4): the object ID of the table. <i>If the field can be identified as a column of a
	 *       specific table, the object ID of the table; otherwise zero.</i>
	 *   <li>short(2): the attribute number of the column. <i>If the field can be identified as a
	 *       column of a specific table, the attribute number of the column; otherwise zero.</i>
	 *   <li>int(4): the object ID of the field's data type.
	 *   <li>short(2): the data type size (see pg_type.typlen). <i>Note that negative values denote
	 *       variable-width types.</i>
	 *   <li>int(4): the type modifier (see pg_attribute.atttypmod). <i>The meaning of the modifier is
	 *       type-specific.</i>
	 *   <li>short(2): the format code being used for the field. <i>Currently will be zero (text) or
	 *       one (binary). In a RowDescription returned from the statement variant of Describe, the
	 *       format code is not yet known and will always be zero.</i>
	 * </ul>
	 */
	private final List<FieldDescription> fields;

	private final List<FormatCode> formatCodes;

	@Override
	public byte[] serialize() {
		// The length field counts itself (4 bytes) and the field count (2 bytes) but not the
		// leading type byte, which is why the buffer below is allocated with one extra byte.
		int length = Integer.BYTES + Short.BYTES;
		// Names are encoded once up front so their exact byte lengths feed the length computation
		// and are then reused when writing, keeping the declared length and the written bytes in
		// step.
		byte[][] serializedFieldNames = serializeFieldNames();
		length += computeFieldsLength(serializedFieldNames);
		// The buffer is sized exactly; any change to what serializeField writes must be mirrored
		// in FIELD_METADATA_SIZE or the put calls overflow.
		ByteBuffer response = ByteBuffer.allocate(IPgMessage.BYTE_LENGTH + length);
		response.put(TYPE);
		response.putInt(length);
		// The field count is narrowed to a short, so more than 32767 fields would be written with
		// a wrong count.
		response.putShort((short) fields.size());
		for (int i = 0; i < fields.size(); i++) {
			// formatCodes is indexed in step with fields, so it must hold at least as many entries
			// as there are fields.
			serializeField(
					response, serializedFieldNames[i], fields.get(i), formatCodes.get(i));
		}
		return response.array();
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("fields", fields.stream().map(FieldDescription::fieldName).toList())
				.toString();
	}

	private byte[][] serializeFieldNames() {
		byte[][] serializedFieldNames = new byte[fields.size()][];
		for (int i = 0; i < fields.size(); i++) {
			serializedFieldNames[i] = VarCharType.serialize(fields.get(i).fieldName());
		}
		return serializedFieldNames;
	}

	/**
	 * Example: names of 2 and 5 bytes give (2+1+18) + (5+1+18) = 45 bytes.
	 */
	private int computeFieldsLength(byte[][] serializedFieldNames) {
		int totalLength = 0;
		for (byte[] fieldName : serializedFieldNames) {
			// The "+ 1" counts the \0 character terminating the string
			totalLength += fieldName.length + 1 + FIELD_METADATA_SIZE;
		}
		return totalLength;
	}

	private void serializeField(
			ByteBuffer response,
			byte[] serializedFieldName,
			FieldDescription field,
			FormatCode formatCode) {
		response.put(serializedFieldName);
		response.put((byte) 0); // The field name must be terminated by the null byte
		int tableOid = extractTableOid(field);
		short fieldNumber = extractFieldNumber(field);
		IPgDataType type = extractPgDataType(field);
		response.putInt(tableOid);
		response.putShort(fieldNumber);
		response.putInt(type.getOid());
		response.putShort(type.getSize());
		response.putInt(type.getTypeModifier());
		response.putShort(formatCode.getCode());
	}

	/**
	 * When an origin is present it is read as schema then table, so a non-empty origin must have
	 * at least two entries.
	 */
	private static int extractTableOid(FieldDescription field) {
		List<String> fieldOrigin = field.fieldOrigin();
		return fieldOrigin != null && !fieldOrigin.isEmpty()
				? OidManager.getTableOid(fieldOrigin.getFirst(), fieldOrigin.get(1))
				: UNKNOWN_TABLE_OID;
	}

	private static short extractFieldNumber(FieldDescription field) {
		return field.fieldNumber().orElse(UNKNOWN_FIELD_NUMBER);
	}

	/**
	 * Only columns of pg_catalog or information_schema take their type from the catalog table
	 * definitions; every other field uses the planner's data type.
	 */
	private static IPgDataType extractPgDataType(FieldDescription field) {
		List<String> fieldOrigin = field.fieldOrigin();
		if (fieldOrigin == null
				|| fieldOrigin.isEmpty()
				|| !isSystemCatalogSchema(fieldOrigin.getFirst())) {
			// We cannot identify the column type from the system catalog, default to the column type from execution planner
			return PgDataTypes.getPgDataType(field.dataType());
		}
		// With no field number this passes 0, which becomes column index -1 below.
		return extractColumnPgType(fieldOrigin, field.fieldNumber().orElse(UNKNOWN_FIELD_NUMBER));
	}

	private static boolean isSystemCatalogSchema(String schemaName) {
		return "pg_catalog".equals(schemaName)
				|| "information_schema".equals(schemaName);
	}

	private static IPgDataType extractColumnPgType(
			List<String> fieldOrigin, int fieldNumber) {
		String schemaName = fieldOrigin.getFirst();
		if (schemaName.equals("pg_catalog")) {
			return extractColumnPgTypeFromTables(PgTables.allTables(), fieldOrigin.get(1), fieldNumber);
		} else if (schemaName.equals("information_schema")) {
			return extractColumnPgTypeFromTables(InformationTables.allTables(), fieldOrigin.get(1), fieldNumber);
		} else {
			// FIXME throw proper Exception here and add unit test
			throw new IllegalStateException("Unexpected schema name: " + schemaName);
		}
	}

	private static IPgDataType extractColumnPgTypeFromTables(
			List<IPgTable> tables, String tableName, int fieldNumber) {
		IPgTable table =
				tables.stream()
						.filter(t -> t.tableName().equals(tableName))
						.findFirst()
						// FIXME throw proper Exception here and add unit test
						.orElseThrow(() -> new IllegalStateException("Table not found in catalog: " + tableName));
		// Field numbers are 1-based attribute numbers while table columns are indexed from 0;
		// field number 3 reads column index 2.
		int columnIndex = fieldNumber - 1;
		return table.typeOf(columnIndex);
	}
}
