package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.tech.core.api.query.IQuery;

/**
 * Query for building query from a plain string content. Such query will be instantiated and then
 * executed.
 *
 * @param <R> the result type
 */
public interface IStringQuery<R> extends IQuery<R> {

	/**
	 * @return content of the query.
	 */
	String getContent();
}
