/*
 * Converts Calcite row types and Atoti field classes into PostgreSQL wire types, and decodes bound
 * parameters by their oid. Each lookup goes through a static map filled once at class
 * initialization: an EnumMap for scalar Calcite names, a second one for array element names, a
 * HashMap keyed by the Atoti data class, and an oid index built from ALL_TYPES. CHAR and ARRAY get
 * extra checks because their SqlTypeName alone does not settle the result. No code here writes to
 * the maps after initialization.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Static utility class to manage PostgreSQL types.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PgDataTypes {

	/**
	 * All the existing types.
	 */
	public static final List<IPgDataType> ALL_TYPES =
			List.of(
					// Arrays
					ArrayBigIntType.INSTANCE,
					ArrayBooleanType.INSTANCE,
					ArrayDoubleType.INSTANCE,
					ArrayFloatType.INSTANCE,
					ArrayIntegerType.INSTANCE,
					ArraySmallIntType.INSTANCE,
					ArrayVarCharType.INSTANCE,
					// Single types
					BigIntType.INSTANCE,
					BooleanType.INSTANCE,
					new CharNType((short) -1),
					CharType.INSTANCE,
					DateType.INSTANCE,
					DoubleType.INSTANCE,
					FloatType.INSTANCE,
					IntegerType.INSTANCE,
					NameType.INSTANCE,
					NodeTreeType.INSTANCE,
					OidType.INSTANCE,
					SmallIntType.INSTANCE,
					TimestampTimeZoneType.INSTANCE,
					TimestampType.INSTANCE,
					TimeType.INSTANCE,
					VarCharType.INSTANCE);

	/**
	 * <p>
	 * NB: The reverse mapping of this has some issues: many types can be transformed using the same calcite type.
	 * </p>
	 */
	private static final Map<SqlTypeName, IPgDataType> CALCITE_TO_POSTGRE_TYPE = new EnumMap<>(SqlTypeName.class);

	static {
		// Several Calcite names share a target, so a Postgres type cannot be mapped back to one
		// SqlTypeName. CHAR is absent, so getPgDataType resolves it by precision instead.
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.BOOLEAN, BooleanType.INSTANCE);
		// A column whose Calcite type name is NULL is reported as varchar.
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.NULL, VarCharType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.SMALLINT, SmallIntType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.INTEGER, IntegerType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.BIGINT, BigIntType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.REAL, FloatType.INSTANCE);
		// REAL goes to FloatType, while FLOAT and DOUBLE both go to DoubleType.
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.FLOAT, DoubleType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.DOUBLE, DoubleType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.VARCHAR, VarCharType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.DATE, DateType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.TIME, TimeType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.TIMESTAMP, TimestampType.INSTANCE);
		CALCITE_TO_POSTGRE_TYPE.put(SqlTypeName.TIMESTAMP_TZ, TimestampTimeZoneType.INSTANCE);
	}

	/**
	 * Keyed by the element type of a Calcite ARRAY, not by ARRAY itself; element names missing
	 * here, such as CHAR or DATE, make getPgDataType throw.
	 */
	private static final Map<SqlTypeName, IPgDataType> CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE =
			new EnumMap<>(SqlTypeName.class);

	static {
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.BOOLEAN, ArrayBooleanType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.SMALLINT, ArraySmallIntType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.INTEGER, ArrayIntegerType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.BIGINT, ArrayBigIntType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.REAL, ArrayFloatType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.FLOAT, ArrayDoubleType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.DOUBLE, ArrayDoubleType.INSTANCE);
		CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.put(SqlTypeName.VARCHAR, ArrayVarCharType.INSTANCE);
	}

	/**
	 * Keyed by the exact Java class of the Atoti field type; lookup uses Class equality, so a
	 * subclass of a registered class finds no entry.
	 */
	private static final Map<Class<?>, IPgDataType> ATOTI_TO_POSTGRE_TYPE = new HashMap<>();

	static {
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.BOOLEAN.getDataClass(), BooleanType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.INTEGER.getDataClass(), IntegerType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.LONG.getDataClass(), BigIntType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.FLOAT.getDataClass(), FloatType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.DOUBLE.getDataClass(), DoubleType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.LOCAL_DATE.getDataClass(), DateType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.LOCAL_TIME.getDataClass(), TimeType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.LOCAL_DATE_TIME.getDataClass(), TimestampType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.ZONED_DATE_TIME.getDataClass(), TimestampTimeZoneType.INSTANCE);
		// Atoti timestamps are sent as timestamptz, like zoned date-times, and not as timestamp.
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.TIMESTAMP.getDataClass(), TimestampTimeZoneType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.STRING.getDataClass(), VarCharType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.BOOLEAN_ARRAY.getDataClass(), ArrayBooleanType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.INT_ARRAY.getDataClass(), ArrayIntegerType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.LONG_ARRAY.getDataClass(), ArrayBigIntType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.FLOAT_ARRAY.getDataClass(), ArrayFloatType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.DOUBLE_ARRAY.getDataClass(), ArrayDoubleType.INSTANCE);
		ATOTI_TO_POSTGRE_TYPE.put(StandardTypes.STRING_ARRAY.getDataClass(), ArrayVarCharType.INSTANCE);
	}

	/**
	 * This field follows ALL_TYPES in textual order, which static initialization follows, so the
	 * list exists when it is streamed. toUnmodifiableMap throws IllegalStateException on a
	 * duplicate oid, so two entries in ALL_TYPES with the same oid would fail class
	 * initialization.
	 */
	private static final Map<Integer, IPgDataType> OID_TO_TYPES =
			ALL_TYPES
					.stream()
					.collect(Collectors.toUnmodifiableMap(IPgDataType::getOid, Function.identity()));

	public static IPgDataType getPgDataType(final RelDataType calciteType) {
		final SqlTypeName sqlType = calciteType.getSqlTypeName();
		// Scalar names are resolved by this single lookup; only a miss goes on to the CHAR and
		// ARRAY checks.
		IPgDataType basicTypeNotChar = CALCITE_TO_POSTGRE_TYPE.get(sqlType);
		if (basicTypeNotChar != null) {
			return basicTypeNotChar;
		} else if (sqlType == SqlTypeName.CHAR) {
			return switch (calciteType.getPrecision()) {
				// Precision picks the type: -1 or 0 gives varchar, 1 gives the single char type,
				// and 10, for example, gives a new CharNType(10) on each call.
				case -1, 0 -> VarCharType.INSTANCE;
				case 1 -> CharType.INSTANCE;
				default -> new CharNType((short) calciteType.getPrecision());
			};
		} else if (sqlType == SqlTypeName.ARRAY) {
			// Only one array level is resolved: an array of arrays has ARRAY as its element name,
			// which the element map lacks, so it throws.
			final RelDataType componentType = calciteType.getComponentType();
			if (componentType != null) {
				final IPgDataType elementType =
						CALCITE_ARRAY_CONTENT_TO_POSTGRE_TYPE.get(componentType.getSqlTypeName());
				if (elementType != null) {
					return elementType;
				}
			}
		}
		// Reached for any unmapped name, and for arrays whose element type is null or unmapped.
		throw new IxdaRoRuntimeException("The given Calcite type " + calciteType + " cannot be mapped to a Postgres type.");
	}

	public static IPgDataType getPgDataType(final IFieldType fieldType) {
		// A class without an entry throws; there is no fallback to varchar.
		final IPgDataType pgDataType = ATOTI_TO_POSTGRE_TYPE.get(fieldType.getDataClass());
		if (pgDataType == null) {
			throw new IxdaRoRuntimeException("The given Atoti type " + fieldType.getDataClass().getName() + " cannot be mapped to a Postgres type.");
		}
		return pgDataType;
	}

	/**
	 * Decodes each parameter in order, taking its type from oidTypes[i] and its format from the
	 * i-th format code. The session zone is passed on, so timestamptz text without an offset is
	 * placed in that zone.
	 */
	public static List<Object> deserializeParameters(
			final int[] oidTypes,
			final short[] formatCodes,
			final byte[][] serializedParameters,
			final ZoneId sessionTimeZone) {
		final List<Object> deserializedParameters = new ArrayList<>(serializedParameters.length);

		// The list is read by index for each parameter, so it must hold one entry per parameter
		// whatever number of codes was sent.
		final List<FormatCode> formatCodeList = FormatCode.getFormatCodes(serializedParameters.length, formatCodes);

		for (int i = 0; i < serializedParameters.length; i++) {
			// A null byte array stands for SQL NULL and stays null; its oid is not looked up.
			if (serializedParameters[i] == null) {
				deserializedParameters.add(null);
			} else {
				final IPgDataType pgDataType = OID_TO_TYPES.get(oidTypes[i]);
				deserializedParameters.add(pgDataType.deserialize(serializedParameters[i], formatCodeList.get(i), sessionTimeZone));
			}
		}

		// The result has the same size and order as serializedParameters.
		return deserializedParameters;
	}
}
