/*
 * Declares a transactional multi-version hierarchy. It narrows the inherited version and
 * transaction accessors to hierarchy-specific types.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * A multi-version {@link IHierarchy}.
 * <p>
 * Its versions are exposed as {@link IHierarchyVersion}s.
 *
 */
public interface IMultiVersionHierarchy
		extends ITransactionalMultiVersion, IHierarchy, IExtendedPluginValue, IInternalMemoryMonitored {

	/**
	 * Returns a hierarchy bounded by a minimum and a maximum epoch, both given as long values.
	 */
	IHierarchy getRange(long epochMin, long epochMax);

	@Override
	IHierarchyVersion getMostRecentVersion();

	@Override
	IHierarchyVersion commit(IEpoch epoch);

	@Override
	IHierarchyTransaction getTransaction();

	@Override
	IHierarchyTransaction getOrCreateTransaction();

	/**
	 * Takes the same Range type as IMultiVersionDimension.discard, so one argument type serves
	 * both levels.
	 */
	void discard(Range branchesToRemove);

	/**
	 * Has the same signature as the dimension-level rewriteMetadata.
	 */
	void rewriteMetadata(BaseRewriteContext rewriteContext,
			StructuralTransactionMetadataConfig metadataConfig);
}
