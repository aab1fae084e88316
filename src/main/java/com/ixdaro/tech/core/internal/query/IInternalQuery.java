package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

/**
 * Internal base interface for all queries known by the core.
 */
public interface IInternalQuery<ResultT> extends IExtendedPluginValue, IQuery {
}
