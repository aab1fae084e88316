/*
 * Base for analysis aggregation procedures that resolves join measures and underlying levels once,
 * in the constructor, against the pivot of the creation context. The prefetch path is paired:
 * getDatabasePrefetches stores the single request from getDatabasePrefetch under the key "main".
 * The map-based createContext accepts only an empty map or that single "main" entry, and forwards
 * it to the abstract single-result createContext. A subclass that overrides one of these two
 * map-based methods must therefore override the other. The remaining helpers check filters, expand
 * location builders and forbid OR filters on the handled hierarchies.
 */
package com.ixdaro.activepivot.core.impl.avinternal.procedure;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract base implementation of {@link IAnalysisAggregationProcedure}.
 */
public abstract class AAnalysisAggregationProcedure<ContextT> implements
    IAnalysisAggregationProcedure<ContextT> {

  /**
   * Source of the join measures and underlying levels resolved in the constructor, and the value
   * returned by getDescription.
   */
  protected final IAnalysisAggregationProcedureDescription description;

  /**
   * The hierarchies handled by this aggregation procedure.
   */
  protected final List<IHierarchy> hierarchies;

  /**
   * The levels that may be needed to find in the location to compute the context.
   */
  protected final List<ILevelInfo> underlyingLevels;

  /**
   * Measures found by name through the pivot's measures provider and collected into a set, so
   * equal measures appear only once.
   */
  protected final Collection<? extends IMeasureMember> supportedJoinMeasures;

  protected AAnalysisAggregationProcedure(
      final IAnalysisAggregationProcedureDescription description,
      final Collection<? extends IHierarchy> hierarchies,
      final IAggregationHierarchyCreationContext context) {
    this.description = description;
    // An empty input gets the immutable shared empty list; otherwise the constructor copies the
    // input, so later changes to the caller's collection do not reach this procedure.
    this.hierarchies = hierarchies.isEmpty() ?
        Collections.emptyList() :
        new ArrayList<>(hierarchies);

    this.supportedJoinMeasures = description.getJoinMeasures().stream().map(
        desc -> context.getActivePivot().getMeasuresProvider().getMeasure(desc.getName())
    ).collect(Collectors.toSet());

    // Skips resolving the pivot and its levels when the description names no underlying level.
    if (this.description.getUnderlyingLevels().isEmpty()) {
      this.underlyingLevels = Collections.emptyList();
    } else {
      final IActivePivot pivot = context.getActivePivot();
      // Each specification is resolved to a level with HierarchiesUtil.getLevel, keeping the
      // description's order, which is the order expandOnUnderlyingLevels expands in.
      this.underlyingLevels = description.getUnderlyingLevels().stream()
          .map(specification -> HierarchiesUtil.getLevel(pivot, specification))
          .collect(Collectors.toList());
    }
  }

  @Override
  public Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
      final ILocation prefetchLocation,
      final ICubeFilter filter) {
    final DatabasePrefetchRequest prefetchRequest = getDatabasePrefetch(prefetchLocation, filter);
    // A null request means there is nothing to prefetch, so an empty map is returned instead of a
    // map holding null.
    if (null != prefetchRequest) {
      // "main" is the key that the map-based createContext looks up, so both methods must agree on
      // it.
      return Collections.singletonMap(
          "main",
          prefetchRequest);
    } else {
      return Collections.emptyMap();
    }
  }

  /**
   * Builds a database prefetch request based on the prefetchLocation and the filter.
   *
   * @param prefetchLocation the location to retrieve prefetch context from.
   * @param filter the filter defining the analysis query.
   * @return the database prefetch or null if there is no db to prefetch or no prefetch to perform.
   */
  protected abstract DatabasePrefetchRequest getDatabasePrefetch(
      final ILocation prefetchLocation,
      final ICubeFilter filter);

  @Override
  public ContextT createContext(
      final IActivePivotVersion pivot,
      final IScopeLocation primitiveRetrievalScope,
      final IScopeLocation targetScope,
      final IScopeLocation prefetchLocation,
      final Map<String, IDatabaseRetrievalResult> databaseResults) {
    // && binds tighter than ||, so {} and {"main"=r} are accepted, while {"other"=r} or any map
    // with two entries throws.
    if (databaseResults.isEmpty()
        || databaseResults.size() == 1
        && databaseResults.containsKey("main")) {
      // For an empty map, get("main") returns null, so the subclass receives a null result when
      // nothing was prefetched.
      return this.createContext(
          pivot,
          primitiveRetrievalScope,
          targetScope,
          prefetchLocation,
          databaseResults.get("main"));
    } else {
      throw new IllegalStateException(
          this.getClass().getSimpleName()
              + ": If you override getDatabasePrefetches method, then you must override this method too"
      );
    }
  }

  /**
   * Receives the result stored under "main", or null when no prefetch was made.
   */
  protected abstract ContextT createContext(IActivePivotVersion pivot,
      IScopeLocation primitiveRetrievalScope,
      IScopeLocation targetScope,
      IScopeLocation prefetchLocation,
      IDatabaseRetrievalResult databaseResult);

  @Override
  public IAnalysisAggregationProcedureDescription getDescription() {
    return this.description;
  }

  @Override
  public Collection<IHierarchy> getHandledHierarchies() {
    // Returns the internal list itself, which is immutable only when no hierarchy was given.
    return this.hierarchies;
  }

  @Override
  public Set<Class<? extends IContextValue>> getContextDependencies() {
    // By default the procedure depends on no context value.
    return Collections.emptySet();
  }

  /**
   * Calls {@link InternalLocationUtil}'s collectExpressedAnalysisHierarchies with
   * <code>null</code> as the third argument.
   *
   * @param location location to check
   * @param subCube cube properties
   * @param mapping hierarchical mapping
   * @return hierarchy levels in the location
   */
  protected static TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> collectExpressedAnalysisHierarchies(
      final ILocation location,
      final ISubCubeProperties subCube,
      final IHierarchicalMapping mapping) {
    // Fixes the third argument of the utility to null, so callers supply only the location,
    // sub-cube and mapping.
    return InternalLocationUtil.collectExpressedAnalysisHierarchies(location, subCube, null, mapping);
  }

  /**
   * @param cubeFilter the filter to check
   * @return true iff at least one of the handled hierarchies is restricted by the filter.
   */
  protected boolean expressHandledHierarchies(final ICubeFilter cubeFilter) {
    // Shortcut for the case with no handled hierarchy; the loop below would also yield false.
    if (this.hierarchies.isEmpty()) {
      return false;
    }
    for (final IHierarchy hierarchy : this.hierarchies) {
      // Returns true at the first handled hierarchy the filter restricts, so list order does not
      // change the result.
      if (cubeFilter.isHierarchyRestricted(hierarchy.getHierarchyInfo().getIdentifier())) {
        return true;
      }
    }
    return false;
  }

  protected void expandOnUnderlyingLevels(final ILocationBuilder builder) {
    for (final ILevelInfo level : this.underlyingLevels) {
      // Each underlying level is applied in turn, so the builder ends up expanded on every level
      // the context may need.
      builder.expandToLevel(level);
    }
  }

  protected void ensureNoOrOnHandledHierarchies(final IContext context) {
    // Converts the handled hierarchies to their identifiers and delegates the check to
    // AllFilters.ensureNoOrOn on the given context; with no handled hierarchy it passes an empty
    // array.
    AllFilters.ensureNoOrOn(
        context,
        this.hierarchies
            .stream()
            .map(h -> h.getHierarchyInfo().getIdentifier())
            .toArray(HierarchyIdentifier[]::new)
    );
  }
}
