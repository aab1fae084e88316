package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchema;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiPlanRewriter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiRel;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiSchema;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiToEnumerableConverter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiToEnumerableConverterRule;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;
import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;
import com.ixdaro.activepivot.sql.private_.calcite.rules.AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.AtotiRules;
import com.ixdaro.activepivot.sql.private_.calcite.rules.HandleMultipleAggregateCallsOnSameFieldRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.HavingEnumerableCalcRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.SplitProjectEnumerableCalcRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.SplitProjectRule;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.adapter.enumerable.EnumerableInterpretable;
import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.adapter.enumerable.EnumerableRules;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.hint.HintPredicates;
import org.apache.calcite.rel.hint.HintStrategy;
import org.apache.calcite.rel.hint.HintStrategyTable;
import org.apache.calcite.rel.metadata.Metadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.UnboundMetadata;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlExplainFormat;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOperatorTable;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql.validate.SqlNameMatchers;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.sql2rel.StandardConvertletTable;

/**
 * Implementation of {@link IAtotiSqlExecutor} which leverages Calcite to parse SQL, generate a
 * query tree and optimize it to run it on with ActivePivot in an embedded Calcite environment.
 */
public final class AtotiSqlExecutor implements IAtotiSqlExecutor {

  /** Table schema used to store system tables. */
  public static final String SYSTEM_SCHEMA = "SYSTEM_SCHEMA";

  /** Multi-version ActivePivot manager exposed through SQL. */
  private final IActivePivotManager activePivotManager;

  /** Defines which SQL dialect will be used to parse inputs. */
  private final ISqlEngine sqlEngine;

  /** Additional data to be exposed through dedicated schemas. */
  private final List<AdditionalSchema> additionalSchemas;

  /**
   * How should the executor generate column names in query results.
   *
   * <p>Defaults to {@link LevelNameMode#SHORTEST}.
   */
  private final LevelNameMode levelNameMode;

  /** Utility class to extract the field column number from it origin */
  private final FieldIndexTracker fieldIndexTracker;

  public static final String SEARCH_PATH_PARAMETER = "search_path";
  private static final List<String> DEFAULT_SEARCH_PATH = List.of("atoti");

  private static final Set<RelRule<?>> USED_CALCITE_CORE_RULES =
      Set.of(
          CoreRules.PROJECT_TO_CALC,
          CoreRules.FILTER_TO_CALC,
          CoreRules.PROJECT_TO_LOGICAL_PROJECT_AND_WINDOW);

  @Builder
  private AtotiSqlExecutor(
      final IActivePivotManager manager,
      final ISqlEngine sqlEngine,
      final List<AdditionalSchema> additionalSchemas,
      final LevelNameMode levelNameMode) {
    // Building an executor fails unless the SQL server feature flag is enabled.
    FeatureFlagUtils.ensureFeatureEnabled(FeatureFlagUtils.Features.ATOTI_SQL_SERVER);
    this.activePivotManager = manager;
    // A null engine, schema list or naming mode falls back to its default. The manager has no
    // fallback.
    this.sqlEngine = Objects.requireNonNullElse(sqlEngine, new DefaultSqlEngine());
    this.additionalSchemas = Objects.requireNonNullElse(additionalSchemas, List.of());
    this.levelNameMode = Objects.requireNonNullElse(levelNameMode, LevelNameMode.SHORTEST);
    this.fieldIndexTracker =
        new FieldIndexTracker(
            activePivotManager, this.levelNameMode, this.additionalSchemas);
  }

  /**
   * Executes the SQL query with the provided context and parameters and returns the result.
   *
   * <p>It executes the full Calcite flow depicted below:
   *
   * <ol>
   *   <li>Parse query
   *   <li>Validate query
   *   <li>Convert query to logical plan
   *   <li>Extend context variables with query parameters
   *   <li>Convert logical to physical plan
   *   <li>Merge the Atoti nodes to send the maximum of the query to ActivePivot
   *   <li>Execution
   * </ol>
   *
   * @param sqlQuery the SQL query to be execute
   * @param contextSnapshots for each pivot id, the map containing all the version snapshots
   * @param queryParameters the parameters of the query
   * @param contextVariables the variable context of the query
   * @param interrupter an interrupter used to stop query computation
   * @return the result of the query
   */
  @Override
  public QueryResultWithPlans execSql(
      String sqlQuery,
      Map<String, IContextSnapshot> contextSnapshots,
      List<Object> queryParameters,
      Map<String, Object> contextVariables,
      QueryInterrupter interrupter) {

    SqlNode sqlNode = parseQuery(sqlQuery);

    // SET statements change options rather than data, so they are answered at once with an empty
    // result and no planning.
    if (sqlNode.getKind() == SqlKind.SET_OPTION) {
      return QueryResultWithPlans.empty(sqlNode);
    }

    boolean isSelectStarQuery = detectSelectStar(sqlNode);
      // The schema is rebuilt for every query because its shape depends on whether the SELECT uses
      // a star. Additional in-memory schemas are also fed again each time.
      CalciteSchema schema = createSchema(isSelectStarQuery);

    // The search path may come from a SET-style context variable. It must be a List<String>; the
    // unchecked cast fails later, on first element use, if another type was stored.
    List<String> searchPath =
        (List<String>) contextVariables.getOrDefault(SEARCH_PATH_PARAMETER, DEFAULT_SEARCH_PATH);

    var logicalPlanWithFieldOrigins =
        buildLogicalPlan(schema, sqlNode, searchPath, sqlQuery);

    SqlBridgeLoggerConstants.SQL_SERVER_LOGGER.info(
        () -> printPlan("Logical plan", logicalPlanWithFieldOrigins.logicalPlan()));

    // This must run before execLogicalPlan, because that method casts the cluster's metadata
    // provider to AtotiMetadataProvider. Without it the cast fails.
    setMetadataProvider(
        logicalPlanWithFieldOrigins, schema, sqlQuery, contextSnapshots, queryParameters, contextVariables, interrupter);
    var physicalPlanWithResult =
        execLogicalPlan(
            sqlQuery, logicalPlanWithFieldOrigins, schema, queryParameters, contextVariables, interrupter);

    // Calcite plans provides the field description in a simple text format
    // We need to do some intermediate steps in order to give the full field description
    List<FieldDescription> fieldDescriptions = generateFieldDescriptions(logicalPlanWithFieldOrigins);

    return new QueryResultWithPlans(
        sqlNode, convertToQueryResult(fieldDescriptions, physicalPlanWithResult.result()), logicalPlanWithFieldOrigins.logicalPlan(), physicalPlanWithResult.physicalPlan());
  }

  private PhysicalPlanWithResult execLogicalPlan(
      final String sqlQuery,
      final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
      final CalciteSchema schema,
      final List<Object> queryParameters,
      final Map<String, Object> contextVariables,
      final QueryInterrupter interrupter) {
    String querySchema;
    try {
      querySchema = getQuerySchema(logicalPlanWithFieldOrigins.logicalPlan());
    } catch (UnsupportedSqlPartException e) {
      throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
    }
    Map<String, Object> extendedContextVariables;
    try {
      extendedContextVariables = extendContextVariables(contextVariables, queryParameters);
    } catch (UnsupportedSqlPartException e) {
      throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
    }

    EnumerableRel physicalPlan;
    try {
      physicalPlan = computePhysicalPlan(logicalPlanWithFieldOrigins, querySchema);
    } catch (UnsupportedSqlPartException e) {
      throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
    }
    // Only Atoti-schema plans are rewritten to merge Atoti nodes. In-memory and system schemas
    // keep the plan the planner produced.
    EnumerableRel physicalPlanWithGaqNode =
        isAtotiSchema(querySchema) ? AtotiPlanRewriter.mergeAtotiNodes(physicalPlan) : physicalPlan;
    SqlBridgeLoggerConstants.SQL_SERVER_LOGGER.info(() -> printPlan("Physical plan", physicalPlanWithGaqNode));
    // The cast only holds if setMetadataProvider ran first on this cluster.
    AtotiMetadataProvider metadataProvider =
        (AtotiMetadataProvider) physicalPlanWithGaqNode.getCluster().getMetadataProvider();
    setPhysicalPlanAnalysisMetadata(physicalPlanWithGaqNode, metadataProvider);
    // This is the last cancellation check before binding, so a query interrupted during planning
    // does not start executing.
    interrupter.checkInterruption();
    return new PhysicalPlanWithResult(
        physicalPlanWithGaqNode,
        executePhysicalPlan(
            schema,
            physicalPlanWithGaqNode,
            extendedContextVariables));
  }

  /** Post-processes the enumerable and wraps the result rows in an array if necessary. */
  private static Enumerable<Object[]> postProcessEnumerable(
      final Enumerable<Object> calciteResult, final int fieldCount) {
    // A single-column plan yields bare values rather than arrays. Each row is wrapped lazily, so
    // the enumerable is not materialised.
    if (fieldCount == 1) {
      // Optimisation: if the result uses a single column, there is only a cast to do that shall not
      // unroll the whole enumerable.
      return calciteResult.select(AtotiSqlExecutor::castSingleColumnRows);
    }

    // With several columns the rows are already arrays: the unchecked cast only changes the
    // static type of the enumerable, which is invariant in its element type.
    @SuppressWarnings({"unchecked", "RedundantCast"})
    final Enumerable<Object[]> untypedResult =
        (Enumerable<Object[]>) (Enumerable<?>) calciteResult;
    return untypedResult;
  }

  /** Cast a single column row to a properly-typed casted array. */
  public static Object[] castSingleColumnRows(final Object row) {
    // Rows that are already arrays are returned unchanged, so mixed shapes are tolerated.
    return row instanceof Object[] multipleColumnsRow ? multipleColumnsRow : new Object[] {row};
  }

  @Override
  public List<FieldDescription> resultDescription(String sqlQuery, List<String> searchPath) {
    if (sqlQuery.isBlank()) {
      return List.of();
    }
    SqlNode sqlNode = parseQuery(sqlQuery);

    if (sqlNode.getKind() == SqlKind.SET_OPTION) {
      return List.of();
    }

    boolean isSelectStarQuery = detectSelectStar(sqlNode);
    CalciteSchema schema = createSchema(isSelectStarQuery);
    var logicalPlanWithFieldOrigins =
        buildLogicalPlan(schema, sqlNode, searchPath , sqlQuery);
    return generateFieldDescriptions(logicalPlanWithFieldOrigins);
  }

  private LogicalPlanWithFieldOrigins buildLogicalPlan(
      CalciteSchema schema, SqlNode sqlNode, List<String> searchPath, String sqlQuery) {
    RelDataTypeFactory typeFactory = new JavaTypeFactoryImpl();
    // Trying to run a query of type UPDATE/DELETE... returns an error. Since validating these
    // queries throws bizarre errors, we prefer raising an explicit explanation.
    if (sqlNode.getKind().belongsTo(SqlKind.DML) || sqlNode.getKind().belongsTo(SqlKind.DDL)) {
      // DML and DDL are rejected before validation. The message states which of the two kinds was
      // sent.
      throw new UnsupportedSqlQueryException(sqlQuery, ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED, "DML and DDL queries are not supported. This is a " + (sqlNode.getKind().belongsTo(SqlKind.DML) ? "DML query." : "DDL query."));
    }

    CalciteCatalogReader catalogReader = buildCatalogReader(schema, searchPath, typeFactory);
    SqlValidator validator =
        buildSqlValidator(sqlEngine.getOperatorTable(), catalogReader, typeFactory);
    SqlNode validNode = validator.validate(sqlNode);
    RelOptCluster cluster = newCluster(validator.getTypeFactory());
    // Field origins come from the validated node and follow the output column order, which
    // generateFieldDescriptions relies on.
    return new LogicalPlanWithFieldOrigins(computeLogicalPlan(validNode, cluster, validator, catalogReader), validator.getFieldOrigins(validNode));
  }

  private void setMetadataProvider(
      LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
      CalciteSchema schema,
      String sqlQuery,
      Map<String, IContextSnapshot> contextSnapshots,
      List<Object> parameters,
      Map<String, Object> contextVariables,
      QueryInterrupter interrupter) {
    // The Atoti provider wraps the cluster's current provider and passes every metadata lookup to
    // it. It also carries the snapshots, parameters and a callback that re-runs execLogicalPlan on
    // a sub-plan, so rules can execute nested queries with the same schema and context.
    logicalPlanWithFieldOrigins.logicalPlan().getCluster().setMetadataProvider(
        new AtotiMetadataProvider(
            sqlQuery,
            contextSnapshots,
            parameters,
            interrupter,
            relNodeWithFieldOrigins ->
                execLogicalPlan(
                    sqlQuery,
                    relNodeWithFieldOrigins,
                    schema,
                    parameters,
                    contextVariables,
                    interrupter),
            logicalPlanWithFieldOrigins.logicalPlan().getCluster().getMetadataProvider()));
  }

  private CalciteSchema createSchema(final boolean isSelectStar) {
    CalciteSchema schema = CalciteSchema.createRootSchema(true);
    AtotiSchema.addAtotiSchema(schema, activePivotManager, levelNameMode, isSelectStar);
    for (AdditionalSchema additionalSchema : additionalSchemas) {
      CalciteSchema inMemorySchema =
          InMemorySchema.addInMemorySchema(schema, additionalSchema.schemaDescription());
      additionalSchema.dataFeeder().feed(inMemorySchema, activePivotManager);
    }
    return schema;
  }

  private static RelOptCluster newCluster(RelDataTypeFactory factory) {
    RelOptPlanner planner = new VolcanoPlanner();
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    return RelOptCluster.create(planner, new RexBuilder(factory));
  }

  /**
   * No views are expected, so view expansion always yields null.
   */
  private static final RelOptTable.ViewExpander NOOP_EXPANDER = (type, query, schema, path) -> null;

  private static String printPlan(String title, RelNode plan) {
    return RelOptUtil.dumpPlan(
        title, plan, SqlExplainFormat.TEXT, SqlExplainLevel.NON_COST_ATTRIBUTES);
  }

  private static RelNode computeLogicalPlan(
      final SqlNode validSqlNode,
      final RelOptCluster cluster,
      final SqlValidator validator,
      final CalciteCatalogReader catalogReader) {
    @SuppressWarnings("deprecation")
    SqlToRelConverter relConverter =
        new SqlToRelConverter(
            NOOP_EXPANDER,
            validator,
            catalogReader,
            cluster,
            StandardConvertletTable.INSTANCE,
            SqlToRelConverter.config());
    // last parameter "top" is set to true. It removes unused columns so we don't
    // query more columns than needed based on the selection.
    // However, that implies to manually call the Project when converting the query.
    return relConverter.convertQuery(validSqlNode, false, true).project();
  }

  /**
   * @throws UnsupportedSqlPartException if part of the query is rejected while the planner
   *     computes the best plan
   */
  private EnumerableRel computePhysicalPlan(
      final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins, final String querySchema)
      throws UnsupportedSqlPartException {
    final HintStrategyTable hintStrategyTable =
        HintStrategyTable.builder()
            .hintStrategy(
                "project_already_split", HintStrategy.builder(HintPredicates.PROJECT).build())
            .build();

    RelOptCluster cluster = logicalPlanWithFieldOrigins.logicalPlan().getCluster();
    cluster.setHintStrategies(hintStrategyTable);
    RelOptPlanner planner = cluster.getPlanner();
    addCalciteRules(planner);
    if (isAtotiSchema(querySchema)) {
      addAtotiRules(planner);
      // A preview query is a LIMIT without GROUP BY that requests every visible field of the cube.
      // For it, every default enumerable rule and every core rule is removed, so the Atoti limit
      // rule is the only route offered to the planner.
      if(isPreviewQuery(logicalPlanWithFieldOrigins)) {
        // We get rid of the rules used by the default planner in order to only keep the AtotiLimitRule
        EnumerableRules.rules().forEach(planner::removeRule);
        USED_CALCITE_CORE_RULES.forEach(planner::removeRule);

        // This rule is added after the removals above, so it survives them even if the same rule
        // object were part of the removed sets.
        planner.addRule(AtotiRules.AtotiLimitRule.DEFAULT.toRule());
      }
    }

    // The root is asked to reach the enumerable convention because that is the only convention the
    // bindable execution below can run.
    RelNode logicalPlanWithOutputConvention =
        planner.changeTraits(
            logicalPlanWithFieldOrigins.logicalPlan(),
            cluster.traitSet().replace(EnumerableConvention.INSTANCE));
    planner.setRoot(logicalPlanWithOutputConvention);

    try {
      // Planner errors arrive wrapped in a RuntimeException. A wrapped UnsupportedSqlPartException
      // is rethrown on its own, so the caller can still map it to a query error with its code and
      // description.
      return (EnumerableRel) planner.findBestExp();
    } catch (RuntimeException e) {
      // unwrap an UnsupportedSqlPartException thrown during planning, if any
      if(e.getCause() instanceof UnsupportedSqlPartException uspe) {
        throw uspe;
      }
      throw e;
    }
  }

  private static void addAtotiRules(final RelOptPlanner planner) {
    AtotiRules.RULES.forEach(planner::addRule);
    planner.addRule(SplitProjectRule.DEFAULT.toRule());
    planner.addRule(AtotiToEnumerableConverterRule.DEFAULT.toRule());
    // The plain enumerable calc rule is swapped for the split-project and having variants. Keeping
    // both would let the planner choose the plain calc and bypass the Atoti-specific handling.
    planner.removeRule(EnumerableRules.ENUMERABLE_CALC_RULE);
    planner.addRule(SplitProjectEnumerableCalcRule.DEFAULT.toRule());
    planner.addRule(HavingEnumerableCalcRule.DEFAULT.toRule());
    planner.addRule(
        AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule.DEFAULT.toRule());
    planner.addRule(HandleMultipleAggregateCallsOnSameFieldRule.DEFAULT.toRule());
  }

  private static void addCalciteRules(final RelOptPlanner planner) {
    EnumerableRules.rules().forEach(planner::addRule);
    // Project and filter are not given their own enumerable rules. The core rules below turn them
    // into Calc nodes, which the enumerable calc rule then implements, or the split variants do
    // for Atoti schemas.
    planner.removeRule(EnumerableRules.ENUMERABLE_PROJECT_RULE);
    planner.removeRule(EnumerableRules.ENUMERABLE_FILTER_RULE);
    planner.removeRule(EnumerableRules.ENUMERABLE_MERGE_JOIN_RULE);
    USED_CALCITE_CORE_RULES.forEach(planner::addRule);
  }


  /**
   * Executes the given {@code physicalPlan} on the given {@code schema} with the given
   * {@code contextVariables}.
   *
   * <p>To do so, it first turns the plan into a bindable implementation producing array rows, and
   * then binds it to a query context to execute it.
   *
   * @param schema The schema to be used for the query
   * @param physicalPlan The hierarchy of physical {@link org.apache.calcite.rel.RelNode nodes} to
   *     be executed
   * @param contextVariables The map of dynamic variables used in the query
   * @return The executed plan's result
   */
  private static Enumerable<Object[]> executePhysicalPlan(
      final CalciteSchema schema,
      final EnumerableRel physicalPlan,
      final Map<String, Object> contextVariables) {
    final var executablePlan =
        EnumerableInterpretable.toBindable(Map.of(), null, physicalPlan, EnumerableRel.Prefer.ARRAY);

    final var calciteResult = executablePlan.bind(new QueryContext(schema, contextVariables));

    return postProcessEnumerable(calciteResult, physicalPlan.getRowType().getFieldCount());
  }

  private SqlNode parseQuery(final String sqlQuery) {
    final ASqlParser parser = sqlEngine.getParser();

    try {
      final SqlNode sqlNode = parser.parseSql(sqlQuery);
      return sqlNode;
    } catch (SqlParseException e) {
      throw new UnsupportedSqlQueryException(
          sqlQuery, ErrorCode.SYNTAX_ERROR, "Could not parse the given query", e);
    } catch(UnsupportedSqlPartException e) {
      throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
    }
  }

  private CalciteCatalogReader buildCatalogReader(
      final CalciteSchema schema,
      final List<String> searchPath,
      final RelDataTypeFactory typeFactory) {
    final Properties props = new Properties();
    // Name matching is case-sensitive, so an identifier must match a table or column name exactly
    // in case.
    props.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(), "true");
    final CalciteConnectionConfig config = new CalciteConnectionConfigImpl(props);

    // Each search-path entry becomes a one-level schema path, e.g. ["atoti"] gives [["atoti"],
    // []]. The empty path is appended last, so fully qualified names resolve from the root after
    // the search path has been tried.
    final var schemaPaths =
        searchPath.stream().map(List::of).collect(Collectors.toCollection(ArrayList::new));
    // The empty root path is always tried last.
    schemaPaths.add(List.of());

    return new CatalogReader(schema, schemaPaths, typeFactory, config);
  }

  private static SqlValidator buildSqlValidator(
      final SqlOperatorTable operatorTable,
      final CalciteCatalogReader catalogReader,
      final RelDataTypeFactory typeFactory) {
    return SqlValidatorUtil.newValidator(
        operatorTable,
        catalogReader,
        typeFactory,
        SqlValidator.Config.DEFAULT.withConformance(SqlConformanceEnum.LENIENT));
  }

  private List<FieldDescription> generateFieldDescriptions(LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins) {
    final List<List<String>> fieldOrigins = logicalPlanWithFieldOrigins.fieldOrigins();
    final List<RelDataTypeField> logicalPlanFields =
        logicalPlanWithFieldOrigins.logicalPlan().getRowType().getFieldList();
    List<FieldDescription> result = new ArrayList<>();
    // This loops over the origins and indexes into the row-type fields, assuming both lists have
    // the same length and order. An origin entry may be null for a computed column.
    for (int i = 0; i < fieldOrigins.size(); i++) {
      final RelDataTypeField field = logicalPlanFields.get(i);
      final List<String> fieldOrigin = fieldOrigins.get(i);
      final Optional<Short> fieldNumber = fieldIndexTracker.extractFieldColumnNumber(fieldOrigin);
      result.add(new FieldDescription(field.getName(), field.getType(), fieldOrigin, fieldNumber));
    }
    return result;
  }

  private static QueryResult convertToQueryResult(
      final List<FieldDescription> fieldDescriptions,
      final Enumerable<Object[]> result) {
    return new QueryResult(fieldDescriptions, result);
  }

  private static String getQuerySchema(final RelNode rootRel) throws UnsupportedSqlPartException {
    final List<String> schemas =
        RelOptUtil.findAllTables(rootRel).stream()
            .map(AtotiSqlExecutor::extractSchemaFromTable)
            .distinct()
            .toList();
    // Mixing tables from two schemas is refused because the planner rule set is chosen for exactly
    // one schema. A plan with no table at all, such as a constant-only SELECT, is treated as a
    // system-schema query.
    if (schemas.size() > 1) {
      throw new UnsupportedSqlPartException(
          ErrorCode.SYNTAX_ERROR,
          "Only queries on a single schema are allowed. The queries schemas are: "
              + schemas
              + ". ");
    } else if (schemas.isEmpty()) {
      return SYSTEM_SCHEMA;
    } else {
      return schemas.get(0);
    }
  }

  private static String extractSchemaFromTable(RelOptTable tableIdentifier) {
    final List<String> path = tableIdentifier.getQualifiedName();
    // A qualified table name ends with the schema and then the table, so the second-to-last
    // element is taken as the schema, e.g. ["atoti", "Cube"] gives "atoti". A path with fewer than
    // two elements would fail here with an index error.
    return path.get(path.size() - 2);
  }

  private static Map<String, Object> extendContextVariables(
      final Map<String, Object> contextVariables, final List<Object> parameters)
      throws UnsupportedSqlPartException {
    final Map<String, Object> extendedContextVariables = new HashMap<>(contextVariables);
    for (int i = 0; i < parameters.size(); i++) {
      // Each parameter is exposed to generated code under the key "?" followed by its zero-based
      // position, e.g. the third parameter becomes "?2". An existing context variable with that
      // key is never overwritten: the whole query is rejected instead, so a caller cannot silently
      // shadow a parameter.
      if (extendedContextVariables.putIfAbsent("?" + i, parameters.get(i)) != null) {
        throw new UnsupportedSqlPartException(
            ErrorCode.SYNTAX_ERROR,
            "The dynamic parameter placeholder already exists in the query context variables.");
      }
    }
    return extendedContextVariables;
  }

  /**
   * Recursively traverses the physical plan and retrieves the necessary metadata in order to
   * correctly verify the SQL query to be run.
   *
   * @param physicalPlan the optimized physical plan
   * @param metadataProvider to store the metadata about the physical plan
   */
  public static void setPhysicalPlanAnalysisMetadata(
          final RelNode physicalPlan, final AtotiMetadataProvider metadataProvider) {
    boolean hasEnumerableNodes = containsNonAtotiNode(physicalPlan);
    metadataProvider.setPhysicalPlanWithEnumerableNodes(hasEnumerableNodes);
  }

  /**
   * Traverses the plan with a depth first traversal searching a node which is not an {@link
   * com.ixdaro.activepivot.sql.private_.calcite.AtotiRel} and is not an {@link AtotiToEnumerableConverter}.
   *
   * @param node the plan to be traversed
   */
  private static boolean containsNonAtotiNode(final RelNode node) {
    // The traversal stops descending at Atoti nodes and converters only when the check fails. Any
    // node in another convention, such as enumerable, makes the whole plan count as containing
    // enumerable nodes.
    if (node.getConvention() != AtotiRel.CONVENTION
        && !(node instanceof AtotiToEnumerableConverter)) {
      // This is an enumerable node!
      return true;
    } else {
      return node.getInputs().stream().anyMatch(AtotiSqlExecutor::containsNonAtotiNode);
    }
  }

  private static boolean detectSelectStar(final SqlNode sqlNode) {
    if (sqlNode instanceof SqlSelect select) {
      // Only top-level SELECT statements are inspected. A star inside a subquery or a set
      // operation leaves this false.
      return select.getSelectList().stream()
          .filter(SqlIdentifier.class::isInstance)
          .map(SqlIdentifier.class::cast)
          .anyMatch(SqlIdentifier::isStar);
    }
    return false;
  }

  /** Context of a query execution. */
  private static final class QueryContext implements DataContext {

    /** The schema the query gets executed on. */
    private final SchemaPlus schema;

    /** The dynamic variables in the query. */
    private final Map<String, Object> contextVariables;

    /**
     * Creates a new query context with the given schema and the given context variables.
     *
     * @param calciteSchema Schema to query the cube on.
     * @param contextVariables Dynamic variables to be used in the query.
     */
    QueryContext(
        final CalciteSchema calciteSchema, final Map<String, Object> contextVariables) {
      this.schema = calciteSchema.plus();
      this.contextVariables = contextVariables;
    }

    @Override
    public SchemaPlus getRootSchema() {
      return schema;
    }

    @Override
    public JavaTypeFactory getTypeFactory() {
      // Generated code that asks for the type factory fails here.
      throw new UnsupportedOperationException();
    }

    @Override
    public QueryProvider getQueryProvider() {
      return null;
    }

    @Override
    public Object get(final String name) {
      return contextVariables.get(name);
    }
  }

  private boolean isAtotiSchema(String querySchema) {
    // A schema is Atoti when it is neither the system schema nor the name of any additional
    // in-memory schema.
    return (additionalSchemas.stream()
            .noneMatch(schema -> schema.schemaDescription().schemaName().equals(querySchema))
        && !querySchema.equals(SYSTEM_SCHEMA)); // not an In-Memory additional schema
  }

  private boolean isPreviewQuery(
      final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins) {
    if (!hasLimit(logicalPlanWithFieldOrigins.logicalPlan())) {
      return false;
    }

    if (hasGroupBy(logicalPlanWithFieldOrigins.logicalPlan())) {
      return false;
    }

    return areAllVisibleFieldsRequested(logicalPlanWithFieldOrigins);
  }

  private boolean hasLimit(final RelNode node) {
    if (node instanceof Sort sort) {
      // A Sort without a fetch, i.e. ORDER BY alone, is not a limit. The search does not look
      // below the first Sort it meets.
      return sort.fetch != null;
    }

    return node.getInputs().stream().anyMatch(this::hasLimit);
  }

  private boolean hasGroupBy(final RelNode node) {
    if (node instanceof Aggregate aggregate) {
      // An aggregate with an empty group set, such as a global COUNT(*), does not count as a GROUP
      // BY.
      return !aggregate.getGroupSet().isEmpty();
    }

    return node.getInputs().stream().anyMatch(this::hasGroupBy);
  }

  private boolean areAllVisibleFieldsRequested(
      LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins) {
    String pivotId = logicalPlanWithFieldOrigins.getFirstTableName();
    // A plan with no table cannot be a preview of a cube.
    if (pivotId == null) {
      return false;
    }
    IMultiVersionActivePivot pivot = activePivotManager.getActivePivot(pivotId);
    final Map<String, IMeasureMember> visibleMeasures =
        AtotiTable.createExposedMeasures(pivot);
    final List<ILevelInfo> visibleLevels = PivotUtils.getVisibleLevelsExceptAllMember(pivot);
    // Visible fields are the exposed measures plus the visible levels, not counting the All
    // member. The query must request exactly that many non-null field origins, e.g. 3 measures and
    // 4 levels require 7 cube columns.
    final int totalVisibleFields = visibleMeasures.size() + visibleLevels.size();
    final int requestedAtotiFields =
        Math.toIntExact(
            logicalPlanWithFieldOrigins.fieldOrigins().stream().filter(Objects::nonNull).count());
    return requestedAtotiFields == totalVisibleFields;
  }

  /** Metadata to be set and used throughout the request execution. */
  @Getter
  @RequiredArgsConstructor
  @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
  public static class AtotiMetadataProvider implements RelMetadataProvider {
    /** whether the physical plan contains non Atoti Nodes (contains at least one enumerable node). */
    @NonFinal @Setter boolean isPhysicalPlanWithEnumerableNodes = false;
    /** Original SQL query. */
    String originalSql;

    /** Context snapshots, per pivot id. */
    Map<String, IContextSnapshot> contextSnapshots;

    List<Object> dynamicParameters;
    QueryInterrupter interrupter;
    Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor;
    @Getter(AccessLevel.NONE) RelMetadataProvider defaultProvider;

    @Deprecated
    @Override
    public <M extends Metadata> UnboundMetadata<M> apply(
        Class<? extends RelNode> relNodeClass, Class<? extends M> metadataClass) {
      return defaultProvider.apply(relNodeClass, metadataClass);
    }

    @Deprecated
    @Override
    public <M extends Metadata> Multimap<Method, MetadataHandler<M>> handlers(
        MetadataDef<M> def) {
      return defaultProvider.handlers(def);
    }

    @Override
    public List<MetadataHandler<?>> handlers(Class<? extends MetadataHandler<?>> aClass) {
      return defaultProvider.handlers(aClass);
    }
  }

  /**
   * A catalog reader is used for resolving table or function names during the SQL parse phase. It
   * can for example determine the type and the origin of a metric from it identification.
   */
  public static class CatalogReader extends CalciteCatalogReader {
    /** The provided config's case-sensitiveness value is used. */
    public CatalogReader(
        final CalciteSchema rootSchema,
        final List<List<String>> schemaPaths,
        final RelDataTypeFactory typeFactory,
        final CalciteConnectionConfig config) {
      super(
          rootSchema,
          SqlNameMatchers.withCaseSensitive(config != null && config.caseSensitive()),
          schemaPaths,
          typeFactory,
          config);
    }
  }
}
