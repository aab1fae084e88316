package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.AIndexedPartitionedAggregateProviderTransaction;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationPattern;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A procedure metadata-wise that operates on an impacted bitmap index.
 *
 * <p>This class exposes the common behavior of its subclasses to expand a location in a contributor
 * with non-flat levels.
 *
 * <p>The impacted bitmap index can have the following properties: sub-cube filters, flat pattern,
 * hierarchical pattern or complete. For simplicity the population of the impacted bitmap index will
 * be described assuming the flat pattern of the requested location is regular, otherwise this would
 * be an additional logic to add which prohibits the factorization. Hence the following cases:
 *
 * <ul>
 *   <li>complete: does a full scan. For each individual point that is impacted, when its
 *       coordinates match the ancestor of the non-flat member the coordinate will be added in the
 *       projectionIndex
 *   <li>flat: does a {@link CompiledBitmapMatcher#matchProcedure(int[], IMatchProcedure)}. For each
 *       individual point that is impacted, when its coordinates match the ancestor of the non-flat
 *       member the coordinate will be added in the projectionIndex
 *   <li>hierarchical: does a {@link
 *       CompiledBitmapMatcher#matchProcedure(int[][], IMatchProcedure)}. For each individual point
 *       that is impacted, when its coordinates match the ancestor of the non-flat member the
 *       coordinate will be added in the projectionIndex
 *   <li>sub-cube filters: in addition to the previous logic it will also create a global bitmap,
 *       intersect it with the filters and iterate over it. The population of the distinct location
 *       index is still the same.
 * </ul>
 *
 * <p>To take advantage of this factorization exposed behavior while efficiency with the bitmap
 * impacted index it will be necessary to override the method {@link
 * #process(AIndexedAggregateProviderBase, ImpactBitmapsHolder)}.
 *
 * @param <IndexT> type of bitmap index used
 */
public abstract class AIndexedExpandLocationProcedure<IndexT extends IBitmapIndex> {

  /** To know the hierarchies of the {@link IDistributionContributor}. */
  protected final IInternalHierarchicalMapping mapping;

  /** Hierarchies triggering the data partitioning */
  protected final List<? extends IHierarchy> hierarchies;

  /** Levels of the analysed location which will be mapped and fetched */
  protected final List<? extends ILevelInfo> analysisLevelsToExpand;

  /** Original location that contains the non-flat member. */
  protected final ILocation originalLocation;

  /** Pattern corresponding to the original location. */
  protected final IPointLocationPattern locationPattern;

  /** Is true if the location {@link #originalLocation} is a range. */
  protected final boolean locationIsRange;

  /**
   * Flat pattern prefix. {@code null} if the location should be matched using the hierarchical
   * patterns.
   */
  protected final int[] flatPattern;

  /** Hierarchical pattern. {@code null} if the location is flat or should be matched as flat. */
  protected final int[][] nonFlatPattern;

  /**
   * Is true if the location {@link #originalLocation} is completely flat (all the non flat levels
   * are ALL) or {@link #nonFlatPattern} is {@code null}.
   *
   * <p>For example: location (ALL, 'C1', ALL) is flat.
   *
   * <p>But the location (2016.02.01, 'C1', ALL) is not flat and non flat pattern is {2016,
   * 20161231}.
   */
  protected boolean locationIsFlat;

  /**
   * Array that will help to read the location under its filtered non-flat representation that is
   * used to avoid to recompute hierarchy matching condition for every point.
   */
  protected final int[] rangeCoords;

  /** Index of the expanded projections fetched in the impacted <b>index</b>. */
  protected final IntegerArrayDictionary projectionIndex;

  /**
   * Maximum size (number of rows) to return in a location to be used as a criterion stop match
   * procedure. -1 if no limit should be applied.
   */
  protected final int maxSize;

  /**
   * Constructor.
   *
   * <p>To not compute again some information and to lower the memory footprint of the load level
   * strategy, there is no copy of some information. It is their responsibility to don't modify
   * these information that are under you scope.
   *
   * @param location for which to expand some levels
   * @param analysisLevelsToExpand levels that will be fetched during the expansion procedure
   * @param hierarchies hierarchies triggering the data partitioning
   * @param mapping to map the location
   * @param maxSize Maximum size (number of rows) to return in a location to be used as a criterion
   *     stop match procedure. -1 if no limit should be applied.
   */
  protected AIndexedExpandLocationProcedure(
      StandardScopeLocation location,
      List<? extends ILevelInfo> analysisLevelsToExpand,
      List<? extends IHierarchy> hierarchies,
      IInternalHierarchicalMapping mapping,
      int maxSize) {
    this.originalLocation = location.getUnderlyingLocation();
    this.analysisLevelsToExpand = analysisLevelsToExpand;
    this.hierarchies = hierarchies;
    this.mapping = mapping;
    this.locationIsRange = location.getCleansedLocation().isRange();
    this.locationPattern = location.getPattern();
    this.flatPattern = location.getFlatStandardPoint();
    this.nonFlatPattern = location.getNonFlatStandardPoint();
    // A null non-flat pattern means the location is matched on its flat pattern only, so it counts
    // as flat.
    this.locationIsFlat = nonFlatPattern == null;
    this.rangeCoords = location.getRangeCoordinates();
    this.projectionIndex = new IntegerArrayDictionary();
    this.maxSize = maxSize;
  }

  /**
   * @param base base aggregate provider on which to base calculation
   * @param impactBitmaps impacted bitmaps
   * @return <code>true</code> when this operation is completed, <code>false</code> otherwise
   */
  public boolean process(
      final AIndexedAggregateProviderBase<IndexT> base,
      final ImpactBitmapsHolder<IndexT> impactBitmaps) {
    // With neither pattern there is nothing to match against; false reports the expansion as not
    // completed, unlike the empty-impact case below.
    if (flatPattern == null && nonFlatPattern == null) {
      return false;
    }
    final IBitmap impactedPointsBitmaps = impactBitmaps.mergedImpactedPointsBitmaps;
    // No impacted point means nothing to expand, which is a completed run with an empty projection
    // index.
    if (impactedPointsBitmaps == null || impactedPointsBitmaps.isEmpty()) {
      return true;
    }

    final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter =
        impactBitmaps.compiledFilter;
    final FilterCache<IndexT> cache = new FilterCache<>(base.bitmapMatcher);
    if (compiledFilter != null) {
      // A memoized filter resolves to a bitmap already held by the cache, so it can be intersected
      // during matching; otherwise the filter is evaluated lazily after a cheaper per-point check.
      if (compiledFilter.isMemoized(cache)) {
        return processWithMemoizedFilters(base, impactedPointsBitmaps, compiledFilter.apply(cache));
      }

      return processWithFilters(base, impactedPointsBitmaps, compiledFilter);
    }

    return processNoFilter(base, impactedPointsBitmaps);
  }

  /**
   * Processes the case when there are no filters.
   *
   * @param base the provider
   * @param impactedPoints the impacted points bitmap
   * @return {@code false} if the process was stopped before completion
   */
  protected boolean processNoFilter(
      final AIndexedAggregateProviderBase<IndexT> base, final IBitmap impactedPoints) {
    final MatchProcedure proc = new MatchProcedure(base);
    // The pattern match feeds every impacted point it selects to the procedure, which records
    // projections and may stop early.
    doMatchProcedureWithoutFilters(base, proc, impactedPoints);
    return !proc.stopProcessing;
  }

  /**
   * According to the pattern type (hierarchical or flat), relies on {@code proc} to compute all the
   * distinct points matching that pattern.
   *
   * @param base aggregate provider on which to base calculation
   * @param proc procedure into which to store the result
   * @param impactedPoints bitmap of points to check for condition
   */
  protected void doMatchProcedureWithoutFilters(
      final AIndexedAggregateProviderBase<IndexT> base,
      final MatchProcedure proc,
      final IBitmap impactedPoints) {
    if (nonFlatPattern != null) {
      base.bitmapMatcher.matchProcedure(nonFlatPattern, proc, impactedPoints);
    } else {
      base.bitmapMatcher.matchProcedure(flatPattern, proc, impactedPoints);
    }
  }

  /**
   * Processes the case when there are filters that need to be applied.
   *
   * @param base the provider
   * @param impactedPoints a bitmap containing the ids of impacted points
   * @param compiledFilter an already compiled {@link IBitmap} supplier, which can depend on the
   *     cache
   * @return {@code false} if the process was stopped before completion
   */
  protected boolean processWithFilters(
      final AIndexedAggregateProviderBase<IndexT> base,
      final IBitmap impactedPoints,
      final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter) {
    IBitmap filter;

    // Create a new bitmap and copy the impacted points in it.
    // This bitmap is used as a discriminator for the filter application.
    if (nonFlatPattern != null) {
      // Matching against the impacted points first narrows the candidate rows before any filter is
      // evaluated, so an empty result skips filter compilation entirely.
      filter = base.bitmapMatcher.matchBitmap(nonFlatPattern, impactedPoints);
    } else {
      filter = base.bitmapMatcher.matchBitmap(flatPattern, impactedPoints);
    }
    if (filter.isEmpty()) {
      // No impacted points
      return true;
    }

    // Before computing the filtered bitmap, find if any match exists and
    // return early if there is none to process
    final FirstMatchProcedure conditionProcedure =
        new FirstMatchProcedure(base, compiledFilter);
    // Testing points one by one stops at the first hit, which avoids building the full filter
    // bitmap when no impacted point passes it.
    filter.forEachBit(conditionProcedure);

    if (!conditionProcedure.matchFound) {
      // the filter does not match any of the impacted points
      return true;
    }

    // We have at least one matching point, let's compute the bitmap for the filter.
    final IBitmap bitmapFilter = compiledFilter.apply(new FilterCache<>(base.bitmapMatcher));
    // A match was found, so the compiled filter cannot be the shared false bitmap; identity
    // comparison relies on the compiler returning that exact instance.
    assert bitmapFilter != base.getFalseBitmap()
        : "The bitmap cannot be the False Bitmap since the FirstMatchProcedure did not return any result.";
    // The shared true bitmap filters nothing, so the intersection is skipped rather than computed.
    if (bitmapFilter != base.getTrueBitmap()) {
      filter = filter.and(bitmapFilter);
    }

    final MatchProcedure proc = new MatchProcedure(base);
    filter.forEachBit(proc);
    return !proc.stopProcessing;
  }

  /**
   * Process the impacted-points with the memoized filters.
   *
   * <p>If the filter is false this method returns directly. If the filter is true the process is
   * done without filtering the location point. Otherwise the filter is applied on the location
   * points.
   *
   * @param base the provider
   * @param impactedPoints the impacted points bitmap
   * @param filtersBitmap the memoized filter bitmaps
   * @return {@code false} if the process was stopped before completion
   */
  protected boolean processWithMemoizedFilters(
      final AIndexedAggregateProviderBase<IndexT> base,
      final IBitmap impactedPoints,
      final IBitmap filtersBitmap) {
    // A false filter lets no point pass, so the run is completed with an empty projection index.
    if (filtersBitmap == base.getFalseBitmap()) {
      return true;
    } else if (filtersBitmap == base.getTrueBitmap()) {
      return processNoFilter(base, impactedPoints);
    }

    final MatchProcedure proc = new MatchProcedure(base);
    doMatchProcedureWithFilters(base, proc, impactedPoints, filtersBitmap);
    return !proc.stopProcessing;
  }

  /**
   * According to the pattern type (hierarchical or flat), relies on {@code proc} to compute all the
   * distinct points matching that pattern between {@code filtersBitmap} and {@code impactedPoints}.
   *
   * @param base aggregate provider on which to base calculation
   * @param proc procedure into which to store the result
   * @param impactedPoints bitmap of points to check for condition
   * @param filtersBitmap bitmap of points of the parent contributor to use to memoize the location
   *     conditions
   */
  protected void doMatchProcedureWithFilters(
      final AIndexedAggregateProviderBase<IndexT> base,
      final MatchProcedure proc,
      final IBitmap impactedPoints,
      final IBitmap filtersBitmap) {
    if (nonFlatPattern != null) {
      base.bitmapMatcher.matchProcedure(nonFlatPattern, proc, impactedPoints, filtersBitmap);
    } else {
      base.bitmapMatcher.matchProcedure(flatPattern, proc, impactedPoints, filtersBitmap);
    }
  }

  /**
   * Procedure that compute the output of interest of the impacted bitmap considering the condition
   * that may be in the {@link IBitmap}.
   */
  public class MatchProcedure implements IMatchProcedure {

    /** Set to {@code true} when {@link #match(int)} should stop returning {@code true}. */
    protected boolean stopProcessing = false;

    /** Provider this procedure iterates on. */
    protected final AIndexedAggregateProviderBase<IndexT> base;

    /**
     * Builds a procedure that matches the {@link IPointCondition} on the impacted {@link IBitmap}
     * and populate the result.
     */
    public MatchProcedure(final AIndexedAggregateProviderBase<IndexT> base) {
      this.base = base;
    }

    @Override
    public boolean match(final int row) {
      final int[] rangeCoords = AIndexedExpandLocationProcedure.this.rangeCoords;
      // A fresh array is needed for each row because the dictionary may keep the array it is given
      // as a key.
      final int[] rangeCoordinates = new int[rangeCoords.length];
      // read the range coordinates
      base.pointIndex.transferCoordinates(row, rangeCoords, rangeCoordinates);
      // Only the range coordinates are stored, so rows sharing them collapse into one distinct
      // projection.
      AIndexedExpandLocationProcedure.this.projectionIndex.map(rangeCoordinates);

      // we can stop considering the point which are not impacted and their
      // filters when we know that the non-flat level in at "All" for the non
      // flat member
      if (!AIndexedExpandLocationProcedure.this.locationIsRange) {
        this.stopProcessing = true;
      }

      // The check is strictly greater, so reaching maxSize is allowed and only the entry that
      // exceeds it stops processing; complete then returns null for that overflow.
      if (AIndexedExpandLocationProcedure.this.maxSize >= 0
          && AIndexedExpandLocationProcedure.this.projectionIndex.size()
          > AIndexedExpandLocationProcedure.this.maxSize) {
        this.stopProcessing = true;
      }

      // Returning false tells the match procedure to stop iterating.
      return !this.stopProcessing;
    }
  }

  /**
   * Very similar to a {@link MatchProcedure} but it returns at the first row in base that matches
   * the filter.
   *
   * <p>The goal is to check if we can stop processing before computing the filters bitmap.
   */
  protected class FirstMatchProcedure implements IMatchProcedure {

    /** True if a match was found. */
    protected boolean matchFound;

    /** Provider this procedure iterates on. */
    protected final AIndexedAggregateProviderBase<IndexT> base;

    /** Filter to apply to the points. */
    protected final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter;

    /** Buffer that stores the currently looked-at point in the condition. */
    protected final int[] pointBuffer =
        new int[AIndexedExpandLocationProcedure.this.mapping.getStandardCoordinateCount()];

    /**
     * Builds a procedure that matches the {@link AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter}
     * on the impacted {@link IBitmap} and populate the result.
     */
    public FirstMatchProcedure(
        final AIndexedAggregateProviderBase<IndexT> base,
        final AIndexedPartitionedAggregateProviderTransaction.AIndexedCompiledFilter<IndexT> compiledFilter) {
      this.matchFound = false;
      this.base = base;
      this.compiledFilter = compiledFilter;
    }

    @Override
    public boolean match(final int row) {
      final int[] point = this.pointBuffer;
      base.pointIndex.transferCoordinates(row, point);

      // Rows failing the filter return true so iteration moves on to the next row.
      if (!this.compiledFilter.test(point)) {
        return true;
      }

      matchFound = true;
      // Returning false ends the bit iteration at the first row that passes the filter.
      return false;
    }
  }

  /** Computing the projected locations according the current distinct values coordinates. */
  public List<ILocation> complete(final int maxSize) {
    final int distinctPointCount = this.projectionIndex.size();

    if (distinctPointCount == 0) {
      // no points for which we should register results or trigger
      // intermediate calculation
      return Collections.emptyList();
    }

    final IInternalHierarchicalMapping mapping = this.mapping;

    // Without a pattern there is nothing to generate, so the original location is returned whole
    // as long as at least one point was found.
    if (locationPattern == null) {
      // no non-flat field
      return Collections.singletonList(originalLocation);
    }

    if (analysisLevelsToExpand == null) {
      // A negative maxSize disables the limit; null signals that the limit was exceeded, as
      // opposed to an empty list meaning no points.
      if (maxSize >= 0 && distinctPointCount > maxSize) {
        return null;
      }

      // Only the ancestor members for the analysis dimension are requested
      final List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
      for (int p = 0; p < distinctPointCount; p++) {
        final int[] partialPoint = this.projectionIndex.read(p);
        expandedLocations.add(locationPattern.generate(partialPoint));
      }
      return expandedLocations;
    }

    // the scope has requested f.g. their descendants
    // instantiate a sub-location iterator
    final ILocationExpandingIterator iterator =
        InternalLocationUtil.expand(
            originalLocation, mapping, analysisLevelsToExpand, hierarchies);

    final List<ILocation> expandedLocations = new ArrayList<>(distinctPointCount);
    for (int p = 0; p < distinctPointCount; p++) {
      final int[] partialPoint = this.projectionIndex.read(p);
      final ILocation location = locationPattern.generate(partialPoint);

      // One iterator is reused across all projected locations and reset for each to save
      // allocation.
      iterator.reset(location);
      final boolean completed =
          iterator.forEachInterruptible(
              reader -> {
                expandedLocations.add(reader.asImmutable());
                // The limit here stops once the list reaches maxSize, so a result of exactly
                // maxSize locations still returns null when more remain to add.
                return maxSize < 0 || expandedLocations.size() < maxSize;
              });

      if (!completed) {
        return null;
      }
    }

    return expandedLocations;
  }
}
