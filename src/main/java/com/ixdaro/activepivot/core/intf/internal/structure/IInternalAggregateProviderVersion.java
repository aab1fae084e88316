package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Version of an {@link IAggregateProvider} that supports version tree rewriting.
 *
 */
public interface IInternalAggregateProviderVersion extends ISquashableAggregateProviderVersion, IVersionTreeRewriting {
}
