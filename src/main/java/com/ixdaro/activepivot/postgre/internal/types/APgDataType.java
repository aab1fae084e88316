/*
 * Shared base for the PostgreSQL data types. Lombok generates a getter for each of the five
 * instance fields, and a protected constructor that takes them in declaration order. Subclasses
 * such as AArrayType call that constructor with their OID, name, size, category and Calcite type.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

@Getter
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class APgDataType implements IPgDataType {

	protected static final Duration MICROSECOND = Duration.of(1, ChronoUnit.MICROS);
	/**
	 * A single factory shared by every subclass; standardCalciteType and the AArrayType
	 * constructor both build their Calcite types from it.
	 */
	protected static final RelDataTypeFactory typeFactory = new JavaTypeFactoryImpl();

	private final int oid;
	private final String typeName;
	private final short size;
	private final PgTypeCategoryCode typeCategory;
	private final RelDataType calciteType;

	protected static final String RECV_SUFFIX = "recv";

	@Override
	public String getReceiveProc() {
		// The receive procedure name is the type name with recv appended, so a type named foo
		// gives foorecv.
		return typeName + RECV_SUFFIX;
	}

	protected static RelDataType standardCalciteType(SqlTypeName sqlTypeName) {
		return typeFactory.createSqlType(sqlTypeName);
	}
}
