/*
 * Builds query expansion contexts for a partitioned aggregate provider whose indexes are bitmaps.
 * createExpansionContext gets a visitor from the overridable createFilterCompiler and wraps it in
 * a dictionarizing visitor bound to the hierarchical mapping. It then runs all cube filters of the
 * context through FilterVisitHelper.memoizedFilterVisit with the query cache, both epochs and the
 * tag "BITMAP". The resulting pair of bitmap supplier and granted-point predicate becomes a
 * BitmapCompiledFilter, which spots the compiler's constant always-true and always-false suppliers
 * by identity.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.MergingFilterVisitor;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.BitmapFilterCompiler;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.ICachingBitmapSupplier;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.IsPointGrantedFilterVisitor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.function.Predicate;

/**
 * Specialization of {@link AIndexedPartitionedAggregateProviderTransaction} for bitmap indices.
 *
 */
public class BitmapPartitionedAggregateProviderTransaction
    extends AIndexedPartitionedAggregateProviderTransaction {

  /**
   * Constructor.
   *
   * @param base The base provider
   * @param initialEpoch the initial epoch corresponding to the branch to read data from
   * @param contributionFilter filter applied to the contributed records
   */
  public BitmapPartitionedAggregateProviderTransaction(
      IndexedPartitionedAggregateProviderBase base,
      IEpoch initialEpoch,
      Predicate<IRecordReader> contributionFilter) {
    super(base, initialEpoch, contributionFilter);
  }

  @Override
  public IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
      IContext context,
      IInternalHierarchicalMapping hierarchicalMapping,
      List<? extends IHierarchy> hierarchies,
      long removalEpoch,
      long contributionEpoch) {
    // The visitor's result type must stay a pair with the bitmap supplier on the left and the
    // point predicate on the right, because the lambda passed to memoizedFilterVisit reads them in
    // that order.
    final IDictionarizedFilterVisitor<IPair<ICachingBitmapSupplier<IWritableBitmapIndex>, Predicate<int[]>>> underlying = createFilterCompiler();
    // The underlying visitor only handles dictionarized filters, so it is wrapped with the
    // hierarchical mapping instead of being given the context's filters directly.
    final IFilterVisitor<IPair<ICachingBitmapSupplier<IWritableBitmapIndex>, Predicate<int[]>>> visitor = new DictionarizingFilterVisitor<>(
        underlying,
        hierarchicalMapping
    );
    // Inputs are every cube filter of the context, the query cache taken from that same context,
    // the removal and contribution epochs, the hierarchies and the mapping; the final lambda turns
    // the pair's left and right into the compiled filter.
    final BitmapCompiledFilter compiledFilter = FilterVisitHelper.memoizedFilterVisit(
        CubeFilterUtil.getAll(context),
        QueryCache.getFromContext(context),
        removalEpoch,
        contributionEpoch,
        hierarchies,
        hierarchicalMapping,
        visitor,
        "BITMAP",
        r -> new BitmapCompiledFilter(r.getLeft(), r.getRight())
    );
    // The compiled filter is the only state handed to the expansion context; the hierarchies and
    // epochs are not passed on.
    return new AIndexedPartitionedAggregateProviderTransaction.BitmapAggregateCollectorExpansionContext<>(
        compiledFilter);
  }

  /**
   * Creates a filter compiler compliant with the type of bitmap encoding.
   *
   * @return A filter visitor to return a bitmap encoding of the filter passed in argument.
   */
  protected IDictionarizedFilterVisitor<IPair<ICachingBitmapSupplier<IWritableBitmapIndex>, Predicate<int[]>>>
  createFilterCompiler() {
    // Overriding this hook changes the bitmap encoding; the two visitors are given in the same
    // order as the pair's element types, the bitmap compiler first and the granted-point visitor
    // second.
    return new MergingFilterVisitor<>(new BitmapFilterCompiler(), new IsPointGrantedFilterVisitor());
  }

  /**
   * Specialization of {@link AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter} to use a bitmap index.
   *
   */
  public static class BitmapCompiledFilter
      extends AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IWritableBitmapIndex>
      implements Predicate<int[]> {
    /**
     * Constructor
     *
     * @param compileToBitmap bitmap supplier that provides the valid contributions index
     * @param isPointGranted  Predicate of points that are granted to be returned.
     */
    public BitmapCompiledFilter(
        ICachingBitmapSupplier<IWritableBitmapIndex> compileToBitmap,
        Predicate<int[]> isPointGranted
    ) {
      super(compileToBitmap, isPointGranted);
    }

    @Override
    protected boolean checkAlwaysFalse(ICachingBitmapSupplier<IWritableBitmapIndex> compileToBitmap) {
      // This is a reference check, so only the compiler's shared ALWAYS_FALSE instance matches; a
      // distinct supplier that happens to select nothing is not treated as always false.
      return compileToBitmap == BitmapFilterCompiler.ALWAYS_FALSE;
    }

    @Override
    protected boolean checkAlwaysTrue(ICachingBitmapSupplier<IWritableBitmapIndex> compileToBitmap) {
      // As with the false case, only the identical ALWAYS_TRUE instance counts as always true.
      return compileToBitmap == BitmapFilterCompiler.ALWAYS_TRUE;
    }
  }
}
