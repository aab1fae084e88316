package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AnalysisAggregationProcedureFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Procedure for inner join.
 */
public final class InnerJoinAnalysisAggregationProcedure
    extends AJoinAnalysisAggregationProcedure<IJoinContext> {

  /**
   * Key under which the nested Factory registers this procedure.
   */
  protected static final String PLUGIN_KEY = "CopperII.InnerJoinProcedure";

  /**
   * Constructor.
   *
   * @param description  the {@link IAnalysisAggregationProcedureDescription} defining this procedure
   * @param hierarchies  the {@link IHierarchy hierarchies} used for locations
   *                     bound to primitive values
   * @param context      the creation context
   */
  public InnerJoinAnalysisAggregationProcedure(
                                               final IAnalysisAggregationProcedureDescription description,
                                               final Collection<? extends IHierarchy> hierarchies,
                                               final IAggregationHierarchyCreationContext context) {
    // All state used below, such as the mapping, store and filter compilers, is set up by the
    // parent class.
    super(description, hierarchies, context);
  }

  @Override
  public IJoinContext createContext(
      IActivePivotVersion pivot,
      final IScopeLocation primitiveRetrievalScope,
      final IScopeLocation targetScope,
      final IScopeLocation prefetchLocation,
      final IDatabaseRetrievalResult databaseResult) {
    // Security and query filters are combined so that locations they reject do not count as
    // accepted in the join context.
    final AllFilters allFilters =
            CubeFilterUtil.getAll(pivot.getContext());
    final ICubeFilter securityAndFilters = allFilters.getSecurityAndFilter();
    return new InnerJoinContext(targetScope,
                                primitiveRetrievalScope,
                                databaseResult,
                                this.underlyingLevelCoordinates,
                                this.fieldMappingIndexes,
                                acceptAllLocations(targetScope, securityAndFilters)
    );
  }

  @Override
  public DatabasePrefetchRequest getDatabasePrefetch(final ILocation prefetchLocation, final ICubeFilter filter) {
    // Condition to add prefetch result
    final List<ICondition> conditions = new ArrayList<>();
    // Fields to request from prefetch result
    final Set<FieldPath> fieldsToRequest = new HashSet<>();

    // Using coordinates from the prefetch location and the mapping to request only vectors with the same coordinates
    // Those fields will not have to be retrieved by the procedure as there will be no ambiguity on their values
    for (final Map.Entry<ILevelInfo, int[]> entry : this.mappingIndices.entrySet()) {
      for (final FieldPath field : this.mapping.get(entry.getKey())) {
        // Each mappingIndices value is read as a pair of hierarchy index then level index.
        int hierarchyIndex = entry.getValue()[0];
        int levelIndex = entry.getValue()[1];

        // Only fields whose level is expanded in the prefetch location are requested
        if (prefetchLocation.getLevelDepth(hierarchyIndex) > levelIndex) {
          // The field is requested even when its coordinate is null, so the procedure still
          // receives its value.
          fieldsToRequest.add(field);
          // A coordinate may be a single member or a collection, which is why inOrEqual is used.
          var coord = prefetchLocation.getCoordinate(hierarchyIndex, levelIndex);
          // If the hierarchy is expanded and the location is positioned on no coordinate (null), we can't filter the prefetch
          if (coord != null) {
            conditions.add(
                BaseConditions.inOrEqual(
                    field,
                    coord
                )
            );
          }
        }
      }
    }

    // Propagating the query filter to both the target and the source conditions
    var queryFilter = new AllFilters(filter, null);
    // The same query filter is compiled both ways, so prefetched rows satisfy the constraints on
    // both sides of the join.
    final ICondition condition = this.targetFilterCompiler.apply(queryFilter);
    conditions.add(condition);
    final ICondition sourceCondition = this.sourceFilterCompiler.apply(queryFilter);
    // All gathered conditions are later merged into one condition for the store.
    conditions.add(sourceCondition);

    // Levels are the mapping ones
    return new DatabasePrefetchRequest(this.store,
                                       fieldsToRequest,
                                       this.mergeConditions(conditions),
                                       s -> s.addAll(this.mapping.keySet()),
                                       this.mapping
    );
  }

  /**
   * Factory class.
   */
  public static class Factory extends AnalysisAggregationProcedureFactory<IJoinContext> {
    /**
     * Constructor.
     */
    public Factory() {
      super(PLUGIN_KEY, InnerJoinAnalysisAggregationProcedure::new);
    }
  }

}
