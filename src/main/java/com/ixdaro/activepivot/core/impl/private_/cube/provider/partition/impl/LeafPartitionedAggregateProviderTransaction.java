/*
 * Turns the cube filters of a query context into a leaf-level compiled filter and hands that
 * filter to aggregate collection. createExpansionContext builds a visitor that merges a leaf
 * bitmap compiler with a point-granting visitor. A dictionarizing visitor drives it through the
 * hierarchical mapping, and the whole visit runs memoized with the query cache and the two epochs.
 * wrapVisit then converts the compiler's pair of bitmap supplier and predicate into a
 * LeafCompiledFilter. In doing so it swaps the compiler's always-true and always-false suppliers
 * for this class's own constants, so the identity checks in LeafCompiledFilter recognise them.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.MergingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.FilterCache;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.ICachingBitmapSupplier;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.LeafFilterCompiler;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.IsPointGrantedFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.Predicate;

/**
 * Derivation from {@link AIndexedPartitionedAggregateProviderTransaction} for leaf level aggregate
 * databases.
 *
 */
public class LeafPartitionedAggregateProviderTransaction
		extends AIndexedPartitionedAggregateProviderTransaction {

	/**
	 * Constructor.
	 *
	 * @param base base aggregate database
	 * @param initialEpoch initial transaction epoch
	 * @param contributionFilter contribution/removal filter
	 */
	public LeafPartitionedAggregateProviderTransaction(
		IndexedPartitionedAggregateProviderBase base,
		IEpoch initialEpoch,
		Predicate<IRecordReader> contributionFilter
	) {
		super(base, initialEpoch, contributionFilter);
	}

	@Override
	public IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
			IContext context,
			IInternalHierarchicalMapping mapping,
			List<? extends IHierarchy> hierarchies,
			long removalEpoch,
			long contributionEpoch) {
		// Built fresh on each call, the compiler yields a pair: a caching bitmap supplier on the
		// left and, on the right, a predicate over int arrays that serves as the point-granted
		// test.
		IDictionarizedFilterVisitor<IPair<ICachingBitmapSupplier<LeafBitmapMatcher>, Predicate<int[]>>> underlying = createFilterCompiler();
		// Wraps the compiler so that it is driven through the given hierarchical mapping.
		IFilterVisitor<IPair<ICachingBitmapSupplier<LeafBitmapMatcher>, Predicate<int[]>>> visitor = new DictionarizingFilterVisitor<>(
				underlying, mapping);
		// The visit is memoized through the query cache taken from the context, with the removal
		// and contribution epochs, hierarchies, mapping and the "LEAF" tag passed along. wrapVisit
		// post-processes the raw pair, so the compiled filter may be null when compilation
		// produced nothing.
		final LeafCompiledFilter compiledFilter = FilterVisitHelper.memoizedFilterVisit(
				CubeFilterUtil.getAll(context),
				QueryCache.getFromContext(context),
				removalEpoch,
				contributionEpoch,
				hierarchies,
				mapping,
				visitor,
				"LEAF",
				this::wrapVisit);
		return new BitmapAggregateCollectorExpansionContext<>(compiledFilter);
	}

	/**
	 * Wraps the result of the filter compilation to have an adequate supplier of bitmaps,
	 * and atomic {@link Boolean#TRUE} and {@link Boolean#FALSE}.
	 *
	 * @param compilationResult IFilterVisitor's result
	 * @return LeafCompiledFilter
	 */
	protected LeafCompiledFilter wrapVisit(
			IPair<ICachingBitmapSupplier<LeafBitmapMatcher>, Predicate<int[]>> compilationResult) {
		// A null compilation result yields a null compiled filter rather than an exception.
		if (null == compilationResult) {
			return null;
		}
		final ICachingBitmapSupplier<LeafBitmapMatcher> bitmapSupplier = compilationResult.getLeft();
		final Predicate<int[]> predicate = compilationResult.getRight();
		// Compared by reference. The compiler's sentinels are replaced by LeafCompiledFilter's own
		// because checkAlwaysTrue and checkAlwaysFalse test identity against those constants and
		// would not match the compiler's instances.
		if (bitmapSupplier == LeafFilterCompiler.ALWAYS_TRUE) {
			return new LeafCompiledFilter(LeafCompiledFilter.ALWAYS_TRUE, predicate);
		} else if (bitmapSupplier == LeafFilterCompiler.ALWAYS_FALSE) {
			return new LeafCompiledFilter(LeafCompiledFilter.ALWAYS_FALSE, predicate);
		} else {
			// Any other supplier is kept as it is; the predicate is carried unchanged in all three
			// branches.
			return new LeafCompiledFilter(bitmapSupplier, predicate);
		}
	}

	/**
	 * @return a visitor compiling the user-provided {@link IFilter} into {@link IBitmap}
	 */
	protected IDictionarizedFilterVisitor<IPair<ICachingBitmapSupplier<LeafBitmapMatcher>, Predicate<int[]>>> createFilterCompiler() {
		// Each call creates new compiler and visitor instances, so no visitor state is shared
		// between expansion contexts.
		return new MergingFilterVisitor<>(new LeafFilterCompiler(), new IsPointGrantedFilterVisitor());
	}

	/**
	 * Bitmap automaton from a Filter on a Leaf subcube.
	 */
	public static class LeafCompiledFilter extends AIndexedCompiledFilter<LeafBitmapMatcher> {

		/** Supplier of a bitmap of all resources. */
		public static final ICachingBitmapSupplier<LeafBitmapMatcher> ALWAYS_TRUE = matcher -> LeafFilterCompiler.TRUE_BITMAP;

		/** Supplier of an empty bitmap */
		public static final ICachingBitmapSupplier<LeafBitmapMatcher> ALWAYS_FALSE = matcher -> LeafFilterCompiler.FALSE_BITMAP;

		@Override
		protected boolean checkAlwaysFalse(ICachingBitmapSupplier<LeafBitmapMatcher> compileToBitmap) {
			// This is an identity check only, so a custom supplier that happens to return an empty
			// bitmap is not treated as always false.
			return compileToBitmap == ALWAYS_FALSE;
		}

		@Override
		protected boolean checkAlwaysTrue(ICachingBitmapSupplier<LeafBitmapMatcher> compileToBitmap) {
			// Like checkAlwaysFalse, this matches only the ALWAYS_TRUE instance itself.
			return compileToBitmap == ALWAYS_TRUE;
		}

		/**
		 * Constructor.
		 *
		 * @param compileToBitmap bitmap supplier
		 * @param isPointGranted point granting predicate
		 */
		public LeafCompiledFilter(
				ICachingBitmapSupplier<LeafBitmapMatcher> compileToBitmap,
				Predicate<int[]> isPointGranted) {
			super(compileToBitmap, isPointGranted);
		}

		/**
		 * The constant cases return the shared TRUE or FALSE bitmap directly without touching the
		 * cache; only a real supplier goes through the parent's cache-aware apply.
		 */
		@Override
		public IBitmap apply(FilterCache<LeafBitmapMatcher> cache) {
			if (this.alwaysTrue) {
				return LeafFilterCompiler.TRUE_BITMAP;
			} else if (this.alwaysFalse) {
				return LeafFilterCompiler.FALSE_BITMAP;
			} else {
				return super.apply(cache);
			}
		}
	}
}
