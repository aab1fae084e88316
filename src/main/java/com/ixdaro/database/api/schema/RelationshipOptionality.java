package com.ixdaro.database.api.schema;

/**
 * Tells whether each row of the source table of a {@link ITableJoin join} must find a row in its
 * target table.
 */
public enum RelationshipOptionality {
	/** A source row may have no matching target row: the target fields then read as their defaults. */
	OPTIONAL,
	/** Every source row has a matching target row. */
	MANDATORY
}
