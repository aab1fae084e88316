package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.ConditionPerLevelExtractor;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.filter.CubeRestrictionUtil;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The prefetcher for the {@link ShiftPostProcessor}.
 *
 * It is responsible for creating a {@link IPrefetchRequest request} from a cell location.
 * The prefetch request results in querying the underlying values needed to compute said cell (and a range of other relevant cells),
 * which are then locally aggregated and used by the shift post-processor to compute the cell's value.
 */
public class ShiftPrefetcher implements IPrefetcher<Void> {

  protected final ShiftPostProcessor shiftPostProcessor;
  protected final Set<IMeasureMember> underlyingMeasures;

  protected final IActivePivot pivot;
  protected final String name;

  /**
   * Constructor.
   *
   * @param prefetcherName      The name of the prefetcher
   * @param shiftPostProcessor  The associated post-processor
   * @param pivot               The underlying pivot. This can be considered as a final field.
   * @param measures            The underlying measures
   */
  public ShiftPrefetcher(
      final String prefetcherName,
      final ShiftPostProcessor shiftPostProcessor,
      final IActivePivot pivot,
      final Set<IMeasureMember> measures) {
    this.shiftPostProcessor = shiftPostProcessor;
    this.pivot = pivot;
    this.underlyingMeasures = measures;
    this.name = prefetcherName;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Collection<? extends IPrefetchRequest<Void>> computePrefetches(ILocation evaluationLocation, final ICubeFilter queryFilter) {
    // Locations outside the depth window get no prefetch, and the post-processor has no underlying
    // data for them.
    if (ensureAtDeepestLevels(evaluationLocation) && ensureNoExcessiveLevels(evaluationLocation)) {
      // The evaluation location is under the deepest levels, immediately "deeper" than the shift anchors.
      final ILocation locToPrefetch = computePrefetchLocation(evaluationLocation);
      // The filter is derived from the query filter so shifted members outside the query's own
      // restriction are still fetched.
      final ICubeFilter prefetchFilter = computePrefetchFilter(queryFilter);

      // Request contents needed to evaluate all cells in the same group as the given cell.
      return Collections.singletonList(new PrefetchRequest<>(locToPrefetch, prefetchFilter, this.underlyingMeasures));
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Ensure that the given location is not above the location for which the post processor provides
   * user defined values.
   *
   * @param evaluationLocation The location the prefetcher is evaluated on.
   * @return {@code false} if the evaluation location is above any required level, {@code true}
   *     otherwise.
   */
  protected boolean ensureAtDeepestLevels(ILocation evaluationLocation) {
    // minimalDepths maps hierarchy ordinal to the smallest level depth the location must reach.
    if (this.shiftPostProcessor.minimalDepths.isEmpty()) {
      // No required levels
      return true;
    }
    return this.shiftPostProcessor.minimalDepths.forEachEntry((hierarchyOrdinal, depth) ->
        depth <= evaluationLocation.getLevelDepth(hierarchyOrdinal));
  }

  /**
   * Ensure that the given location has not more levels on a hierarchy than any on any of the shift hierarchies.
   *
   * @param evaluationLocation The location the prefetcher is evaluated on.
   * @return {@code false} if the evaluation location has levels that are below a certain limit, {@code true}
   *     otherwise.
   */
  protected boolean ensureNoExcessiveLevels(ILocation evaluationLocation) {
    // maximalDepths bounds the depth per hierarchy; a deeper location is not evaluated.
    if (this.shiftPostProcessor.maximalDepths.isEmpty()) {
      // No maximal levels
      return true;
    }
    return this.shiftPostProcessor.maximalDepths.forEachEntry((hierarchyOrdinal, depth) ->
        evaluationLocation.getLevelDepth(hierarchyOrdinal) <= depth);
  }

  /**
   * Computes the location to prefetch, shifted and restricted to the required levels.
   *
   * @param evaluationLocation The location when evaluating the post processor.
   * @return The location for query prefetches.
   */
  protected ILocation computePrefetchLocation(final ILocation evaluationLocation) {
    // We shift location so that it will span all contributors to a set of co-located cells.
    // This MUST be done first to ensure that every needed cell group is prefetched accordingly.
    final int[] modifiedHierarchies = this.shiftPostProcessor.actions.keySet().stream()
        .mapToInt(Integer::intValue)
        .toArray();
    // Only hierarchies with shift actions get new coordinates; the other hierarchies keep the
    // evaluation location's path.
    final Object[][] modifiedCoordinates = new Object[modifiedHierarchies.length][];
    for (int i = 0; i < modifiedCoordinates.length; ++i) {
      final int hierarchyIdx = modifiedHierarchies[i];
      final int locationDepth = evaluationLocation.getLevelDepth(hierarchyIdx);
      // The path is at least as deep as the shifted levels, so shift functions can write at their
      // level index.
      final int targetDepth = Math.max(locationDepth, this.shiftPostProcessor.locationDepths.get(hierarchyIdx));
      final Object[] copy = new Object[targetDepth];
      LocationUtil.copyPath(evaluationLocation, hierarchyIdx, copy);
      // Each shift function computes its member from the original evaluation location, not from
      // the partly shifted copy.
      this.shiftPostProcessor.actions.get(hierarchyIdx)
          .forEach((levelIdx, f) ->
              copy[levelIdx] = f.shiftLocation(evaluationLocation));
      modifiedCoordinates[i] = copy;
    }
    // The shift must be applied before the restriction below, or the trimmed path would drop the
    // levels being shifted.
    final ILocation modifiedLocation = LocationUtil.createModifiedLocation(
        evaluationLocation,
        modifiedHierarchies,
        modifiedCoordinates);

    // Restrict location path to required levels.
    final int[] hierarchyOrdinals = this.shiftPostProcessor.maxDepthsToPrefetch.keys();
    // Paths are cut to maxDepthsToPrefetch so the prefetch aggregates at the depth the
    // post-processor reads.
    return LocationUtil.createModifiedLocation(
        modifiedLocation,
        hierarchyOrdinals,
        InternalLocationUtil.extractRestrictedPaths(
            modifiedLocation,
            this.shiftPostProcessor.maxDepthsToPrefetch,
            hierarchyOrdinals));
  }

  /**
   * Computes the cell filters for the cube restriction.
   * This has a significant impact on the memory required to perform the prefetch queries.
   *
   * @param queryFilter The query's references, used for extending the restriction.
   * @return The restrictions on cells needed to evaluate post-processor.
   */
  protected ICubeFilter computePrefetchFilter(final ICubeFilter queryFilter) {
    // Then restrict underlying members accordingly
    final ICubeFilterBuilder filterBuilder = queryFilter.edit();

    ICubeRestriction restriction =
        IQueryBasedCubeRestriction.getRestrictionFromContext(this.pivot.getContext());
    // Or-conditions on shifted hierarchies cannot be shifted level by level, so they are rejected.
    if(restriction != null) {
      HierarchyIdentifier[] hierarchies = this.shiftPostProcessor.actions.keySet()
          .stream()
          .map(index -> this.pivot.getHierarchies().get(1 + index))
          .map(h -> h.getHierarchyInfo().getIdentifier())
          .toArray(HierarchyIdentifier[]::new);
      CubeRestrictionUtil.ensureNoOrOn(restriction, hierarchies);
    }

    this.shiftPostProcessor.actions.forEach((hierarchyIdx, levelFns) -> {
      final IHierarchy hierarchy = this.pivot.getHierarchies().get(1 + hierarchyIdx);
      final IHierarchyInfo hierarchyInfo = hierarchy.getHierarchyInfo();
      final Map<Integer, ICondition> queryConditionsByLevel = extractConditionPerLevelOrdinal(hierarchyInfo, queryFilter);
      // With no query condition on this hierarchy, the query filter is left unchanged for it.
      if (queryConditionsByLevel == null || queryConditionsByLevel.isEmpty()) {
        return;
      }

      final ICondition[] conditions = new ICondition[hierarchy.getLevels().size()];
      for (int i = 0; i < conditions.length; ++i) {
        // Levels without a shift keep the query condition; shifted levels get a condition moved to
        // cover the shifted members.
        final ShiftPostProcessor.ShiftOperation op = levelFns.get(i);
        conditions[i] = (op == null)
            ? queryConditionsByLevel.get(i)
            : op.shiftCondition(queryConditionsByLevel.get(i), queryFilter, this.pivot);
      }

      final HierarchyIdentifier hierarchyIdentifier = hierarchyInfo.getIdentifier();

      // Ordinal of the deepest level with a condition, -1 if there is none
      final int depth = IntStream.range(0, conditions.length)
          .filter(i -> conditions[i] != null)
          .max()
          .orElse(-1);

      // The hierarchy's original restriction is always removed; it is replaced only if at least
      // one level keeps a condition.
      filterBuilder.clear(hierarchyIdentifier);
      if (depth >= 0) {
        // The array is trimmed to the deepest constrained level; shallower unconstrained levels stay null.
        final List<ICondition> smallerConditions = Arrays.asList(conditions).subList(0, depth + 1);
        filterBuilder.includeMembersWithConditions(hierarchyIdentifier, smallerConditions);
      }
    });

    return filterBuilder.build();
  }

  /**
   * Extracts the conditions of the query filter on the levels of the given hierarchy, by level ordinal.
   */
  protected Map<Integer, ICondition> extractConditionPerLevelOrdinal(final IHierarchyInfo hierarchyInfo, final ICubeFilter queryFilter) {
    // Or-conditions across the hierarchy in the context cannot be split per level, so they are
    // rejected here.
    AllFilters.ensureNoOrOn(this.pivot.getContext(), hierarchyInfo.getIdentifier());

    // Given query filter does not restrict the pivot enough to use it "as is".
    // Extract the filter at level granularity and extend from the prefetcher restrictions
    final Map<ILevelInfo, List<ICondition>> queryConditionsByLevel = ConditionPerLevelExtractor.extractConditionPerLevel(
        this.pivot,
        hierarchyInfo,
        new AllFilters(queryFilter, null));
    // ... and put together at same granularity.
    return queryConditionsByLevel.entrySet()
        .stream()
        .collect(
            Collectors.toMap(
                (Map.Entry<ILevelInfo, List<ICondition>> e) -> e.getKey().getOrdinal(),
                e -> (e.getValue().size() == 1)
                    ? e.getValue().get(0)
                    : new OrCondition(e.getValue())));
  }
}
