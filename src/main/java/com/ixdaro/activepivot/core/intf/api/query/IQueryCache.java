package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ITransientContextValue;
import com.ixdaro.database.api.IDatabaseVersion;

import java.util.concurrent.ConcurrentMap;

/**
 * A cache available during the full execution of a query.
 *
 */
public interface IQueryCache extends ConcurrentMap<Object, Object>, ITransientContextValue {

	/**
	 * The identifier assigned to each executed query.
	 */
	String QUERY_SEQUENCE_NUMBER = "querySequenceNumber";

	/**
	 * The top level query id value.
	 */
	String TOP_LEVEL_QUERY_ID = "qfs.topLevelQuery";

	/**
	 * @return the version of the database at the beginning of the query.
	 */
	IDatabaseVersion getDatabaseVersion();

	/**
	 * @return the current ActivePivot epoch when the query got executed.
	 */
	long getActivePivotEpoch();

}
