package com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.bitmap.impl.QfsBitmapIndex;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.AggregateProviderHolderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.impl.HierarchicalMapping;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AIndexedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.BitmapFilterCompiler;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.FilterCache;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;

/**
 * {@link IAggregateProvider} that uses a bitmap index and a bitmap aggregation cube.
 */
public class BitmapAggregateProviderBase
		extends AIndexedAggregateProviderBase<IWritableBitmapIndex> {

	/** Plugin Value */
	public static final String PLUGIN_TYPE = "BITMAP";

	/** Key to be used to fetch the compiler in the cube's {@link IFilterCompiler}. */
	public static final String FILTER_COMPILATION_KEY = "BITMAP";

	/**
	 * Lock guarding the consistency of the bitmap matcher content.
	 */
	protected final ReadWriteLock bitmapMatcherLock;

	/**
	 * @param parts {@link IAggregateProvider} creation parts.
	 * @param partitionId Id of the partition managed by this provider.
	 */
	public BitmapAggregateProviderBase(
			final AggregateProviderCreationParts parts,
			final int partitionId) {
		super(parts, partitionId);
		this.bitmapMatcherLock = new ReentrantReadWriteLock();
	}

	/**
	 * @param coordinate See {@link #coordinate}
	 * @param providerDefinition See {@link #providerDefinition}
	 * @param hierarchicalMapping See {@link #hierarchicalMapping}
	 * @param multiVersionHierarchies See {@link #multiVersionHierarchies}
	 * @param bitmapIndex See {@link #bitmapMatcher}
	 * @param bitmapIndexLock See {@link #bitmapMatcherLock}
	 * @param pointIndex See {@link #pointIndex}
	 * @param aggregateStore See {@link #aggregateStore}
	 * @param aggregateStoreSnapshotSize See {@link #aggregateStoreSize}
	 * @param pointToAggregateMapping See {@link #pointToAggregateMapping}
	 * @param chunkSize See {@link #chunkSize}
	 * @param rebuildLimit See {@link #rebuildLimit}.
	 * @param partitionId Id of the partition managed by this provider.
	 */
	public BitmapAggregateProviderBase(
			final ProviderCoordinate coordinate,
			final IAggregateProviderDefinition providerDefinition,
			final IInternalHierarchicalMapping hierarchicalMapping,
			final List<? extends IMultiVersionHierarchy> multiVersionHierarchies,
			final IWritableBitmapIndex bitmapIndex,
			final ReadWriteLock bitmapIndexLock,
			final ColumnarIntegerArrayDictionary pointIndex,
			final AggregateStore aggregateStore,
			final int aggregateStoreSnapshotSize,
			final MultiVersionIntegerArray pointToAggregateMapping,
			final int chunkSize,
			final double rebuildLimit,
			final int partitionId) {
		super(
				coordinate,
				providerDefinition,
				hierarchicalMapping,
				multiVersionHierarchies,
				bitmapIndex,
				pointIndex,
				aggregateStore,
				aggregateStoreSnapshotSize,
				pointToAggregateMapping,
				chunkSize,
				rebuildLimit,
				partitionId
		);
		// The lock given as param is shared instead of creating a new one.
		this.bitmapMatcherLock = bitmapIndexLock;
	}

	/**
	 * @param basis Basis provider
	 * @param pointTypeIndex See {@link #pointIndex}
	 * @param pointToAggregateMapping See {@link #pointToAggregateMapping}
	 * @param partitionId Id of the partition managed by this provider.
	 */
	public BitmapAggregateProviderBase(
			final BitmapAggregateProviderBase basis,
			final ColumnarIntegerArrayDictionary pointTypeIndex,
			final MultiVersionIntegerArray pointToAggregateMapping,
			final int partitionId) {
		super(basis, pointTypeIndex, pointToAggregateMapping, partitionId);

		// The copied index is brought up to date with this provider's point index before any query
		// uses it.
		this.bitmapMatcher.append(this.pointIndex);
		// A new lock is created here, so this provider and its basis do not guard each other's
		// readers.
		this.bitmapMatcherLock = new ReentrantReadWriteLock();
	}

	@Override
	protected IWritableBitmapIndex createBitmapMatcher(final IHierarchicalMapping mapping) {
		return new QfsBitmapIndex(mapping.getStandardCoordinateCount());
	}

	@Override
	protected IBitmap getTrueBitmap() {
		return BitmapFilterCompiler.TRUE_BITMAP;
	}

	@Override
	protected IBitmap getFalseBitmap() {
		return BitmapFilterCompiler.FALSE_BITMAP;
	}

	public void appendPointsToBitmapIndex(final int from, final int to) {
		final Lock lock = this.bitmapMatcherLock.writeLock();
		// Points are appended block by block, releasing the lock between blocks
		final int blockSize = 131072;
		// When from is not less than to, the loop does not run and the lock is never taken.
		for (int row = from; row < to; row += blockSize) {
			lock.lock();
			try {
				// The upper bound is clamped to to so that the last block never reads past the
				// requested range.
				this.bitmapMatcher.append(this.pointIndex, row, Math.min(row + blockSize, to));
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	protected IBitmap[] getFilterAndSubcube(final Function<IWritableBitmapIndex, IBitmap> bitmapsSupplier) {
		// Filter and subcube bitmaps are computed under the read lock so they never observe a
		// block that is only half appended.
		final Lock lock = this.bitmapMatcherLock.readLock();
		lock.lock();
		try {
			return super.getFilterAndSubcube(bitmapsSupplier);
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected IDictionarizedFilterVisitor<Function<FilterCache<IWritableBitmapIndex>, IBitmap>> createFilterCompiler() {
		return ClassUtil.cast(new BitmapFilterCompiler());
	}

	@Override
	protected IInternalAggregatesRetrievalResult process(
			final BitmapProcedure procedure) {
		// The procedure reads the index throughout, so the read lock is held for the whole
		// retrieval.
		final Lock lock = this.bitmapMatcherLock.readLock();
		lock.lock();
		try {
			return super.process(procedure);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public BitmapAggregateProviderBase rewriteBase(final IPivotMultiVersionRewriteContext context) {
		super.rewriteBase(context);
		final PivotMultiVersionRewriteContext pivotContext = (PivotMultiVersionRewriteContext) context;
		IInternalHierarchicalMapping mapping = HierarchicalMapping.fromSession(
				pivotContext.getNewHierarchies(),
				pivotContext.getNewSelectionSession(),
				pivotContext.getDictionaryProvider());
		// A partial provider only sees the hierarchies and levels of its definition, so the
		// rebuilt full mapping is restricted again here.
		if (this.providerDefinition instanceof IPartialProviderDefinition partialProviderDefinition) {
			mapping = AggregateProviderHolderBase.computeRestrictedMapping(mapping, partialProviderDefinition);
		}

		// Index, points, aggregates and lock are reused rather than rebuilt; only the mapping and
		// hierarchies come from the new schema.
		return new BitmapAggregateProviderBase(
				this.coordinate,
				this.providerDefinition,
				mapping,
				pivotContext.getNewHierarchies(),
				this.bitmapMatcher,
				this.bitmapMatcherLock,
				this.pointIndex,
				this.aggregateStore,
				this.aggregateStoreSize,
				this.pointToAggregateMapping,
				this.chunkSize,
				this.rebuildLimit,
				this.partitionId);
	}
}
