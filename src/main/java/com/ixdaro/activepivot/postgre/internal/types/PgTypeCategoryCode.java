package com.ixdaro.activepivot.postgre.internal.types;

/**
 * Codes for the types categories of PostgresSQL.
 */
public enum PgTypeCategoryCode {
	/**
	 * Array types.
	 */
	ARRAY('A'),
	/**
	 * Boolean types.
	 */
	BOOLEAN('B'),
	/**
	 * Composite types.
	 */
	COMPOSITE('C'),
	/**
	 * Date/time types.
	 */
	DATE_TIME('D'),
	/**
	 * Enum types.
	 */
	ENUM('E'),
	/**
	 * Numeric types.
	 */
	NUMERIC('N'),
	/**
	 * String types.
	 */
	STRING('S'),
	/**
	 * Timespan types.
	 */
	TIME('T'),
	/**
	 * Timestamp types.
	 */
	TIMESTAMP('X'),
	/**
	 * unknown type.
	 */
	UNKNOWN('X'),
	/**
	 * Internal-use types.
	 */
	INTERNAL('Z');

	///// Fields! /////

	/**
	 * Letter code for this type.
	 */
	private final char code;

	/// Constructors ///

	PgTypeCategoryCode(final char code) {
		this.code = code;
	}

	/// Getters ///

	public char getCode() {
		return code;
	}
}
