/*
 * Runs an attached query asynchronously by handing it to the query itself, which executes under
 * the given parent completer and returns the future of its result.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.internal.query.IActivePivotQueryExecutor;
import com.ixdaro.activepivot.core.intf.internal.query.IAsyncAttachedQuery;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

public abstract class AActivePivotQueryExecutor implements IActivePivotQueryExecutor {

	@Override
	public <T> Future<T> executeAsync(CountedCompleter<?> parent, IAsyncAttachedQuery<T> attachedQuery) throws QueryException {
		return attachedQuery.executeAsync(parent);
	}

}
