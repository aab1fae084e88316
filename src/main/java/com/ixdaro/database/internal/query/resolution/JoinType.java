package com.ixdaro.database.internal.query.resolution;

/** A join that has to be performed between two tables. */
public enum JoinType {

	/**
	 * Performs a cartesian product between the tables; keeping all combinations of rows (even those
	 * that do not have a corresponding row in the joined table).
	 */
	CROSS_JOIN,

	/**
	 * Keeps only the rows having a corresponding row in the joined table. When using this kind of
	 * join, the joined fetched fields cannot be {@code null}.
	 */
	INNER,

	/** Keeps all rows of the table and joins their corresponding row (if any). */
	OUTER,

	/**
	 * Keeps all rows of both tables, joining them even if their corresponding table does not have the
	 * specific row.
	 */
	LEFT_OUTER
}
