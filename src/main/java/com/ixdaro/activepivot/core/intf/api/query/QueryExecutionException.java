package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;

/**
 * {@link QueryException} thrown for the execution part of the lifecycle of a query.
 *
 */
public final class QueryExecutionException extends QueryException {

	/**
	 * Same serial version as the other query exceptions in this package; keep it stable to stay
	 * serialization compatible.
	 */
	private static final long serialVersionUID = 60_109L;

	/**
	 * Instantiates a {@link QueryExecutionException}.
	 *
	 * @param query the query that threw this {@link Exception}
	 */
	public QueryExecutionException(final IQuery<?> query) {
		// Passing null as the cause is legal: this is the no-cause form of the two-argument
		// constructor.
		this(query, null);
	}

	/**
	 * Instantiates a {@link QueryExecutionException}.
	 *
	 * @param query the query that threw this {@link Exception}
	 * @param t     the cause of this {@link Exception}
	 */
	public QueryExecutionException(final IQuery<?> query, final Throwable t) {
		// Fixed message prefix; the query supplied is passed on so QueryException can report which
		// query failed.
		super(query, "The execution of the following query failed:", t);
	}

}
