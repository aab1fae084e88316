/*
 * Supplies the leaf-specific parts of an indexed provider base: a LeafBitmapMatcher over the point
 * index, the leaf true and false bitmaps, and a LeafFilterCompiler that turns dictionarized
 * filters into bitmaps. On a multi-version rewrite it builds a fresh base with a hierarchical
 * mapping recomputed from the rewrite context, while reusing this base's bitmap matcher, point
 * index, aggregate store, store size, point-to-aggregate mapping array, chunk size, rebuild limit
 * and partition id.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;

import java.util.List;
import java.util.function.Function;

/**
 * Implementation of {@link AIndexedAggregateProviderBase} with a {@link LeafBitmapMatcher} used as
 * bitmap index.
 *
 */
public class LeafAggregateProviderBase extends AIndexedAggregateProviderBase<LeafBitmapMatcher> {

	/**
	 * Plugin key of the AggregateProvider
	 */
	public static final String PLUGIN_TYPE = "LEAF";

	/**
	 * Compilation key for filter compilation
	 */
	public static final String FILTER_COMPILATION_KEY = "LEAF";

	/**
	 * Create a base based on the given creation parts
	 */
	public LeafAggregateProviderBase(
			AggregateProviderCreationParts parts,
			int partitionId) {
		super(parts, partitionId);
	}

	/**
	 * Create a base based on the given parameters
	 */
	public LeafAggregateProviderBase(
			ProviderCoordinate coordinate,
			IAggregateProviderDefinition definition,
			IInternalHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			LeafBitmapMatcher bitmapMatcher,
			ColumnarIntegerArrayDictionary pointIndex,
			AggregateStore aggregateStore,
			int aggregateStoreSize,
			MultiVersionIntegerArray pointToAggregateMapping,
			int chunkSize,
			double rebuildLimit,
			int partitionId) {
		super(coordinate,
				definition,
				mapping,
				mvHierarchies,
				bitmapMatcher,
				pointIndex,
				aggregateStore,
				aggregateStoreSize,
				pointToAggregateMapping,
				chunkSize,
				rebuildLimit,
				partitionId);
	}

	/**
	 * Create a base representing the given base partially updated
	 */
	public LeafAggregateProviderBase(
			LeafAggregateProviderBase base,
			ColumnarIntegerArrayDictionary newPointIndex,
			MultiVersionIntegerArray newPointToAggMapping,
			int partitionId) {
		super(base, newPointIndex, newPointToAggMapping, partitionId);
	}


	@Override
	protected LeafBitmapMatcher createBitmapMatcher(IHierarchicalMapping mapping) {
		// The coordinate count comes from the mapping argument, but the dictionaries come from
		// this base's own mapping field; the matcher is built over this base's point index.
		return new LeafBitmapMatcher(mapping.getStandardCoordinateCount(), this.pointIndex, this.mapping.getDictionaries());
	}


	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	protected IBitmap getTrueBitmap() {
		// In LeafFilterCompiler the true bitmap is null, so an unrestricted filter is represented
		// by a null bitmap, while false is a non-null ChunkedBitmap constant.
		return LeafFilterCompiler.TRUE_BITMAP;
	}

	@Override
	protected IBitmap getFalseBitmap() {
		return LeafFilterCompiler.FALSE_BITMAP;
	}

	@Override
	protected IDictionarizedFilterVisitor<Function<FilterCache<LeafBitmapMatcher>, IBitmap>> createFilterCompiler() {
		// The leaf compiler returns the same shared true and false constants as this base, so
		// compiled filters and the base agree on both cases.
		return ClassUtil.cast(new LeafFilterCompiler());
	}

	@Override
	public LeafAggregateProviderBase rewriteBase(IPivotMultiVersionRewriteContext context) {
		// The value returned by the superclass rewrite is not used; only its effects on this base
		// count.
		super.rewriteBase(context);
		
		// The cast requires the concrete PivotMultiVersionRewriteContext; any other context
		// implementation throws a ClassCastException here.
		final var pivotContext = (PivotMultiVersionRewriteContext) context;
		// The mapping is rebuilt from the context's new hierarchies, selection session and
		// dictionary provider, not copied from this base.
		IInternalHierarchicalMapping mapping = HierarchicalMapping.fromSession(pivotContext.getNewHierarchies(), pivotContext.getNewSelectionSession(), pivotContext.getDictionaryProvider());
		// A partial provider only covers part of the cube, so its mapping is narrowed to what its
		// definition keeps; a full provider keeps the whole mapping.
		if (providerDefinition instanceof IPartialProviderDefinition partialProviderDefinition) {
			mapping = AggregateProviderHolderBase.computeRestrictedMapping(mapping, partialProviderDefinition);
		}

		// Only the mapping and hierarchies change; the matcher is kept as is rather than rebuilt
		// through createBitmapMatcher.
		return new LeafAggregateProviderBase(
				coordinate,
				providerDefinition,
				mapping,
				pivotContext.getNewHierarchies(),
				bitmapMatcher,
				pointIndex,
				aggregateStore,
				aggregateStoreSize,
				pointToAggregateMapping,
				chunkSize,
				rebuildLimit,
				partitionId);
	}
}
