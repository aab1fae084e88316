package com.ixdaro.database.api.query;

import com.ixdaro.tech.records.api.ICursor;

/**
 * Object that will be notified on the completion of partitioned queries.
 */
public interface IPartitionedResultAcceptor extends IPartitionedGenericResultAcceptor<ICursor> {

	/**
	 * Method called when one of the running queries terminates.
	 *
	 * @param queryIndex Index of the terminating query.
	 * @param result Result of query #{@code queryIndex}, as a cursor.
	 */
	@Override
	void onResult(int queryIndex, ICursor result);

}
