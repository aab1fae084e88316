package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.IQuery;

import lombok.Getter;

/**
 * Abstract attached query implementation.
 *
 * @param <ResultT>
 * 	Query result type
 * @param <SessionT>
 * 	Session to which the query is attached
 * @param <QueryT>
 * 	Query type
 */
public abstract class AAttachedQuery<ResultT,
		SessionT,
		QueryT extends IQuery<ResultT>>
		implements IAttachedQuery<ResultT> {

	/**
	 * Originating query of this attached query.
	 */
	protected final QueryT originatingQuery;

	/**
	 * Session to which this query is attached.
	 */
	@Getter
	protected final SessionT session;

	/**
	 * Constructor.
	 *
	 * @param originatingQuery
	 * 	Originating query
	 * @param session
	 * 	Session to which the query is attached.
	 */
	protected AAttachedQuery(final QueryT originatingQuery, final SessionT session) {
		// The query and session are stored as given; neither is checked for null here.
		this.originatingQuery = originatingQuery;
		this.session = session;
	}

	@Override
	public QueryT getOriginatingQuery() {
		// Returns the concrete query type, narrowing the IQuery return type declared by
		// IAttachedQuery.
		return this.originatingQuery;
	}
}
