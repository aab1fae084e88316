package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.query.IQuery;

import java.util.List;

/**
 * A query that can be executed with context values.
 *
 * @param <R> the result type
 */
public interface IContextualQuery<R> extends IQuery<R> {

	/**
	 * @return the list of context values for execution.
	 */
	List<? extends IContextValue> getContextValues();
}
