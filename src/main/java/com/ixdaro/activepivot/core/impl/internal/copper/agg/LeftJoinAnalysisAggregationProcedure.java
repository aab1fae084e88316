package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AnalysisAggregationProcedureFactory;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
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

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Analysis Aggregation Procedure that works like Left Join query.
 */
public final class LeftJoinAnalysisAggregationProcedure
    extends AJoinAnalysisAggregationProcedure<IJoinContext> {

  /** Plugin key of the {@link Factory}. */
  private static final String PLUGIN_KEY = "CopperII.LeftJoinProcedure";

  /** The key to get the result of the right/target table existence query. */
  final static String EXISTENCE_REQUEST = "existence";

  /** Hierarchies of the underlying levels, by hierarchy index. */
  private final Map<Integer, IHierarchy> keyJoinHierarchies;

  /** Default value of the left/source fields used. */
  private final Map<FieldPath, Object> defaultValueMapping;

  /**
   * @param description a description containing the parameters of the plugin.
   * @param hierarchies the hierarchies the user is required to provide regarding its description.
   * @param context the context for the creation.
   */
  public LeftJoinAnalysisAggregationProcedure(
      final IAnalysisAggregationProcedureDescription description,
      final Collection<? extends IHierarchy> hierarchies,
      final IAggregationHierarchyCreationContext context) {
    super(description, hierarchies, context);

    // Hierarchy ordinals are shifted down by one so the keys match the hierarchy indexes used in
    // locations and in mappingIndices. Two levels of the same hierarchy collapse into one entry,
    // and the merge asserts that both resolve to the same hierarchy object.
    this.keyJoinHierarchies = this.underlyingLevels.stream()
        .map(ILevelInfo::getHierarchyInfo)
        .map(h -> HierarchiesUtil.getHierarchy(context.getActivePivot(), h))
        .collect(Collectors.toMap(h -> h.getOrdinal() - 1, Function.identity(), (h1, h2) -> {
          assert h1 == h2 : h1 + ", " + h2;
          return h1;
        }));
    // Only fields whose level lies outside the join-key hierarchies get a default. Each such field
    // maps to its level's unknown member discriminator, which is the value a source row carries
    // when it has no match.
    this.defaultValueMapping = this.mapping.entrySet()
        .stream()
        .filter(entry -> {
          final ILevelInfo level = entry.getKey();
          final int hierarchyIndex = level.getHierarchyInfo().getOrdinal() - 1;
          return !this.keyJoinHierarchies.containsKey(hierarchyIndex);
        })
        .flatMap(entry -> entry.getValue()
            .stream()
            .map(path -> Map.entry(entry.getKey(), path)))
        .collect(Collectors.toMap(Map.Entry::getValue,
            entry -> entry.getKey().getUnknownMemberDiscriminator(),
            (s, a) -> {
              // A field mapped from several levels keeps its first default. The assertion compares
              // by reference, so two equal but distinct discriminators would trip it.
              assert s == a : s + " " + a;
              return s;
            }));
  }

  @Override
  protected IJoinContext createContext(
      final IActivePivotVersion pivot,
      final IScopeLocation primitiveRetrievalScope,
      final IScopeLocation targetScope,
      final IScopeLocation prefetchLocation,
      final IDatabaseRetrievalResult databaseResult) {
    // This single-result signature is never valid for this procedure, because a left join may need
    // a second, existence result. Callers must use the map-based overload.
    throw new IllegalStateException("This signature should not be called");
  }

  @Override
  public IJoinContext createContext(
      final IActivePivotVersion pivot,
      final IScopeLocation primitiveRetrievalScope,
      final IScopeLocation targetScope,
      final IScopeLocation prefetchLocation,
      final Map<String, IDatabaseRetrievalResult> databaseResults) {
    // The key "main" must match the key used in getDatabasePrefetches, or the data result is null
    // here.
    final IDatabaseRetrievalResult databaseResult = databaseResults.get("main");

    final AllFilters allFilters = CubeFilterUtil.getAll(pivot.getContext());
    final ICubeFilter securityAndFilters = allFilters.getSecurityAndFilter();
    // The analysis is redone with the security-and-filter cube filter. It must decide inner versus
    // left join the same way it did when the prefetches were built. Otherwise the existence result
    // may be absent, or go unused.
    final QueryBehavior behavior = this.analyze(prefetchLocation, securityAndFilters);
    // The inner-join path needs no existence result and no defaults. It only accepts the locations
    // allowed by the target scope and filters.
    if (behavior.isInnerJoin) {
      return new InnerJoinContext(
          targetScope,
          primitiveRetrievalScope,
          databaseResult,
          this.underlyingLevelCoordinates,
          this.fieldMappingIndexes,
          acceptAllLocations(targetScope, securityAndFilters));
    }

    // This result may be null when createExistenceQuery decided no existence request was needed.
    // LeftJoinContext treats null as skipping the existence check.
    final IDatabaseRetrievalResult existenceResult = databaseResults.get(EXISTENCE_REQUEST);
    return new LeftJoinContext(
        targetScope,
        primitiveRetrievalScope,
        databaseResult,
        existenceResult,
        this.underlyingLevelCoordinates,
        this.fieldMappingIndexes,
        this.defaultValueMapping);
  }

  @Override
  protected DatabasePrefetchRequest getDatabasePrefetch(
      final ILocation prefetchLocation,
      final ICubeFilter filter) {
    // Like the single-result createContext, this is never valid here. Prefetches are always
    // requested through getDatabasePrefetches.
    throw new IllegalStateException("This signature should not be called");
  }

  @Override
  public Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
      final ILocation prefetchLocation, final ICubeFilter filter) {
    // The existence request is added only for the left-join case. Its value may be null, and the
    // entry is still put under EXISTENCE_REQUEST.
    final QueryBehavior b = this.analyze(prefetchLocation, filter);
    final Map<String, DatabasePrefetchRequest> requests = new HashMap<>(2);
    requests.put("main", b.request);
    if (!b.isInnerJoin) {
      requests.put(EXISTENCE_REQUEST, b.existenceRequest);
    }
    return requests;
  }

  /**
   * Collect data about which query to generate for the given location and cube filter.
   * 
   * @param prefetchLocation The location to start from.
   * @param cubeFilter The cube filter to apply
   * @return details about the generated queries.
   */
  private QueryBehavior analyze(final ILocation prefetchLocation, final ICubeFilter cubeFilter) {
    // Query parts to analyze the Location
    final List<ICondition> conditions = new ArrayList<>();
    final List<ICondition> conditionsOnJoinKey = new ArrayList<>();
    final Set<FieldPath> fieldsToRequest = new HashSet<>();
    // With no join-key hierarchy, nothing can be missing on the target side, so the query starts
    // out as an inner join.
    final AtomicBoolean behaveLikeInnerJoin = new AtomicBoolean(this.keyJoinHierarchies.isEmpty());

    // Analyze prefetch location
    this.inspectLocation(prefetchLocation, conditions, conditionsOnJoinKey, fieldsToRequest,
        behaveLikeInnerJoin);

    // Impact of analysis filters on target table
    if (!behaveLikeInnerJoin.get()) {
      // Computed on members, not points
      behaveLikeInnerJoin
          .set(isFilterImplyingInnerJoin(this.getHandledHierarchies(), cubeFilter));
    }

    // Query conditions to use
    final AllFilters queryFilter = new AllFilters(cubeFilter, null);
    // A condition that is always true is dropped, so that an empty conditions list means the query
    // is unfiltered.
    final ICondition condition = this.targetFilterCompiler.apply(queryFilter);
    if (!BaseConditions.isTrueCondition(condition)) {
      conditions.add(condition);
    }
    final ICondition sourceCondition = this.sourceFilterCompiler.apply(queryFilter);
    if (!BaseConditions.isTrueCondition(sourceCondition)) {
      conditions.add(sourceCondition);
      // Source-filter conditions also go on the join-key list. The existence query must honour
      // them, while target-filter conditions stay off that list.
      conditionsOnJoinKey.add(sourceCondition);
    }

    // Partition the query on all the mapped levels
    final Consumer<Collection<ILevelInfo>> partitioner = levels -> levels
        .addAll(this.mapping.keySet());

    // Data provider query
    final DatabasePrefetchRequest dataRequest = new DatabasePrefetchRequest(this.store,
        fieldsToRequest, mergeConditions(conditions), partitioner, this.mapping);
    if (behaveLikeInnerJoin.get()) {
      return QueryBehavior.innerJoin(dataRequest);
    }
    // If not inner join, also fetch the table of join keys
    final DatabasePrefetchRequest existenceRequest =
        this.createExistenceQuery(dataRequest, conditions, conditionsOnJoinKey, partitioner);
    return QueryBehavior.outerJoin(dataRequest, existenceRequest);
  }

  /**
   * Inspect the {@link ILocation} to know:
   * <ul>
   * <li>the fields to request</li>
   * <li>a list of condition from the location depth</li>
   * <li>if the query is sufficient to do an inner join</li>
   * </ul>
   * 
   * @param prefetchLocation the location to inspect.
   * @param conditions the list of conditions to fill from the location.
   * @param conditionsOnJoinKey the list of conditions on TargetTable relating to join keys.
   * @param fieldsToRequest the fields to use in the query.
   * @param isInnerJoinResult whether the created join will behave as if a SQL inner join operation
   *        was used.
   */
  private void inspectLocation(
      final ILocation prefetchLocation,
      final List<ICondition> conditions,
      final List<ICondition> conditionsOnJoinKey,
      final Set<FieldPath> fieldsToRequest,
      final AtomicBoolean isInnerJoinResult) {
    // Each entry value is {hierarchyIndex, levelIndex}. A field is requested only when the
    // location is expressed deeper than its level. For example, depth 2 covers level indexes 0 and
    // 1.
    for (final Map.Entry<ILevelInfo, int[]> entry : this.mappingIndices.entrySet()) {
      for (final FieldPath field : this.mapping.get(entry.getKey())) {
        final int hierarchyIndex = entry.getValue()[0];
        final int levelIndex = entry.getValue()[1];
        if (prefetchLocation.getLevelDepth(hierarchyIndex) > levelIndex) { // level of this field is
                                                                           // known
          // Field to request
          fieldsToRequest.add(field);
          // Conditions of prefetchLocation
          final Object coordinate = prefetchLocation.getCoordinate(hierarchyIndex, levelIndex);
          final ICondition condition = this.getCoordinateCondition(coordinate, field);
          if (condition != null) {
            conditions.add(condition);
            // This is only called when a condition was produced, so a null coordinate never
            // reaches the inner-join check.
            this.updateInnerJoinBehavior(conditionsOnJoinKey, isInnerJoinResult, field,
                hierarchyIndex, condition, coordinate);
          }
        }
      }
    }
  }

  /**
   * Create a condition based on the location coordinate. Beware collection coordinates, they should
   * trigger an "in" condition and not an equality condition.
   *
   * @param coordinate a location coordinate
   * @param field a field in the source/left table
   * @return the corresponding condition or {@code null} if the coordinate cannot express a query
   *         condition.
   */
  @Nullable
  private ICondition getCoordinateCondition(final Object coordinate, final FieldPath field) {
    if (coordinate == null) {
      return null;
    } else if (coordinate instanceof Collection) {
      // This is an unchecked cast, and the collection elements are passed to the database as they
      // are.
      return BaseConditions.in(field, (Collection<? extends Object>) coordinate);
    } else {
      return BaseConditions.equal(field, coordinate);
    }
  }

  /**
   * Based on other criterion, check if the icondition implies an inner join or not. Only join keys
   * and target filter can imply an inner join to behave correctly.
   * 
   * @param conditionsOnJoinKey list of conditons from the Target table concerning join keys.
   * @param isInnerJoinResult indicate if an inner join should be used instead of a left join
   * @param field the field of fetched data
   * @param hierarchyIndex the index of the hierarchy corresponding to the field index
   * @param condition the condition concerning a field from the source table
   * @param coordinate the coordinate of the field in the location.
   */
  private void updateInnerJoinBehavior(
      final List<ICondition> conditionsOnJoinKey,
      final AtomicBoolean isInnerJoinResult,
      final FieldPath field,
      final int hierarchyIndex,
      final ICondition condition,
      final Object coordinate) {
    // Once set, the inner-join flag stays set. Later join-key conditions are then no longer
    // collected, since no existence query will be built.
    if (isInnerJoinResult.get()) {
      // we already know that it behaves like an inner join
      return;
    }
    // A coordinate on a join-key hierarchy restricts which target rows exist, so it goes to the
    // existence query. A coordinate elsewhere forces an inner join when it excludes the default
    // value.
    if (this.keyJoinHierarchies.containsKey(hierarchyIndex)) {
      conditionsOnJoinKey.add(condition);
    } else if (this.doesCoordinateImplyInnerJoin(coordinate, field)) {
      isInnerJoinResult.set(true);
    }
  }

  /**
   * Compare the given coordinate with the fallback value of the underlying field. The coordinate
   * should not contain "All" members.
   * 
   * @param coordinate a location coordinate
   * @param field a field in the source/left table
   * @return {@code true} if the field's default is not in the coordinate.
   */
  private boolean doesCoordinateImplyInnerJoin(final Object coordinate, final FieldPath field) {
    if (coordinate instanceof Collection<?>) {
      final Collection<?> value = (Collection<?>) coordinate;
      // A null default is looked up like any other value. With a null-hostile collection, contains
      // may throw.
      return !value.contains(this.defaultValueMapping.get(field));
    } else {
      return !coordinate.equals(this.defaultValueMapping.get(field));
    }
  }

  private static boolean isFilterImplyingInnerJoin(
      final Collection<? extends IHierarchy> hierarchies,
      final ICubeFilter filter) {
    for (final IHierarchy hierarchy : hierarchies) {
      // This builds the path made of each level's unknown member discriminator, which is where
      // unmatched rows land. If the filter retrieves nothing on that path, no unmatched row can
      // survive, so an inner join is equivalent.
      final Object[] construct =
          hierarchy.getLevels().stream().map(ILevelInfo::getUnknownMemberDiscriminator).toArray();
      final boolean isDefaultPathExcluded =
          filter.retrieveMembers((IAxisHierarchy) hierarchy, construct).isEmpty();
      if (isDefaultPathExcluded) {
        return true;
      }
    }
    return false;
  }

  /**
   * If not an inner join, generate a database query to determine matching lines, only if needed:
   * <ul>
   * <li>if there are some join keys filters</li>
   * <li>if there are some fields common to both query that could change the result of the query if
   * removed from the SQL select query.</li>
   * </ul>
   *
   * @param dataRequest the first query
   * @param conditions the conditions of the first query, join keys filters and target filter
   * @param conditionsOnJoinKey the join keys filters from the Target table
   * @param partitioner the partitioner to use
   * @return a database request to the existence or {@code null} if no request should be done.
   */
  @Nullable
  private DatabasePrefetchRequest createExistenceQuery(
      final DatabasePrefetchRequest dataRequest,
      final List<ICondition> conditions,
      final List<ICondition> conditionsOnJoinKey,
      final Consumer<Collection<ILevelInfo>> partitioner) {
    // Without conditions every key exists, so no existence query is needed.
    if (conditions.isEmpty()) {
      return null;
    } else if (conditions.size() == conditionsOnJoinKey.size()
        && this.mapping.values().stream().allMatch(dataRequest.fields::containsAll)) {
      // No need for a prefetch of the key as the fetched data should be the data returned by the
      // key data.
      // The consumers need to trigger a no match in this use case only.
      // The prefetched data does not have the keys, some more informations are needed for that.
      return null;
    }
    final Set<FieldPath> keyJoinFields = new HashSet<>();
    for (final Map.Entry<ILevelInfo, int[]> entry : this.mappingIndices.entrySet()) {
      for (final FieldPath field : this.mapping.get(entry.getKey())) {
        final int hierarchyIndex = entry.getValue()[0];
        // The existence request returns only join-key fields and filters only on join-key
        // conditions, so analysis filters on source hierarchies do not hide existing keys.
        if (this.keyJoinHierarchies.containsKey(hierarchyIndex)) {
          keyJoinFields.add(field);
        }
      }
    }
    return new DatabasePrefetchRequest(//
        this.store, // The table in which we fetch
        keyJoinFields, // The fields to return, only join keys in this case.
        mergeConditions(conditionsOnJoinKey), // The conditions
        partitioner, // a partitioner
        this.mapping);
  }

  /**
   * Object holding detailed information about the queries required to simulate the Left Join.
   * 
   * @see AJoinAnalysisAggregationProcedure#getDatabasePrefetches(ILocation, ICubeFilter)
   */
  protected static class QueryBehavior {

    /** {@code true} if the query will behave like an Inner Join query. */
    protected final boolean isInnerJoin;
    /** A query fetching all locations required to simulate a Left Join operation. */
    protected final DatabasePrefetchRequest request;

    /** A query fetching all locations to test for existence in the request's output. */
    protected final DatabasePrefetchRequest existenceRequest;

    protected QueryBehavior(
        final DatabasePrefetchRequest request,
        final boolean isInnerJoin,
        final DatabasePrefetchRequest existenceRequest) {
      this.request = request;
      this.existenceRequest = existenceRequest;
      this.isInnerJoin = isInnerJoin;
    }

    public static QueryBehavior outerJoin(
        final DatabasePrefetchRequest request,
        final DatabasePrefetchRequest existenceRequest) {
      return new QueryBehavior(request, false, existenceRequest);
    }

    public static QueryBehavior innerJoin(final DatabasePrefetchRequest request) {
      // The existence request is always null for an inner join.
      return new QueryBehavior(request, true, null);
    }

  }

  /**
   * Factory for {@link LeftJoinAnalysisAggregationProcedure}.
   * 
   */
  public static class Factory
      extends AnalysisAggregationProcedureFactory<IJoinContext> {
    /** Constructor. */
    public Factory() {
      super(PLUGIN_KEY, LeftJoinAnalysisAggregationProcedure::new);
    }

  }

}
