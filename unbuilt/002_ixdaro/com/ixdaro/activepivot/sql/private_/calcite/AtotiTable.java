package com.ixdaro.activepivot.sql.private_.calcite;

import static com.ixdaro.activepivot.sql.private_.calcite.AtotiSerializationUtil.deserialize;
import static com.ixdaro.tech.chunks.api.types.Types.getContentType;
import static com.ixdaro.tech.chunks.api.types.Types.getTypeClass;
import static com.ixdaro.tech.chunks.api.types.Types.isArray;
import static com.ixdaro.tech.chunks.api.types.Types.isNullable;

import com.ixdaro.activepivot.core.impl.api.experimental.context.filter.QueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.impl.api.query.IActivePivotQueryRunner;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.IQueryBasedCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.sql.internal.AtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.CancelledQueryException;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.core.internal.util.StringUtil;

import jakarta.annotation.Nullable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.calcite.adapter.java.AbstractQueryableTable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.linq4j.Queryable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.TranslatableTable;
import org.apache.calcite.schema.impl.AbstractTableQueryable;
import org.apache.calcite.sql.type.JavaToSqlTypeConversionRules;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * A Calcite {@link org.apache.calcite.schema.Table} representing an ActivePivot.
 *
 * <p>It's a <em>flat table</em> in which the levels and measures associated with an ActivePivot
 * match the table's columns.
 *
 * <p>An {@link AtotiTable} is created from an {@link IMultiVersionActivePivot}. Note that any
 * change in the pivot's state after the {@link AtotiTable} creation will not be reflected by this
 * class.
 *
 * <p>It contains the following body:
 *
 * <ul>
 *   <li>{@link #levels}, containing {@link ILevelInfo}
 *   <li>{@link #measures}, containing {@link IMeasureMember}
 *   <li>{@link #pivot}, a reference to the pivot. Used to execute queries at runtime.
 * </ul>
 */
@Getter
public class AtotiTable extends AbstractQueryableTable implements TranslatableTable {
  private static final Logger LOGGER = SqlBridgeLoggerConstants.SQL_SERVER_LOGGER;

  /** The cluster. */
  private RelOptCluster cluster;

  /** A special map related to types and their associated corresponding SqlTypeName. */
  private static final Map<Class<?>, SqlTypeName> javaTypeToSqlTypeHint =
      Map.of(
          LocalDate.class, SqlTypeName.DATE,
          LocalDateTime.class, SqlTypeName.TIMESTAMP,
          LocalTime.class, SqlTypeName.TIME,
          ZonedDateTime.class, SqlTypeName.TIMESTAMP_TZ);

  /**
   * The cube connected to this {@link AtotiTable}, on which the queries are executed.
   *
   * <p>The context values of a query are passed down to the query runner, see {@link
   * com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue}.
   */
  private final IMultiVersionActivePivot pivot;

  private final Map<String, ILevelInfo> levels;

  private final Map<String, IMeasureMember> measures;
  private final IAtotiSqlExecutor.LevelNameMode levelNameMode;

  /**
   * Creates an AtotiTable for this pivot.
   *
   * @param pivot The pivot to expose as a table.
   * @param levelNameMode Whether to use only short level name, or include hierarchy name.
   * @param fromSelectStarQuery we perform this table creation for a "SELECT * FROM" query
   */
  protected AtotiTable(
      IMultiVersionActivePivot pivot,
      IAtotiSqlExecutor.LevelNameMode levelNameMode,
      boolean fromSelectStarQuery) {
    super(Object[].class);
    this.pivot = pivot;
    this.levelNameMode = levelNameMode;
    this.measures = createExposedMeasures(pivot);
    // Levels are built after measures so their names can be checked against measure names. A
    // "SELECT *" query gets only the shortest name per level, so each level is one column; any
    // other query also accepts the longer aliases.
    this.levels = getLevelInfos(pivot, levelNameMode, measures.keySet(), !fromSelectStarQuery);
  }

  @Override
  public <T> Queryable<T> asQueryable(
      QueryProvider queryProvider, SchemaPlus schema, String tableName) {
    return (Queryable<T>) new AtotiQueryable<>(queryProvider, schema, this, tableName);
  }

  @Override
  public RelNode toRel(RelOptTable.ToRelContext context, RelOptTable relOptTable) {
    // The cluster is kept because it is used during query execution.
    this.cluster = context.getCluster();
    return new AtotiTableScan(
        this.cluster, this.cluster.traitSet().replace(AtotiRel.CONVENTION), relOptTable);
  }

  @Nullable
  ILevelInfo retrieveLevelInfo(final String levelName) {
    return this.levels.get(levelName);
  }

  /**
   * Returns a map of level names (shortest or complete depending on the mode) mapped to levels.
   * Sorts the mapping by the level name.
   *
   * @param pivot the pivot whose levels are retrieved
   * @param levelNameMode how the level names are built
   * @param measureNames The (shortest) names of the measures, to avoid collisions
   */
  public static Map<String, ILevelInfo> getLevelInfos(
      final IMultiVersionActivePivot pivot,
      IAtotiSqlExecutor.LevelNameMode levelNameMode,
      Collection<String> measureNames) {
    return getLevelInfos(pivot, levelNameMode, measureNames, false);
  }

  private static Map<String, ILevelInfo> getLevelInfos(
      final IMultiVersionActivePivot pivot,
      IAtotiSqlExecutor.LevelNameMode levelNameMode,
      Collection<String> measureNames,
      boolean allValidNames) {
    // Collects the levels mapped to their column alias in order to respect SQL standard (case
    // insensitive column aliases must be unique).
    final Stream<ILevelInfo> levelStream =
        PivotUtils.getVisibleHierarchiesAsStream(pivot)
            .flatMap(hierarchy -> hierarchy.getLevels().stream())
            .filter(
                level ->
                    level.getClassificationType() != ILevelInfo.ClassificationType.ALL
                        // skip levels whose data class is the generic Object class
                        && !level.getDataType().getDataClass().equals(Object.class));

    Map<String, ILevelInfo> levels =
        switch (levelNameMode) {
          case COMPLETE -> AtotiTable.getLevelInfosWithCompleteNames(levelStream);
          case SHORTEST -> AtotiTable.getLevelInfosWithShortNames(
              levelStream, measureNames, allValidNames);
        };

    // The short-name builders only avoid clashes the names let them avoid; a level whose fully
    // qualified description equals a measure name still collides, and this check fails fast on it.
    if (levels.keySet().stream().anyMatch(measureNames::contains)) {
      throw new IllegalStateException(
          "Measure names must not conflict with level names: "
              + levels.keySet().stream()
                  .filter(measureNames::contains)
                  .collect(Collectors.joining(", ")));
    }

    return levels;
  }

  private static Map<String, ILevelInfo> getLevelInfosWithCompleteNames(
      Stream<ILevelInfo> levelStream) {
    // Complete mode keys every level by its full description, so a clash here can only come from
    // two levels sharing one description, which the collector rejects.
    return levelStream.collect(AtotiTable.levelInfoCollector(l -> l.getIdentifier().toDescription()));
  }

  private static Map<String, ILevelInfo> getLevelInfosWithShortNames(
      Stream<ILevelInfo> levelStream, Collection<String> measureNames, boolean allValidNames) {
    // The stream is collected into a list because it is read three times, and a stream can be
    // consumed only once.
    List<ILevelInfo> levels = levelStream.toList();
    // Measure names join the level names here, so a level named like a measure is treated as a
    // duplicate and falls back to a longer alias.
    Set<String> duplicateLevelNames =
        CollectionUtil.findDuplicates(
            Stream.concat(levels.stream().map(IOlapElement::getName), measureNames.stream())
                .toList());
    Set<String> duplicateLevelWithHierarchyNames =
        CollectionUtil.findDuplicates(
            Stream.concat(
                    levels.stream().map(AtotiTable::getLevelWithHierarchyName),
                    measureNames.stream())
                .toList());
    // Both branches use the same duplicate sets, so they agree on which short names are ambiguous.
    if (allValidNames) {
      // includes all valid names (level, level with hierarchy and fully qualified)
      return AtotiTable.getLevelInfosWithAllValidNames(
          levels, duplicateLevelNames, duplicateLevelWithHierarchyNames);
    } else {
      // includes only the shortest valid name for each level.
      return AtotiTable.getLevelInfosWithShortestValidName(
          levels, duplicateLevelNames, duplicateLevelWithHierarchyNames);
    }
  }

  private static Map<String, ILevelInfo> getLevelInfosWithAllValidNames(
      List<ILevelInfo> levels,
      Set<String> duplicateLevelNames,
      Set<String> duplicateLevelWithHierarchyNames) {
    final Map<String, ILevelInfo> allAliasesMap = new HashMap<>();
    levels.forEach(
        level -> {
          final String levelName = level.getName();
          final String levelWithHierarchyName = getLevelWithHierarchyName(level);
          // An ambiguous name is left out of the map instead of being bound to one level, so a
          // query using it finds no level and cannot silently pick the wrong one.
          if (!duplicateLevelNames.contains(levelName)) {
            allAliasesMap.put(levelName, level);
          }
          if (!duplicateLevelWithHierarchyNames.contains(levelWithHierarchyName)) {
            allAliasesMap.put(levelWithHierarchyName, level);
          }
          // The full description is always added, so every level stays reachable even when both
          // shorter names are ambiguous.
          allAliasesMap.put(level.getIdentifier().toDescription(), level);
        });
    // The result is an unmodifiable copy of the aliases; unlike the other builders it is not a
    // case-insensitive TreeMap, so lookups here are case sensitive.
    return Map.copyOf(allAliasesMap);
  }

  private static Map<String, ILevelInfo> getLevelInfosWithShortestValidName(
      List<ILevelInfo> levels,
      Set<String> duplicateLevelNames,
      Set<String> duplicateLevelWithHierarchyNames) {
    return levels.stream()
        .collect(
            AtotiTable.levelInfoCollector(
                l -> {
                  final String levelName = l.getName();
                  // A level falls back to its level-with-hierarchy name only when the plain name
                  // collides, and to the full description only when that collides too.
                  if (duplicateLevelNames.contains(levelName)) {
                    final String levelWithHierarchyName = getLevelWithHierarchyName(l);
                    return duplicateLevelWithHierarchyNames.contains(levelWithHierarchyName)
                        ? l.getIdentifier().toDescription()
                        : levelWithHierarchyName;
                  }
                  return levelName;
                }));
  }

  private static String getLevelWithHierarchyName(ILevelInfo level) {
    // The level and hierarchy names are joined with '@', with '/' used as the escape character, so
    // a level "City" in hierarchy "Geo" becomes "City@Geo".
    return StringUtil.joinAndEscape(
        '@', '/', level.getName(), level.getIdentifier().getHierarchy().getHierarchyName());
  }

  private static Collector<ILevelInfo, ?, Map<String, ILevelInfo>> levelInfoCollector(
      Function<ILevelInfo, String> nameExtractor) {
    return Collectors.toMap(
        nameExtractor,
        Function.identity(),
        (existing, replacement) -> {
          // A merge function that throws makes a name clash fail loudly instead of letting one
          // level overwrite another.
          throw new IllegalStateException(
              "Levels with identical names found: " + existing + " and " + replacement);
        },
        () -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
  }

  /**
   * Return a map of 'short' measure names mapped to the IMeasureMember.
   *
   * <p>The same names can be found in the schema, see {@link AtotiTable#getRowType}.
   *
   * @param pivot the pivot whose measures are exposed
   * @return the exposed measures mapped by name
   */
  public static Map<String, IMeasureMember> createExposedMeasures(
      final IMultiVersionActivePivot pivot) {
    final Map<String, IMeasureMember> measures = PivotUtils.createMappingOfVisibleMeasures(pivot);
    // Filter out measures whose type class is the generic Object class.
    measures.entrySet().removeIf(entry -> getTypeClass(entry.getValue().getDataType()).equals(Object.class));
    return measures;
  }

  @Override
  public RelDataType getRowType(final RelDataTypeFactory typeFactory) {
    final RelDataTypeFactory.Builder builder = typeFactory.builder();

    // Levels come before measures in the row type, and each map's iteration order fixes the column
    // order within its group.
    levels.forEach((levelName, level) -> addLevelTypeToBuilder(levelName, level, builder, typeFactory));
    measures.values().forEach(measure -> addMeasureTypeToBuilder(measure, builder, typeFactory));
    return builder.build();
  }

  private void addLevelTypeToBuilder(
      String levelName, ILevelInfo level, RelDataTypeFactory.Builder builder, RelDataTypeFactory typeFactory) {
    final Class<?> levelDataClass = level.getDataType().getDataClass();
    // The date and time hint map is checked first; any other class goes through Calcite's default
    // Java-to-SQL type rules.
    final SqlTypeName levelSqlType =
        javaTypeToSqlTypeHint.getOrDefault(
            levelDataClass, JavaToSqlTypeConversionRules.instance().lookup(levelDataClass));
    // Character levels get a precision of 1, so each is a single-character SQL column.
    if (levelDataClass == Character.class) {
      builder.add(levelName, typeFactory.createSqlType(levelSqlType, 1));
    } else {
      builder.add(levelName, typeFactory.createSqlType(levelSqlType));
    }
  }

  private void addMeasureTypeToBuilder(IMeasureMember measure, RelDataTypeFactory.Builder builder, RelDataTypeFactory typeFactory) {
    final String measureName = measure.getName();
    final int measureDataType = measure.getDataType();
    if (isArray(measureDataType)) {
      RelDataType innerDataType =
          typeFactory.createJavaType(getTypeClass(getContentType(measureDataType)));
      builder.add(
          measureName,
          typeFactory.createArrayType(innerDataType, -1));
    } else {
      RelDataType javaType = typeFactory.createJavaType(getTypeClass(measureDataType));
      // Only scalar measures carry the declared nullability; array columns keep the factory's
      // default.
      builder.add(measureName, typeFactory.createTypeWithNullability(javaType, isNullable(measureDataType)));
    }
  }

  /**
   * Executes a query on this pivot.
   *
   * @param queryParameters the query parameters
   *
   * @return A CellSet for a global query or a {@link DrillthroughResultUtil.DrillthroughResult} for
   *     a drillthrough query.
   */
  private Object runQuery(final AtotiQueryParameters queryParameters) {
    // Populate the ActivePivotQueryRunner with the Sql query's arguments.
    ActivePivotQueryRunner runner = configureQueryRunner(queryParameters);

    // The combined filter is written into the shared pivot context, so it must be restored even
    // when the query fails.
    final IQueryBasedCubeRestriction previousFilter = applyCubeFilter(queryParameters);

    try {
      // A non-zero limit selects a drillthrough; a limit of zero means an aggregate query run
      // asynchronously.
      return queryParameters.getLimit() != 0
          ? executeDrillthroughQuery(runner, queryParameters)
          : executeAsyncGaq(runner, queryParameters);
    } finally {
      // Re-insert previous filter into the pivot's context
      this.pivot.getContext().set(IQueryBasedCubeRestriction.class, previousFilter);
    }
  }

  private ActivePivotQueryRunner configureQueryRunner(final AtotiQueryParameters queryParameters) {
    ActivePivotQueryRunner runner = (ActivePivotQueryRunner) IActivePivotQueryRunner.create();

    final List<String> queryLevels = queryParameters.getQueryLevels();
    final List<String> queryMeasures = queryParameters.getQueryMeasures();

    if (!queryLevels.isEmpty()) {
      // A level name that no table alias maps to gives null here, which fails when getIdentifier
      // is called on it.
      queryLevels.forEach(name -> runner.withWildcardCoordinate(this.retrieveLevelInfo(name).getIdentifier()));
    }

    if (!queryMeasures.isEmpty()) {
      runner.forMeasures(queryMeasures.toArray(String[]::new));
    }

    // Populate query runner with the context values of the query
    runner.withContextValues(getContextValues(queryParameters));
    return runner;
  }

  private IQueryBasedCubeRestriction applyCubeFilter(AtotiQueryParameters queryParameters) {
    // Build the cube filter to be applied during query execution
    IQueryBasedCubeRestriction cubeFilter = buildQueryFilter(queryParameters);

    // Retrieve existing cube filter
    IQueryBasedCubeRestriction previousFilter =
        this.pivot.getContext().get(IQueryBasedCubeRestriction.class);

    // Add an AND operator between the two filters if the cube context value exists
    IQueryBasedCubeRestriction.setInContext(
        this.pivot.getContext(),
        previousFilter != null ? previousFilter.intersect(cubeFilter) : cubeFilter);
    return previousFilter;
  }

  private DrillthroughResultUtil.DrillthroughResult executeDrillthroughQuery(
      ActivePivotQueryRunner runner, AtotiQueryParameters queryParameters) {
    try {
      return new DrillthroughResultUtil.DrillthroughResult(
          runner.runDrillthroughHeader(pivot.getHead()),
          runner.runDrillthrough(
              pivot.getHead(), queryParameters.getOffset(), queryParameters.getLimit(), false));
    } catch (final QueryException e) {
      throw new UnsupportedSqlQueryException(
          queryParameters.getSqlQuery(),
          ErrorCode.EXTERNAL_ERROR,
          "Failed to execute SQL query on pivot " + pivot.getId(),
          e);
    }
  }

  private Object executeAsyncGaq(ActivePivotQueryRunner runner, AtotiQueryParameters queryParameters) {
    try {
      final QueryInterrupter interrupter = queryParameters.getInterrupter();
      // The interrupter passed here is the one this same method's catch block checks later to tell
      // a cancellation from a failure.
      return runner.runAsync((IInternalActivePivotVersion) pivot.getHead(), interrupter).get();
    } catch (final QueryException e) {
      // Case 1: query has been interrupted
      if (queryParameters.getInterrupter().isInterrupted()) {
        throw new CancelledQueryException();
      } else {
        // Case 2: another exception occurred
        throw new UnsupportedSqlQueryException(
            queryParameters.getSqlQuery(),
            ErrorCode.EXTERNAL_ERROR,
            "Failed to execute SQL query on pivot " + pivot.getId(),
            e);
      }
    } catch (ExecutionException e) {
      throw new IxdaRoRuntimeException(e);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so callers further up still see that the thread was
      // interrupted.
      Thread.currentThread().interrupt();
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * Converts the serialized and encoded cube filter embedded in the SQL query arguments and returns
   * an {@link QueryBasedCubeRestriction}.
   *
   * <p>If the serialized query filter is null, an empty restriction ({@link
   * ICubeRestriction#trueRestriction()}) is created
   *
   * @param queryParameters the query parameters
   * @return a {@link QueryBasedCubeRestriction}
   */
  private IQueryBasedCubeRestriction buildQueryFilter(
      final AtotiQueryParameters queryParameters) {
    final IQueryBasedCubeRestriction queryFilter =
        deserialize(
            queryParameters.getSerializedQueryFilter(), IQueryBasedCubeRestriction.class);

    // Returns an empty restriction if the cube filter is null
    return queryFilter == null
        ? QueryBasedCubeRestriction.create(ICubeRestriction.trueRestriction())
        : queryFilter;
  }

  /**
   * Deserializes the encoded, serialized parameter context snapshot, then retrieves and transforms
   * its {@link com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue IContextValues}
   * into an array. The ActivePivotQueryRunner requires this argument to be executed.
   *
   * @param queryParameters the query parameters
   * @return the context values contained in the context snapshot, or an empty array if absent
   */
  private IContextValue[] getContextValues(final AtotiQueryParameters queryParameters) {
    // Retrieve the pivot's context values
    final IContextSnapshot contextSnapshot =
        deserialize(
            queryParameters.getSerializedContextSnapshot(), IContextSnapshot.class);
    if (contextSnapshot == null) {
      return new IContextValue[0];
    }
    return contextSnapshot.getContextValues().values().toArray(IContextValue[]::new);
  }

  /**
   * Executes the query and maps the retrieved results to an {@link Enumerable}.
   *
   * @param queryParameters the query parameters
   * @return the query execution results mapped to an Enumerable, containing rows represented as
   *     Java arrays (array of Object cells)
   */
  public Enumerable<Object[]> query(final AtotiQueryParameters queryParameters) {
    logQuery(queryParameters);
    final Object result = runQuery(queryParameters);
    return convertResultToEnumerable(result, queryParameters);
  }

  /**
   * Logs query information.
   *
   * @param queryParameters the query parameters
   */
  private void logQuery(AtotiQueryParameters queryParameters) {
    final List<String> queryLevels = queryParameters.getQueryLevels();
    final List<String> queryMeasures = queryParameters.getQueryMeasures();
    LOGGER.info(
        () ->
            "Query for " + pivot.getId() + ", levels=" + queryLevels + ", measures=" + queryMeasures);
  }

  /**
   * Converts the cellset or drillthroughResult to an Enumerable
   * @param rawResult - Query result, either a cellset or a drillthrough result
   * @param queryParameters - AtotiQueryParameters
   * @return the query execution results mapped to an Enumerable, containing rows represented as
   *     Java arrays (array of Object cells)
   */
  private Enumerable<Object[]> convertResultToEnumerable(Object rawResult, AtotiQueryParameters queryParameters) {
    if (rawResult instanceof ICellSet cellSet) {
      return this.convertCellSetToEnumerable(cellSet, queryParameters);
    } else {
      return this.convertDrillthroughToEnumerable(
          (DrillthroughResultUtil.DrillthroughResult) rawResult, queryParameters);
    }
  }

  private Enumerable<Object[]> convertCellSetToEnumerable(ICellSet cellSet, AtotiQueryParameters queryParameters){
    if (queryParameters.isCountDistinct()) {
      return GaqResultUtil.generateCountDistinctResultFromGaq(cellSet);
    } else {
      // this cast is safe because there is no other implementation known.
      // It is useful to avoid adding conditionals that depend on the flavor of calcite relExpr
      final AtotiSqlExecutor.AtotiMetadataProvider metadataProvider =
          (AtotiSqlExecutor.AtotiMetadataProvider) this.cluster.getMetadataProvider();
      return GaqResultUtil.generateCalciteResultFromGaq(
          cellSet,
          queryParameters,
          this::retrieveLevelInfo,
          metadataProvider.isPhysicalPlanWithEnumerableNodes());
    }
  }

  private Enumerable<Object[]> convertDrillthroughToEnumerable(DrillthroughResultUtil.DrillthroughResult rawResult, AtotiQueryParameters queryParameters){
    return DrillthroughResultUtil.generateCalciteResultFromDrillthrough(
        rawResult, queryParameters, measures);
  }

  /**
   * Implementation of {@link org.apache.calcite.schema.impl.AbstractTableQueryable} for
   * IxdaRo tables.
   *
   * @param <T> Element type
   */
  public static class AtotiQueryable<T> extends AbstractTableQueryable<T> {

    public AtotiQueryable(
        final QueryProvider queryProvider,
        final SchemaPlus schema,
        final AtotiTable table,
        final String tableName) {
      super(queryProvider, schema, table, tableName);
    }

    @Override
    public Enumerator<T> enumerator() {
      // Rows are produced only through query(...), which the generated code calls; plain
      // enumeration is not supported.
      throw new UnsupportedOperationException("enumerator");
    }

    private AtotiTable getTable() {
      return (AtotiTable) this.table;
    }

    /**
     * Executes a ActivePivot SQL query. Called via code generated by {@link
     * AtotiToEnumerableConverter#implement implement}.
     *
     * @param queryParameters the query parameters
     * @return result of the query, mapped in an Enumerable
     */
    @SuppressWarnings("unused")
    public Enumerable<Object[]> query(final AtotiQueryParameters queryParameters) {
      return getTable().query(queryParameters);
    }
  }
}
