package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Version of a {@link IAggregateProviderBase}.
 *
 */
public interface IAggregateProviderVersion extends IVersion, IAggregateProvider, IInternalMemoryMonitored {
	/**
	 * @return the size of the aggregate provider.
	 */
	long getCardinality();
}
