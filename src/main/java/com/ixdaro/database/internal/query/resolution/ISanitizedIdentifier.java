package com.ixdaro.database.internal.query.resolution;

/** Identifier (table, field, expression) in a {@link FieldPath}, sanitized to be JDBC-safe. */
public interface ISanitizedIdentifier {
	/** Returns the string representing the identifier. */
	String getIdentifier();
}
