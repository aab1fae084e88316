package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.ToPivotConditionFilterCompiler;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.internal.function.Option;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * {@link IFilterVisitor} used to extract the filters on the levels of the hierarchies requested.
 */
public final class ConditionPerLevelExtractor implements IFilterVisitor<ICondition> {

  /** Mapping used by the visitor to retrieve the level of a given hierarchy. */
  private final IHierarchicalMapping restrictMapping;

  /** Base visitor used to operate conditions on the columns. */
  private final IFilterVisitor<ICondition> underlying;

  /** Map containing the filters on all the levels visited. */
  private final Map<IHierarchyInfo, Map<ILevelInfo, List<ICondition>>>
      cubeFilterConditionsByLevelByHierarchy;

  /**
   * Constructor.
   *
   * @param restrictMapping Mapping used by the filter visitor to restrict its visit to the
   *     hierarchies provided
   */
  private ConditionPerLevelExtractor(final IHierarchicalMapping restrictMapping) {
    // Only the restricted mapping is used to turn a coordinate into a hierarchy and level, so
    // recorded conditions fall on the requested hierarchies or on the first cube hierarchy that is
    // always visited.
    this.restrictMapping = restrictMapping;
    // A fresh map per instance, since each call to extractConditionPerLevel builds its own visitor
    // and returns this map directly to the caller.
    this.cubeFilterConditionsByLevelByHierarchy = new HashMap<>();
    // Delegate that builds the actual conditions; this visitor only records the leaf results it
    // returns.
    this.underlying = ToPivotConditionFilterCompiler.WITH_ANALYSIS_LEVEL;
  }

  /**
   * Returns a mapping of all the filters that apply to the levels of the provided hierarchies. The
   * filters are traversed in a depth-first manner for each hierarchy and {@code and}, {@code or}
   * and {@code not} filters will not appear in the map because the map does not contain enough
   * information to describe them.
   *
   * @param pivot ActivePivot containing the hierarchies concerned
   * @param hierarchyInfos {@link IHierarchyInfo} for which the levels' filters are to be found
   * @param filters Filters among which we will seek the conditions on the levels
   * @return Mapping from each hierarchy to a mapping from each of their levels to all the filters
   *     that apply to said level.
   * @see #extractConditionPerLevel(IActivePivot, IHierarchyInfo, AllFilters)
   */
  public static Map<IHierarchyInfo, Map<ILevelInfo, List<ICondition>>>
  extractConditionPerLevel(
      final IActivePivot pivot, final Collection<IHierarchyInfo> hierarchyInfos,
      final AllFilters filters) {
    // Rejects filters that combine the requested hierarchies with an or, because a per-level map
    // cannot express a disjunction and would overstate what each level is filtered on.
    filters.ensureNoOrOn(
        hierarchyInfos.stream().map(IHierarchyInfo::getIdentifier).toArray(HierarchyIdentifier[]::new)
    );
    final List<IHierarchy> hierarchiesToVisit = new ArrayList<>();
    // The first hierarchy of the cube is always visited as well
    hierarchiesToVisit.add(pivot.getHierarchies().get(0));

    // Dimension name to hierarchy name; the null value keeps every level of that hierarchy in the
    // restricted mapping.
    final Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();
    for (final IHierarchyInfo hierarchyInfo : hierarchyInfos) {
      final String dimName = hierarchyInfo.getDimensionInfo().getName();
      hierarchiesToVisit.add(HierarchiesUtil.getHierarchy(pivot, hierarchyInfo));
      // Two hierarchies of the same dimension share one inner map, so both end up in the
      // restriction.
      restrictedLevels.computeIfAbsent(dimName, k -> new HashMap<>()).put(hierarchyInfo.getName(), null);
    }
    final IInternalHierarchicalMapping restrictMapping =
        ((IInternalHierarchicalMapping) pivot.getHierarchicalMapping())
            .restrictMapping(restrictedLevels);
    final ConditionPerLevelExtractor visitor =
        new ConditionPerLevelExtractor(restrictMapping);
    // The visitor collects into its map as a side effect; the value returned by the visit is not
    // used.
    FilterVisitHelper.visit(filters, hierarchiesToVisit, restrictMapping, visitor);
    return visitor.cubeFilterConditionsByLevelByHierarchy;
  }

  /**
   * Returns a mapping of the filters that apply to the levels of the provided hierarchy. The
   * filters are traversed in a depth-first manner, and {@code and}, {@code or} and {@code not}
   * filters will not appear in the map because the map does not contain enough information to
   * describe them.
   *
   * @param pivot Active Pivot containing the hierarchy concerned
   * @param hierarchyInfo {@link IHierarchyInfo} for which the levels' filters are to be found
   * @param filters Filters among which we will seek the conditions on the levels
   * @return Mapping from each level to all the filters.
   * @see #extractConditionPerLevel(IActivePivot, Collection, AllFilters)
   */
  public static Map<ILevelInfo, List<ICondition>> extractConditionPerLevel(
      final IActivePivot pivot,
      final IHierarchyInfo hierarchyInfo,
      final AllFilters filters) {
    // A hierarchy with no filtered level has no entry, so an empty map is returned instead of
    // null.
    return extractConditionPerLevel(pivot, Collections.singletonList(hierarchyInfo), filters)
        .getOrDefault(hierarchyInfo, Collections.emptyMap());
  }

  @Override
  public boolean shouldIgnoreAnalysisLevels() {
    // Analysis levels are kept so conditions on them are recorded as well.
    return false;
  }

  @Override
  public ICondition equals(final int mappingCoord, final Object value) {
    // The condition is built first so the exact instance stored in the map is the one returned to
    // the visit.
    final ICondition equals = this.underlying.equals(mappingCoord, value);
    // The hierarchy key here comes from the mapping index, while addConditionToMapping keys by the
    // level's own hierarchy info.
    final int hierarchyIndex = this.restrictMapping.getHierarchyIndex(mappingCoord);
    this.cubeFilterConditionsByLevelByHierarchy.computeIfAbsent(restrictMapping.getHierarchy(hierarchyIndex), k -> new HashMap<>())
        .computeIfAbsent(this.restrictMapping.getLevelInfo(mappingCoord), k -> new ArrayList<>())
        .add(equals);
    return equals;
  }

  @Override
  public ICondition in(final int mappingCoord, final Iterator<?> values) {
    final ICondition in = this.underlying.in(mappingCoord, values);
    final int hierarchyIndex = this.restrictMapping.getHierarchyIndex(mappingCoord);
    this.cubeFilterConditionsByLevelByHierarchy.computeIfAbsent(restrictMapping.getHierarchy(hierarchyIndex), k -> new HashMap<>())
        .computeIfAbsent(this.restrictMapping.getLevelInfo(mappingCoord), k -> new ArrayList<>())
        .add(in);
    return in;
  }

  @Override
  public ICondition and(final ICondition v1, final ICondition v2) {
    // Combinators are passed through without being recorded; only leaf conditions reach the map.
    return this.underlying.and(v1, v2);
  }

  @Override
  public ICondition and(final List<ICondition> values) {
    return this.underlying.and(values);
  }

  @Override
  public ICondition or(final ICondition v1, final ICondition v2) {
    return this.underlying.or(v1, v2);
  }

  @Override
  public ICondition or(final List<ICondition> values) {
    return this.underlying.or(values);
  }

  @Override
  public ICondition not(final ICondition v1) {
    // A negated leaf was already recorded as the plain leaf before this call, so the map shows it
    // without the negation.
    return this.underlying.not(v1);
  }

  @Override
  public ICondition alwaysFalse() {
    return this.underlying.alwaysFalse();
  }

  @Override
  public ICondition alwaysTrue() {
    return this.underlying.alwaysTrue();
  }

  @Override
  public ICondition less(final int mappingCoord, final Object value) {
    final ICondition condition = this.underlying.less(mappingCoord, value);
    this.addConditionToMapping(mappingCoord, condition);
    return condition;
  }

  @Override
  public ICondition lessOrEqual(final int mappingCoord, final Object value) {
    final ICondition condition = this.underlying.lessOrEqual(mappingCoord, value);
    this.addConditionToMapping(mappingCoord, condition);
    return condition;
  }

  @Override
  public ICondition greater(final int mappingCoord, final Object value) {
    final ICondition condition = this.underlying.greater(mappingCoord, value);
    this.addConditionToMapping(mappingCoord, condition);
    return condition;
  }

  @Override
  public ICondition greaterOrEqual(final int mappingCoord, final Object value) {
    final ICondition condition = this.underlying.greaterOrEqual(mappingCoord, value);
    this.addConditionToMapping(mappingCoord, condition);
    return condition;
  }

  @Override
  public ICondition like(final int mappingCoord, final Pattern pattern) {
    final ICondition likeCondition = this.underlying.like(mappingCoord, pattern);
    this.addConditionToMapping(mappingCoord, likeCondition);
    return likeCondition;
  }

  @Override
  public Option<ICondition> isInStr(final int mappingCoord, final Collection<String> values) {
    final Option<ICondition> likeCondition = this.underlying.isInStr(mappingCoord, values);
    // A failed option means no condition could be built, so nothing is recorded and the failure is
    // passed on unchanged.
    if (likeCondition.isOk()) {
      this.addConditionToMapping(mappingCoord, likeCondition.get());
    }
    return likeCondition;
  }

  /**
   * Stores locally the {@link ICondition condition} on one level. {@code mappingCoord} is
   * translated to retrieve the {@link ILevelInfo level} to which it corresponds.
   *
   * @param mappingCoord Coordinate of the level for which the condition relates
   * @param condition {@link ICondition} applying to the level found with {@code mappingCoord}
   */
  private void addConditionToMapping(final int mappingCoord, final ICondition condition) {
    // Conditions on the same level accumulate in order of visit; duplicates are kept.
    final ILevelInfo level = this.restrictMapping.getLevelInfo(mappingCoord);
    this.cubeFilterConditionsByLevelByHierarchy.computeIfAbsent(level.getHierarchyInfo(), __ -> new HashMap<>())
        .computeIfAbsent(level, __ -> new ArrayList<>())
        .add(condition);
  }

}
