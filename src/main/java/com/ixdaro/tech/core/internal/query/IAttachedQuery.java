package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Attached query, i.e. a query with all data necessary to be executed directly.
 *
 * @param <ResultT>
 * 	Result type.
 */
public interface IAttachedQuery<ResultT> extends IExtendedPluginValue {

	/**
	 * Originating query of this attached query.
	 *
	 * @return Originating query
	 */
	IQuery<ResultT> getOriginatingQuery();

	/**
	 * Execute the attached query.
	 *
	 * @return Query result
	 * @throws QueryException
	 * 	Thrown in case of failure
	 */
	ResultT execute() throws QueryException;

	/**
	 * Create a {@link IAttachedQuery} with given plugin key and parameters.
	 *
	 * @param pluginKey
	 *        the plugin key of the {@link IAttachedQuery}
	 * @param parameters
	 *        the parameters used for construction.
	 * @param <R>
	 *        the result type of the returned {@link IAttachedQuery}.
	 * @return created {@link IAttachedQuery }
	 */
	static <R> IAttachedQuery<R> create(String pluginKey, Object ...parameters) {
		// The cast is unchecked: the registry value is only known to create some object, so a
		// plugin whose result type differs from R fails later, at the caller's use of the result.
		return (IAttachedQuery<R>) Registry.getExtendedPluginValue(
				IAttachedQuery.class, pluginKey)
				.create(parameters);
	}
}
