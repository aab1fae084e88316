/*
 * Declares a dimension kept across versions. It exposes its metadata, its hierarchies and a
 * default hierarchy. It narrows the inherited version accessors so that commit and
 * getMostRecentVersion return dimension versions. It also declares branch discarding and
 * structural metadata rewriting.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.dimension;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.core.internal.collections.impl.Range;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IMultiVersion;
import com.ixdaro.tech.mvcc.internal.IMultiVersionOperations;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import java.util.List;

public interface IMultiVersionDimension<H extends IMultiVersionHierarchy>
		extends IMultiVersion, IMultiVersionOperations, IPivotMultiVersionTreeRewriting {

	IDimensionInfo getDimensionInfo();

	List<H> getHierarchies();

	H getDefaultHierarchy();

	/**
	 * Covariant override that narrows the return type, so callers get a dimension version without
	 * casting.
	 */
	@Override
	IDimensionVersion<? extends IHierarchyVersion> getMostRecentVersion();

	@Override
	IDimensionVersion<? extends IHierarchyVersion> commit(IEpoch epoch);

	/**
	 * Takes the same Range type of branches as the hierarchy-level discard.
	 */
	void discard(Range branchesToRemove);

	/**
	 * Has the same parameter types as IMultiVersionHierarchy.rewriteMetadata.
	 */
	void rewriteMetadata(
			BaseRewriteContext rewriteContext,
			StructuralTransactionMetadataConfig metadataConfig);

}
