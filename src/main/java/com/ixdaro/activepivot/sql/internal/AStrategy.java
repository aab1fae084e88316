package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiPlanRewriter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParametersRegistry;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiRel;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiTable;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiToEnumerableConverter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiToEnumerableConverterRule;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.private_.calcite.rules.AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.AtotiNullabilitySimplificationRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.AtotiRules;
import com.ixdaro.activepivot.sql.private_.calcite.rules.CustomComparatorSortRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.HandleMultipleAggregateCallsOnSameFieldRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.HavingEnumerableCalcRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.LiftGroupKeyCastAboveAggregateRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.LiftMeasureFilterAboveAggregateRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.SplitProjectEnumerableCalcRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.SplitProjectRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.TransferAtotiMeasuresFromGroupByToAggregateCallRule;
import com.ixdaro.activepivot.sql.private_.calcite.rules.TranslateCountAllToContributorsCountRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.enumerable.EnumerableConvention;
import org.apache.calcite.adapter.enumerable.EnumerableInterpretable;
import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.adapter.enumerable.EnumerableRules;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.QueryProvider;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.hint.HintPredicates;
import org.apache.calcite.rel.hint.HintStrategy;
import org.apache.calcite.rel.hint.HintStrategyTable;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.rules.FilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.runtime.Bindable;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.sql.SqlExplainFormat;
import org.apache.calcite.sql.SqlExplainLevel;
import org.apache.calcite.sql.SqlNode;
import org.jspecify.annotations.Nullable;

/**
 * Common implementations for strategies that use Calcite features.
 */
public abstract class AStrategy {

	/**
	 * Implementations supply execLogicalPlan; the shared planning and execution steps live here.
	 */
	protected AStrategy() {}
	
	/**
	 * See {@link CoreRules} to get an exhaustive list of the core rules available in Calcite.
	 */
	private static final Set<RelRule<?>> USED_CALCITE_CORE_RULES = Set.of(
			CoreRules.PROJECT_TO_CALC,
			CoreRules.FILTER_TO_CALC,
			CoreRules.PROJECT_TO_LOGICAL_PROJECT_AND_WINDOW,
			FilterProjectTransposeRule.Config.DEFAULT
				.withOperandFor(LogicalFilter.class,
					f -> !RexUtil.containsCorrelation(f.getCondition()),
					LogicalProject.class,
					project -> true)
				.toRule(),
			FilterMergeRule.Config.DEFAULT
				.withOperandFor(LogicalFilter.class)
				.toRule(),
			FilterAggregateTransposeRule.Config.DEFAULT
				.withOperandFor(LogicalFilter.class, LogicalAggregate.class)
				.toRule()
	);

	public abstract QueryResultWithPlans execLogicalPlan(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			SqlNode parsedQuery,
			StrategyContext context);

	/**
	 * Generates the {@link FieldDescription Fields descriptions} matching the output columns of the {@link SqlNode SqlNode} associated with the given
	 * {@link LogicalPlanWithFieldOrigins logical plan}, without executing this logical plan.
	 *
	 * @param logicalPlanWithFieldOrigins The {@link LogicalPlanWithFieldOrigins logical plan} wrapper from which the
	 *                                    {@link FieldDescription Fields descriptions} shall be generated.
	 * @param schema                      the schema of the database
	 * @return a list of the {@link FieldDescription Fields descriptions} matching the output columns of the {@link SqlNode SqlNode}
	 * related to the provided {@link LogicalPlanWithFieldOrigins Logical Plan}.
	 */
	public List<FieldDescription> generateFieldDescriptionsWithoutExecutingLogicalPlan(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			SqlBridgeSchema schema) {
		return generateFieldDescriptions(logicalPlanWithFieldOrigins, schema);
	}

	protected PhysicalPlanWithResult execLogicalPlanByCalcite(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			StrategyContext context) {
		final AtotiTable atotiTable;
		try {
			atotiTable = extractAtotiTable(logicalPlanWithFieldOrigins.logicalPlan(), context.schema());
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(context.sqlQuery(), e.getErrorCode(), e.getDescription());
		}
		final Map<String, Object> extendedContextVariables;
		try {
			extendedContextVariables = extendContextVariables(context.contextVariables(), context.queryParameters());
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(context.sqlQuery(), e.getErrorCode(), e.getDescription());
		}
		final EnumerableRel physicalPlanWithGaqNode = buildPhysicalPlanNode(context.sqlQuery(), logicalPlanWithFieldOrigins, atotiTable);
		// The cast relies on setMetadataProvider or execPreparedSql having installed an
		// AtotiMetadataProvider on this cluster beforehand; any other provider makes it fail with
		// ClassCastException.
		final AtotiSqlExecutor.AtotiMetadataProvider metadataProvider = (AtotiSqlExecutor.AtotiMetadataProvider) physicalPlanWithGaqNode.getCluster().getMetadataProvider();
		setPhysicalPlanAnalysisMetadata(physicalPlanWithGaqNode, metadataProvider);
		final String parentQueryId = metadataProvider.getQueryId();
		try {
			// Check for interruption to avoid executing the physical plan in vain
			assert context.interrupter() != null;
			context.interrupter().checkInterruption();
			// A fresh query id is generated when an Atoti table is involved or when a parent id is
			// current, so executePhysicalPlan never unregisters the parent's id.
			if (atotiTable != null || parentQueryId != null) {
				metadataProvider.setQueryId(AtotiQueryParametersRegistry.generateQueryId());
			}
			return new PhysicalPlanWithResult(physicalPlanWithGaqNode,
					executePhysicalPlan(context.schema().underlying(), physicalPlanWithGaqNode, extendedContextVariables));
		} finally {
			// The query id is restored in a finally block so that nested executions triggered
			// through the metadata provider do not leave the parent execution pointing at a
			// child's id, even when execution throws.
			metadataProvider.setQueryId(parentQueryId);
		}
	}

	/**
	 * Prepares a physical plan from a logical plan, without executing it.
	 *
	 * <p>The physical plan nodes may contain Atoti-specific nodes.
	 * These nodes will have to be translated into executable iterations when the physical plan is executed.
	 *
	 * @param logicalPlanWithFieldOrigins The logical plan to convert to a physical plan.
	 * @param parsedQuery                 The parsed SQL query.
	 * @param contextSnapshots            The snapshots of context used for this query.
	 * @param schema                      The schema to be used to prepare this SQL.
	 * @param sqlQuery                    The original SQL query, used for metadata and error messages.
	 * @param contextVariables             Context variables.
	 * @return A {@link IPreparedSql} that can be executed on demand.
	 */
	public IPreparedSql buildPreparedSql(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			SqlNode parsedQuery,
			Map<String, IContextSnapshot> contextSnapshots,
			SqlBridgeSchema schema,
			String sqlQuery,
			Map<String, Object> contextVariables) {
		SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER.atInfo().log(() -> printPlan("Logical plan", logicalPlanWithFieldOrigins.logicalPlan()));
		final List<FieldDescription> fieldDescriptions = generateFieldDescriptions(logicalPlanWithFieldOrigins, schema);
		return doBuildPreparedSql(logicalPlanWithFieldOrigins,
				parsedQuery,
				contextSnapshots,
				schema,
				sqlQuery,
				contextVariables,
				fieldDescriptions);
	}

	/**
	 * Builds the concrete {@link BasicPreparedSql} instance. This is used by subclasses that need to override
	 * {@link #buildPreparedSql} so that the field descriptions have been precomputed.
	 *
	 * @param logicalPlanWithFieldOrigins The logical plan to convert to a physical plan.
	 * @param parsedQuery                 The parsed SQL query.
	 * @param contextSnapshots            The snapshots of context used for this query.
	 * @param schema                      The schema to be used to prepare this SQL.
	 * @param sqlQuery                    The original SQL query, used for metadata and error messages.
	 * @param contextVariables             Context variables.
	 * @param fieldDescriptions           The descriptions of the columns of the query.
	 * @return a {@link IPreparedSql} that can be executed on demand
	 */
	protected final BasicPreparedSql doBuildPreparedSql(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			SqlNode parsedQuery,
			Map<String, IContextSnapshot> contextSnapshots,
			SqlBridgeSchema schema,
			String sqlQuery,
			Map<String, Object> contextVariables,
			List<FieldDescription> fieldDescriptions) {
		// The provider in place before the Atoti provider is installed is captured and stored in
		// the prepared SQL, so each execution can chain to it instead of to a provider from an
		// earlier execution.
		final RelMetadataProvider metadataProviderSnapshot = logicalPlanWithFieldOrigins.logicalPlan().getCluster()
				.getMetadataProvider();

		setMetadataProvider(logicalPlanWithFieldOrigins,
				new StrategyContext(sqlQuery,
					contextSnapshots,
					List.of(),
					contextVariables,
					// an empty interrupter as we do not have any query to run here
					new QueryInterrupter(),
					schema));

		final AtotiTable atotiTable;
		try {
			atotiTable = extractAtotiTable(logicalPlanWithFieldOrigins.logicalPlan(), schema);
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
		}
		final EnumerableRel physicalPlan = buildPhysicalPlanNode(sqlQuery, logicalPlanWithFieldOrigins, atotiTable);
		// The current pivot version is pinned at prepare time, so later executions are tied to the
		// version seen when the query was prepared.
		IActivePivotVersion pinnedPivotVersion = (atotiTable != null) ? atotiTable.currentVersion() : null;
		return new BasicPreparedSql(
				physicalPlan,
				schema,
				parsedQuery,
				contextSnapshots,
				fieldDescriptions,
				metadataProviderSnapshot,
				pinnedPivotVersion);
	}

	/**
	 * Post-processes the result of an enumeration. By default, the raw result is returned unchanged.
	 *
	 * @param preparedSql The prepared SQL for which the result is executed.
	 * @param rawResult   The initial result, before any post-processing.
	 * @return The post-processed result, or the raw result itself.
	 */
	protected Enumerable<Object[]> postProcessResult(BasicPreparedSql preparedSql, Enumerable<Object[]> rawResult) {
		return rawResult;
	}

	/**
	 * Executes an already instantiated prepared SQLs in a specific {@link StrategyContext}.
	 *
	 * @param preparedSql     The prepared SQLs to be executed.
	 * @param queryParameters The list of SQL query parameters (&quot;dynamic parameters&quot; in Jdbc
	 *                        terminology) to use when executing the SQL operation. This list contains a list of
	 *                        typed {@link Object Objects} in the order defined by the query operation.
	 * @param contextVariables Context variables.
	 * @param interrupter     Interrupter.
	 * @return The {@link QueryResult} of the execution of the provided prepared SQL.
	 */
	public QueryResultWithPlans execPreparedSql(
			BasicPreparedSql preparedSql,
			List<Object> queryParameters,
			Map<String, Object> contextVariables,
			QueryInterrupter interrupter) {
		// Replaces the metadata provider captured at prepare time with one bound to this execution.
		final EnumerableRel physicalPlan = preparedSql.physicalPlan();
		// The original SQL is read from the provider installed at prepare time, before that
		// provider is replaced below.
		String sqlQuery = ((AtotiSqlExecutor.AtotiMetadataProvider) physicalPlan.getCluster().getMetadataProvider()).getOriginalSql();
		physicalPlan.getCluster().setMetadataProvider(new AtotiSqlExecutor.AtotiMetadataProvider(
						sqlQuery,
						preparedSql.contextSnapshots(),
						queryParameters,
						interrupter,
						relNodeWithFieldOrigins -> execLogicalPlanByCalcite(
								relNodeWithFieldOrigins,
								new StrategyContext(sqlQuery,
									preparedSql.contextSnapshots(),
									queryParameters,
									contextVariables,
									interrupter,
									preparedSql.schema())),
						preparedSql.metadataProviderSnapshot()));
		// The provider is read back from the cluster instead of reusing the constructor result, so
		// the code below uses the instance actually installed on the cluster.
		final AtotiSqlExecutor.AtotiMetadataProvider metadataProvider = (AtotiSqlExecutor.AtotiMetadataProvider) physicalPlan.getCluster().getMetadataProvider();
		setPhysicalPlanAnalysisMetadata(physicalPlan, metadataProvider);
		final String parentQueryId = metadataProvider.getQueryId();

		final Map<String, Object> extendedContextVariables;
		try {
			extendedContextVariables = extendContextVariables(contextVariables, queryParameters);
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
		}

		try {
			interrupter.checkInterruption();
			// Each execution of a plan containing Atoti nodes gets a fresh query id
			if (containsAtotiConverterNode(physicalPlan)) {
				metadataProvider.setQueryId(AtotiQueryParametersRegistry.generateQueryId());
			}
			final Enumerable<Object[]> rawResult = executePhysicalPlan(preparedSql.schema().underlying(), physicalPlan, extendedContextVariables);
			final Enumerable<Object[]> result = postProcessResult(preparedSql, rawResult);
			return new QueryResultWithPlans(preparedSql.parsedQuery(),
				convertToQueryResult(preparedSql.fieldDescriptions(), result),
				null,
				physicalPlan);
		} finally {
			// The parent query id is restored even on failure, because executePhysicalPlan
			// unregisters whatever id is current and a nested call must not leave the outer plan
			// with a stale id.
			metadataProvider.setQueryId(parentQueryId);
		}
	}

	/**
	 * Builds the physical plan node for the query, then merges the Atoti nodes when an Atoti table is queried.
	 */
	private EnumerableRel buildPhysicalPlanNode(
			String sqlQuery,
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			@Nullable AtotiTable atotiTable) {
		final EnumerableRel physicalPlan;
		try {
			physicalPlan = computePhysicalPlan(logicalPlanWithFieldOrigins, atotiTable);
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
		}
		final EnumerableRel physicalPlanWithGaqNode = (atotiTable != null) ?
				AtotiPlanRewriter.mergeAtotiNodes(physicalPlan) :
				physicalPlan;
		SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER.atInfo().log(() -> printPlan("Physical plan", physicalPlanWithGaqNode));
		return physicalPlanWithGaqNode;
	}

	/**
	 * Verifies whether a physical plan contains at least one {@link AtotiToEnumerableConverter}.
	 */
	private static boolean containsAtotiConverterNode(RelNode node) {
		if (node instanceof AtotiToEnumerableConverter) {
			return true;
		}
		return node.getInputs().stream().anyMatch(AStrategy::containsAtotiConverterNode);
	}

	/**
	 * Extracts the AtotiTable corresponding to the logical plan from the schema.
	 *
	 * <p>Only queries on a single schema are accepted.
	 *
	 * @param logicalPlan A logical plan.
	 * @return the {@link AtotiTable} corresponding to the logical plan, or null if there is none.
	 * @throws UnsupportedSqlPartException if tables from different schemas are involved in the query.
	 */
	private static @Nullable AtotiTable extractAtotiTable(RelNode logicalPlan, SqlBridgeSchema schema)
			throws UnsupportedSqlPartException {
		final List<RelOptTable> allTables = RelOptUtil.findAllTables(logicalPlan);
		// Duplicates are removed, so a self-join on one schema still counts as a single schema.
		final List<String> schemas = allTables.stream().map(AStrategy::extractSchemaFromTable).distinct().toList();
		if (schemas.size() > 1) {
			throw new UnsupportedSqlPartException(ErrorCode.SYNTAX_ERROR,
					"Only queries on a single schema are allowed. The queries schemas are: " + schemas + ". ");
		}
		// When several tables are queried, the first one that the schema resolves to an Atoti
		// table is used, and null is returned if none resolves.
		return allTables.stream()
				.map(table -> table.getQualifiedName().getLast())
				.map(schema::getAtotiTable)
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}
	
	/**
	 * Extracts the name of the schema through which the query is executed from a table's full qualified name.
	 * <p>
	 * The schema name is the second to last element of the table's fully qualified name.
	 */
	private static String extractSchemaFromTable(RelOptTable tableIdentifier) {
		final List<String> path = tableIdentifier.getQualifiedName();
		// The schema is the second-to-last element of the qualified name, so every table path must
		// have at least two elements; a one-element path throws IndexOutOfBoundsException here.
		return path.get(path.size() - 2);
	}
	
	/**
	 * Extend context variables with query parameters.
	 * <p>A parameter is stored under the name "?" followed by its index.
	 * @param contextVariables context variables
	 * @param parameters list of input parameter
	 * @return a modifiable copy of context variables completed with parameters value at specific indexes
	 * @throws UnsupportedSqlPartException if a parameter name is already used by a context variable
	 */
	private static Map<String, Object> extendContextVariables(final Map<String, Object> contextVariables,
															  final List<Object> parameters) throws UnsupportedSqlPartException {
		// The copy leaves the caller's map untouched; the parameters are added only to this
		// per-execution map.
		final Map<String, Object> extendedContextVariables = new HashMap<>(contextVariables);
		for (int i = 0; i < parameters.size(); i++) {
			// Parameters are stored as "?0", "?1" and so on. With two parameters and a context
			// variable already named "?1", putIfAbsent returns the existing value and the whole
			// query is rejected instead of silently shadowing the variable.
			if (extendedContextVariables.putIfAbsent("?" + i, parameters.get(i)) != null) {
				throw new UnsupportedSqlPartException(
						ErrorCode.SYNTAX_ERROR, "The dynamic parameter placeholder already exists in the query context variables.");
			}
		}
		return extendedContextVariables;
	}

	/**
	 * Computes the Enumerable Physical Plan matching a given Logical Plan.
	 *
	 * @param logicalPlanWithFieldOrigins The Logical Plan for which the Physical Plan needs to be retrieved.
	 * @param atotiTable                  the Atoti table corresponding to the logical plan.
	 * @return the Enumerable Physical Plan matching the given Logical Plan.
	 */
	private EnumerableRel computePhysicalPlan(LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			AtotiTable atotiTable) throws UnsupportedSqlPartException {
		final HintStrategyTable hintStrategyTable = HintStrategyTable.builder()
				.hintStrategy("project_already_split", HintStrategy.builder(HintPredicates.PROJECT).build())
				.build();

		// Initialize planner
		final RelOptCluster cluster = logicalPlanWithFieldOrigins.logicalPlan().getCluster();
		// The "project_already_split" hint applies only to Project nodes. The hint strategies are
		// set on the cluster before any rule runs so that the split rules can attach the hint and
		// read it back.
		cluster.setHintStrategies(hintStrategyTable);
		final RelOptPlanner planner = cluster.getPlanner();
		addCalciteRules(planner);
		RelNode effectivePlan = logicalPlanWithFieldOrigins.logicalPlan();
		if (atotiTable != null) {
			final Set<String> queriedMeasures = extractQueriedMeasures(logicalPlanWithFieldOrigins, atotiTable);
			addAtotiRules(planner, atotiTable, queriedMeasures);
			if (isPreviewQuery(logicalPlanWithFieldOrigins)) {
				// A preview query (a literal LIMIT and no GROUP BY) is planned with only the Atoti
				// rules plus the limit rule. The enumerable and core rules added earlier are
				// removed, so nothing in the plan is turned into Calcite enumerable operators
				// except through the Atoti converter.
				EnumerableRules.rules().forEach(planner::removeRule);
				USED_CALCITE_CORE_RULES.forEach(planner::removeRule);
				planner.addRule(AtotiRules.AtotiLimitRule.DEFAULT.toRule());
			} else {
				// Ordering is added only for non-preview queries. A preview keeps whatever rows
				// the limit returns, in no guaranteed order.
				effectivePlan = AtotiPlanRewriter.addAtotiOrdering(effectivePlan, atotiTable);
			}
		}

		// Change traits to reach enumerable convention
		final RelNode logicalPlanWithOutputConvention = planner.changeTraits(
				effectivePlan,
				cluster.traitSet().replace(EnumerableConvention.INSTANCE));
		planner.setRoot(logicalPlanWithOutputConvention);

		// Find best physical plan using rules
		try {
			return (EnumerableRel) planner.findBestExp();
		} catch (RuntimeException e) {
			// The planner wraps exceptions thrown inside rules in a RuntimeException; the
			// unsupported-SQL cause is unwrapped so callers can report it as an unsupported query
			// instead of an internal failure.
			if (e.getCause() instanceof UnsupportedSqlPartException uspe) {
				throw uspe;
			}
			throw e;
		}
	}

	private boolean isPreviewQuery(LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins) {
		final RelNode plan = logicalPlanWithFieldOrigins.logicalPlan();
		return hasLimit(plan) && !hasGroupBy(plan);
	}

	private boolean hasLimit(RelNode node) {
		if (node instanceof Sort sort) {
			// Only a literal fetch counts as a limit; a Sort with a dynamic-parameter fetch or
			// with no fetch at all does not.
			return sort.fetch instanceof RexLiteral;
		}
		return node.getInputs().stream().anyMatch(this::hasLimit);
	}

	private boolean hasGroupBy(RelNode node) {
		if(node instanceof Aggregate aggregate) {
			// An Aggregate with an empty group set, such as SELECT COUNT(*), is not a GROUP BY, so
			// a limited global aggregate can still be a preview query.
			return !aggregate.getGroupSet().isEmpty();
		}
		return node.getInputs().stream().anyMatch(this::hasGroupBy);
	}

	private static void addCalciteRules(RelOptPlanner planner) {
		EnumerableRules.rules().forEach(planner::addRule);
		// These generic enumerable rules are removed after the full set is added, so that only the
		// Calc-based rules from USED_CALCITE_CORE_RULES handle projects and filters.
		planner.removeRule(EnumerableRules.ENUMERABLE_PROJECT_RULE);
		planner.removeRule(EnumerableRules.ENUMERABLE_FILTER_RULE);
		planner.removeRule(EnumerableRules.ENUMERABLE_MERGE_JOIN_RULE);
		USED_CALCITE_CORE_RULES.forEach(planner::addRule);
	}

	private static void addAtotiRules(RelOptPlanner planner, @Nullable AtotiTable atotiTable, Set<String> queriedMeasures) {
		AtotiRules.RULES.forEach(planner::addRule);
		planner.addRule(SplitProjectRule.DEFAULT.toRule());
		planner.addRule(AtotiToEnumerableConverterRule.DEFAULT.toRule());
		// The default calc rule is replaced by the split-project and having variants; keeping both
		// would let the planner pick the unsplit conversion.
		planner.removeRule(EnumerableRules.ENUMERABLE_CALC_RULE);
		planner.addRule(SplitProjectEnumerableCalcRule.DEFAULT.toRule());
		planner.addRule(HavingEnumerableCalcRule.DEFAULT.toRule());
		planner.addRule(LiftMeasureFilterAboveAggregateRule.DEFAULT.toRule());
		planner.addRule(AggregateProjectInnerJoinIsNotDistinctConditionFilterAggregateRule.DEFAULT.toRule());
		planner.addRule(HandleMultipleAggregateCallsOnSameFieldRule.DEFAULT.toRule());
		planner.addRule(TranslateCountAllToContributorsCountRule.DEFAULT.toRule());
		planner.addRule(TransferAtotiMeasuresFromGroupByToAggregateCallRule.DEFAULT.toRule());
		planner.addRule(LiftGroupKeyCastAboveAggregateRule.DEFAULT.toRule());
		// Sorting goes through the custom comparator rule only; the stock sort rule is removed so
		// it cannot compete with it.
		planner.removeRule(EnumerableRules.ENUMERABLE_SORT_RULE);
		planner.addRule(CustomComparatorSortRule.DEFAULT.toRule());
		if (atotiTable != null) {
			planner.addRule(AtotiNullabilitySimplificationRule.create(atotiTable, queriedMeasures).toRule());
		}
	}

	private static Set<String> extractQueriedMeasures(LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins, @Nullable AtotiTable atotiTable) {
		if (atotiTable == null) {
			return Set.of();
		}
		final Map<String, ?> measures = atotiTable.getMeasures();
		// Null origins, typically computed columns, are skipped. The last path element is the
		// column name, and it is kept only when it names a measure of the table.
		return logicalPlanWithFieldOrigins.fieldOrigins().stream()
				.filter(Objects::nonNull)
				.map(List::getLast)
				.filter(measures::containsKey)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Records in the metadata provider whether the physical plan contains enumerable nodes.
	 *
	 * @param physicalPlan    The physical plan.
	 * @param metadataProvider The metadata provider in which to store the information.
	 */
	public static void setPhysicalPlanAnalysisMetadata(RelNode physicalPlan, AtotiSqlExecutor.AtotiMetadataProvider metadataProvider) {
		final boolean hasEnumerableNodes = containsNonAtotiNode(physicalPlan);
		metadataProvider.setPhysicalPlanWithEnumerableNodes(hasEnumerableNodes);
	}

	/**
	 * Checks if the physical plan contains at least one non Atoti node.
	 */
	private static boolean containsNonAtotiNode(RelNode node) {
		// Recursion continues only through Atoti-convention nodes and converter nodes; the first
		// node of any other convention makes the whole plan count as containing enumerable nodes.
		// A leaf Atoti node with no inputs yields false.
		if (node.getConvention() == AtotiRel.CONVENTION || node instanceof AtotiToEnumerableConverter) {
			return node.getInputs().stream().anyMatch(AStrategy::containsNonAtotiNode);
		}
		return true;
	}

	/**
	 * Executes a physical plan.
	 *
	 * @param schema           the Calcite schema on which the query is executed
	 * @param physicalPlan     the physical plan to execute
	 * @param contextVariables Context variables.
	 * @return a result as an Enumerable.
	 */
	private static Enumerable<Object[]> executePhysicalPlan(
			CalciteSchema schema,
			EnumerableRel physicalPlan,
			Map<String, Object> contextVariables) {
		final AtotiSqlExecutor.AtotiMetadataProvider metadataProvider = (AtotiSqlExecutor.AtotiMetadataProvider) physicalPlan.getCluster().getMetadataProvider();
		try {
			final Map<String, Object> internalParameters = new HashMap<>();
			// toBindable fills internalParameters as a side effect, which is why the map is
			// created empty just before and merged into the data context afterwards.
			final Bindable<Object> executablePlan = EnumerableInterpretable.toBindable(
					internalParameters,
					null,
					physicalPlan,
					EnumerableRel.Prefer.ARRAY);

			// Internal parameters filled by toBindable are put after the context variables, so on
			// a key collision the value produced by code generation wins.
			final Map<String, Object> mergedContext = new HashMap<>(contextVariables);
			mergedContext.putAll(internalParameters);
			QueryContext queryCtx = QueryContextHolder.get();
			if (queryCtx != null) {
				// The current query context, when one is bound, is exposed to generated code under
				// a fixed variable name.
				mergedContext.put("sqlBridgeQueryContext", queryCtx);
			}
			final Enumerable<Object> calciteResult = executablePlan.bind(new ExecutionContext(schema, mergedContext));

			return postProcessEnumerable(calciteResult, physicalPlan.getRowType().getFieldCount());
		} finally {
			// cleanup the temporary registry data
			final String queryId = metadataProvider.getQueryId();
			if (queryId != null) {
				// Registry entries keyed by the current query id are removed whether execution
				// succeeded or threw, so they do not accumulate across queries.
				AtotiQueryParametersRegistry.unregister(queryId);
			}
		}
	}

	/**
	 * Post-processes the elements of the Enumerable into result rows
	 * (as {@link Object} arrays) according to the field count.
	 * <p>
	 * Required given the enumerable array factory treatment in
	 * {@link ArrayBindable#bind(DataContext)} impls.
	 *
	 * @param calciteResult Enumerable result of a query
	 * @param fieldCount    number of columns in the result
	 * @return result rows
	 */
	private static Enumerable<Object[]> postProcessEnumerable(Enumerable<Object> calciteResult, int fieldCount) {
		if (fieldCount == 1) {
			// A one-column plan yields bare values rather than one-element arrays. For example,
			// the value 42 becomes {42}, so callers always receive Object[] rows.
			return calciteResult.select(AStrategy::castSingleColumnRows);
		} else {
			// should be already cast by calcite lib
			// but we force it here for type safety
			@SuppressWarnings({"unchecked", "rawtypes"})
			final Enumerable<Object[]> castedEnumerable = (Enumerable) calciteResult;
			return castedEnumerable;
		}
	}

	/**
	 * For single column queries, {@link ArrayBindable} will provide a collection of elements
	 * (column values), and not a collection of arrays of size 1. So we turn it into
	 * arrays of size 1, like it is done for query results containing more than one column.
	 * <p>
	 * At this point we have context on the result so we can check that and rebuild the results
	 * correctly.
	 *
	 * @param row An element or an array of element, depending on the number of columns in the result.
	 */
	public static Object[] castSingleColumnRows(Object row) {
		if (row instanceof Object[] multipleColumnsRow) {
			return multipleColumnsRow;
		} else {
			return new Object[]{row};
		}
	}

	/**
	 * Creates the metadata provider required for query execution.
	 *
	 * @param logicalPlanWithFieldOrigins The logical plan to execute.
	 * @param context                     The context of the execution.
	 */
	protected void setMetadataProvider(LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins, StrategyContext context) {
		logicalPlanWithFieldOrigins.logicalPlan().getCluster().setMetadataProvider(new AtotiSqlExecutor.AtotiMetadataProvider(context.sqlQuery(),
				context.contextSnapshots(),
				context.queryParameters(),
				context.interrupter(),
				relNodeWithFieldOrigins -> execLogicalPlanByCalcite(relNodeWithFieldOrigins, context),
				logicalPlanWithFieldOrigins.logicalPlan().getCluster().getMetadataProvider()));
	}

	/**
	 * Converts an iterable to a {@link QueryResult} using the provided {@link FieldDescription Fields descriptions}.
	 */
	protected static QueryResult convertToQueryResult(List<FieldDescription> fieldDescriptions,
			Enumerable<Object[]> result) {
		return new QueryResult(fieldDescriptions, result);
	}

	/**
	 * Generates the {@link FieldDescription Fields descriptions} matching the output columns of the {@link SqlNode SqlNode} associated with the given
	 * {@link LogicalPlanWithFieldOrigins logical plan}.
	 *
	 * @param logicalPlanWithFieldOrigins The {@link LogicalPlanWithFieldOrigins logical plan} wrapper from which the
	 *                                    {@link FieldDescription Fields descriptions} are generated.
	 * @param schema                      the schema of the database
	 * @return a list of the {@link FieldDescription Fields descriptions} matching the output columns of the {@link SqlNode SqlNode}
	 * related to the provided {@link LogicalPlanWithFieldOrigins Logical Plan}.
	 */
	public static List<FieldDescription> generateFieldDescriptions(
			LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
			SqlBridgeSchema schema) {
		final List<List<String>> fieldOrigins = logicalPlanWithFieldOrigins.fieldOrigins();
		final List<RelDataTypeField> logicalPlanFields = logicalPlanWithFieldOrigins.logicalPlan().getRowType()
				.getFieldList();
		final List<FieldDescription> result = new ArrayList<>(fieldOrigins.size());

		// This assumes the logical plan row type has at least as many fields as there are field
		// origins; the i-th origin is paired with the i-th field.
		for (int i = 0; i < fieldOrigins.size(); ++i) {
			final RelDataTypeField field = logicalPlanFields.get(i);
			final List<String> fieldOrigin = fieldOrigins.get(i);
			final Optional<Short> fieldNumber = schema.extractFieldColumnNumber(fieldOrigin);

			result.add(new FieldDescription(field.getName(), field.getType(), fieldOrigin, fieldNumber));
		}

		return result;
	}

	/**
	 * Creates a string representation of a query plan
	 *
	 * @param title a human-readable name for the plan
	 * @param rel   the actual plan
	 * @return a representation that logger can handle
	 */
	protected static String printPlan(String title, RelNode rel) {
		return RelOptUtil.dumpPlan(title, rel, SqlExplainFormat.TEXT, SqlExplainLevel.NON_COST_ATTRIBUTES);
	}

	/**
	 * Data context for Calcite queries.
	 * Holds a {@link SchemaPlus}, which is the Calcite schema on which the queries are
	 * executed.
	 *
	 */
	private static final class ExecutionContext implements DataContext {
		private final SchemaPlus schema;
		private final Map<String, Object> contextVariables;

		ExecutionContext(CalciteSchema calciteSchema, Map<String, Object> contextVariables) {
			this.schema = calciteSchema.plus();
			this.contextVariables = contextVariables;
		}

		@Override
		public SchemaPlus getRootSchema() {
			return this.schema;
		}

		@Override
		public JavaTypeFactory getTypeFactory() {
			// Only the root schema and the variables lookup are supported; the generated code is
			// expected never to request a type factory.
			throw new UnsupportedOperationException();
		}

		@Override
		public QueryProvider getQueryProvider() {
			// No query provider is available for these executions.
			return null;
		}

		@Override
		public Object get(String name) {
			// Returns null for unknown names, including dynamic parameter indexes that were not
			// supplied.
			return this.contextVariables.get(name);
		}
	}

	/**
	 * An immutable object that contains all the elements needed for {@link #execLogicalPlan}
	 * to be executed in the right configuration.
	 *
	 * @param sqlQuery          The original SQL request that lead to this execution context.
	 * @param contextSnapshots  The snapshots of context used for this query.
	 * @param queryParameters   The list of SQL query parameters (&quot;dynamic parameters&quot; in Jdbc
	 *                          terminology) to use when executing the SQL operation. This list contains a list of
	 *                          typed {@link Object Objects} in the order defined by the query operation.
	 * @param contextVariables  The variables that can be used to store and retrieve extra data in SQL.
	 * @param interrupter       Interrupter to use to cancel query evaluations when recursively computing logical plans.
	 * @param schema   the database
	 */
	public record StrategyContext(
			String sqlQuery,
			Map<String, IContextSnapshot> contextSnapshots,
			List<Object> queryParameters,
			Map<String, Object> contextVariables,
			@Nullable QueryInterrupter interrupter,
			SqlBridgeSchema schema) {
	}
}
