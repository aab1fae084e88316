/*
 * Turns SQL text into Calcite logical plans over the SQL Bridge schema and hands them to an
 * execution strategy, which the decimal precision selects once at construction. Each entry point
 * parses the text and short-circuits SET statements. It then validates the tree against a
 * case-sensitive catalog reader built from the session's search_path, converts it to a relational
 * plan and delegates preparation or execution to the strategy. A QueryContext carrying the context
 * snapshots and the SELECT * flag is set in QueryContextHolder around planning and the strategy
 * call, and cleared afterwards. Levels and measures of a cube's table are exposed too.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.private_.calcite.parser.ASqlParser;
import com.ixdaro.activepivot.sql.private_.license.BiAdapterLicense;
import com.google.common.collect.Multimap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.SequencedMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.Metadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.UnboundMetadata;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexBuilder;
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

public final class AtotiSqlExecutor implements IAtotiSqlExecutor {
	private final ISqlEngine sqlEngine;
	private final AStrategy strategy;
	private final SqlBridgeSchema schema;

	/**
	 * Session parameter that specifies the schema search order.
	 */
	public static final String SEARCH_PATH_PARAMETER = "search_path";

	/**
	 * Used when the session sets no search_path; unqualified names then resolve in the atoti
	 * schema first, then in the root schema (see buildCatalogReader).
	 */
	private static final List<String> DEFAULT_SEARCH_PATH = List.of("atoti");

	/**
	 * Expands no view: it returns null whatever view it is asked for.
	 */
	private static final RelOptTable.ViewExpander NOOP_EXPANDER = (rowType, queryString, schemaPath, viewPath) -> null;

	/**
	 * @param sqlEngine The sql engine used to parse / validate queries and logical & physical planning
	 * @param decimalPrecision The decimal precision, only used with Power BI
	 * @param schema The schema with all tables.
	 */
	@Builder
	private AtotiSqlExecutor(
		ISqlEngine sqlEngine,
		int decimalPrecision,
		SqlBridgeSchema schema
	) {
		BiAdapterLicense.check();
		// A null engine falls back to a new DefaultSqlEngine, and the schema is stored as given;
		// the strategy chosen next stays fixed for the executor's lifetime.
		this.sqlEngine = Objects.requireNonNullElse(sqlEngine, new DefaultSqlEngine());
		this.strategy = selectStrategy(decimalPrecision);
		this.schema = schema;
	}

	@Override
	public IPreparedSql buildPreparedSql(
			String sqlQuery,
			Map<String, IContextSnapshot> contextSnapshots,
			Map<String, Object> contextVariables
	) {
		// Blank text, including whitespace only, is answered before parsing, so it never reaches
		// the parser.
		if (sqlQuery.isBlank()) {
			return BlankSql.INSTANCE;
		}
		final SqlNode sqlNode = this.parseQuery(sqlQuery);
		// SET statements get a shared prepared form and skip validation and planning entirely.
		if (sqlNode.getKind() == SqlKind.SET_OPTION) {
			return SetSql.INSTANCE;
		}
		final boolean isSelectStarQuery = detectSelectStar(sqlNode);

		// The value stored under search_path must be a List of strings; a value of another type
		// throws ClassCastException at this cast.
		var searchPath = (List<String>) contextVariables.getOrDefault(SEARCH_PATH_PARAMETER, DEFAULT_SEARCH_PATH);
		// Set before planning and cleared in the finally block, so the context does not remain in
		// the holder after this call, even when validation or the strategy throws.
		QueryContextHolder.set(new QueryContext(contextSnapshots, isSelectStarQuery));
		try {
			final LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins = buildLogicalPlan(this.schema.underlying(), sqlNode, searchPath, sqlQuery);
			return strategy.buildPreparedSql(logicalPlanWithFieldOrigins, sqlNode, contextSnapshots, this.schema, sqlQuery, contextVariables);
		} finally {
			QueryContextHolder.clear();
		}
	}

	@Override
	public QueryResultWithPlans execPreparedSql(
			BasicPreparedSql preparedSql,
			List<Object> queryParameters,
			Map<String, Object> contextVariables,
			QueryInterrupter interrupter
	) {
		// No parsing or planning happens here: the context is rebuilt from what the prepared
		// statement captured, with the SELECT * flag false and its pinned pivot version.
		QueryContextHolder.set(new QueryContext(preparedSql.contextSnapshots(), false, preparedSql.pinnedPivotVersion()));
		try {
			return strategy.execPreparedSql(preparedSql, queryParameters, contextVariables, interrupter);
		} finally {
			QueryContextHolder.clear();
		}
	}

	@Override
	public QueryResultWithPlans execSql(
		String sqlQuery,
		Map<String, IContextSnapshot> contextSnapshots,
		List<Object> queryParameters,
		Map<String, Object> contextVariables,
		QueryInterrupter interrupter
	) {
		final SqlNode sqlNode = this.parseQuery(sqlQuery);
		// Unlike buildPreparedSql, blank text is not checked first, and a SET statement yields an
		// empty result that carries the parsed node.
		if (sqlNode.getKind() == SqlKind.SET_OPTION) {
			return QueryResultWithPlans.empty(sqlNode);
		}
		final boolean isSelectStarQuery = detectSelectStar(sqlNode);

		var searchPath = (List<String>) contextVariables.getOrDefault(SEARCH_PATH_PARAMETER, DEFAULT_SEARCH_PATH);
		QueryContextHolder.set(new QueryContext(contextSnapshots, isSelectStarQuery));
		try {
			var rawLogicalPlan = buildLogicalPlan(this.schema.underlying(), sqlNode, searchPath, sqlQuery);
			// The original text, every per-call input and the schema reach the strategy in one
			// StrategyContext, next to the raw plan and the parsed node.
			return strategy.execLogicalPlan(rawLogicalPlan, sqlNode, new AStrategy.StrategyContext(sqlQuery, contextSnapshots, queryParameters, contextVariables, interrupter, this.schema));
		} finally {
			QueryContextHolder.clear();
		}
	}

	@Override
	public SequencedMap<String, ILevelInfo> getLevels(String pivotId) {
		return this.schema.getAtotiTable(pivotId).getLevelResolver().canonical();
	}

	@Override
	public SequencedMap<String, IMeasureMember> getMeasures(final String pivotId) {
		final SequencedMap<String, IMeasureMember> result = new LinkedHashMap<>();
		// Copies into a new LinkedHashMap in the table's iteration order, keeping only the member
		// of each indexed field.
		this.schema.getAtotiTable(pivotId).getMeasures().forEach((name, indexedField) -> result.put(name, indexedField.field()));
		return result;
	}

	private LogicalPlanWithFieldOrigins buildLogicalPlan(
		CalciteSchema schema,
		SqlNode sqlNode,
		List<String> searchPath,
		final String sqlQuery
	) {
		final var typeFactory = new JavaTypeFactoryImpl();

		// DML and DDL are rejected before any catalog reader or validator is built; the message
		// names which of the two families the statement belongs to.
		if (sqlNode.getKind().belongsTo(SqlKind.DML) || sqlNode.getKind().belongsTo(SqlKind.DDL)) {
			throw new UnsupportedSqlQueryException(
				sqlQuery,
				ErrorCode.PROHIBITED_SQL_STATEMENT_ATTEMPTED,
				"DML and DDL queries are not supported. This is a " +
					(sqlNode.getKind().belongsTo(SqlKind.DML)
						? "DML query."
						: "DDL query.")
			);
		}

		final var catalogReader = buildCatalogReader(schema, searchPath, typeFactory);
		final var validator = buildSqlValidator(this.sqlEngine.getOperatorTable(), catalogReader, typeFactory);
		// Validation resolves names through the catalog reader and types the tree; field origins
		// are read afterwards from the same validator for this validated node.
		final var validNode = validator.validate(sqlNode);
		final var cluster = newCluster(validator.getTypeFactory());
		return new LogicalPlanWithFieldOrigins(this.computeLogicalPlan(validNode, cluster, validator, catalogReader), validator.getFieldOrigins(validNode));
	}

	private static RelOptCluster newCluster(RelDataTypeFactory factory) {
		// A fresh planner per query, with only the Convention trait registered, so no planner
		// state is shared between queries.
		var planner = new VolcanoPlanner();
		planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
		return RelOptCluster.create(planner, new RexBuilder(factory));
	}

	private RelNode computeLogicalPlan(
		SqlNode validSqlNode,
		RelOptCluster cluster,
		SqlValidator validator,
		CalciteCatalogReader catalogReader
	) {
		final var relConverter = new SqlToRelConverter(
			NOOP_EXPANDER,
			validator,
			catalogReader,
			cluster,
			this.sqlEngine.getConvertletTable(),
			SqlToRelConverter.config()
		);
		// needsValidation is false because the node is already validated, and top is true;
		// project() turns the RelRoot into a RelNode whose output holds only the query's own
		// fields, with their names.
		return relConverter.convertQuery(validSqlNode, false, true).project();
	}

	private SqlNode parseQuery(String sqlQuery) {
		final ASqlParser parser = this.sqlEngine.getParser();
		try {
			// A syntax error keeps the parser exception as cause; an unsupported construct is
			// rethrown with its own error code and description but without the original exception.
			return parser.parseSql(sqlQuery);
		} catch (SqlParseException e) {
			throw new UnsupportedSqlQueryException(sqlQuery, ErrorCode.SYNTAX_ERROR, "Could not parse the given query", e);
		} catch (UnsupportedSqlPartException e) {
			throw new UnsupportedSqlQueryException(sqlQuery, e.getErrorCode(), e.getDescription());
		}
	}

	private CalciteCatalogReader buildCatalogReader(
		CalciteSchema schema,
		List<String> searchPath,
		RelDataTypeFactory typeFactory
	) {
		final var props = new Properties();
		// Names match case-sensitively, so a table named Sales is not found as sales.
		props.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(), "true");
		final var config = new CalciteConnectionConfigImpl(props);

		// Each search path entry becomes a one-element schema path, and the root path is appended
		// last; for example [atoti, other] gives [[atoti], [other], []], tried in that order.
		var schemaPaths = searchPath.stream().map(List::of).collect(Collectors.toCollection(ArrayList::new));
		schemaPaths.add(List.of());

		return new CatalogReader(schema, schemaPaths, typeFactory, config);
	}

	private static SqlValidator buildSqlValidator(
		SqlOperatorTable operatorTable,
		CalciteCatalogReader catalogReader,
		RelDataTypeFactory typeFactory
	) {
		// LENIENT conformance makes the validator accept syntax outside strict standard SQL, as
		// Calcite defines for that mode.
		return SqlValidatorUtil.newValidator(
			operatorTable,
			catalogReader,
			typeFactory,
			SqlValidator.Config.DEFAULT.withConformance(SqlConformanceEnum.LENIENT)
		);
	}

	/**
	 * Detects whether the {@code SELECT *} syntax was used.
	 */
	private static boolean detectSelectStar(SqlNode sqlNode) {
		// Only a root SqlSelect is inspected, so a set operation or any other root kind yields
		// false; a star qualified by a table, as in t.*, also counts.
		if (sqlNode instanceof SqlSelect select) {
			return select.getSelectList()
					.stream()
					.filter(SqlIdentifier.class::isInstance)
					.map(SqlIdentifier.class::cast)
					.anyMatch(SqlIdentifier::isStar);
		}
		return false;
	}

	/**
	 * Selects the right executing strategy according to if it was built for Power Bi or not.
	 *
	 * @param decimalPrecision The decimal precision
	 * @return The chosen strategy
	 */
	private static AStrategy selectStrategy(final int decimalPrecision) {
		// Zero or any positive precision selects the Power BI strategy, for example 2 gives
		// PowerBiDistinctCountStrategy(2); any negative value selects DefaultStrategy.
		if (decimalPrecision >= 0) {
			return new PowerBiDistinctCountStrategy(decimalPrecision);
		}
		return new DefaultStrategy();
	}

	/**
	 * Carries per-query inputs alongside a Calcite metadata provider and forwards every metadata
	 * lookup to defaultProvider unchanged. Lombok generates a constructor over the final fields in
	 * declaration order, from originalSql to defaultProvider. It also generates getters for all
	 * fields except defaultProvider, and setters only for the two non-final ones, queryId and the
	 * enumerable-nodes flag.
	 */
	@Getter
	@Setter
	@RequiredArgsConstructor
	public static class AtotiMetadataProvider implements RelMetadataProvider {
		private boolean isPhysicalPlanWithEnumerableNodes = false;
		private final String originalSql;
		private final Map<String, IContextSnapshot> contextSnapshots;
		private final List<Object> dynamicParameters;
		private final QueryInterrupter interrupter;
		private final Function<LogicalPlanWithFieldOrigins, PhysicalPlanWithResult> queryExecutor;
		@Getter(AccessLevel.NONE)
		private final RelMetadataProvider defaultProvider;

		/**
		 * The constructor does not set it, so it stays null until its setter is called.
		 */
		private String queryId;

		@Deprecated
		@Override
		public <M extends Metadata> UnboundMetadata<M> apply(
				Class<? extends RelNode> relNodeClass,
				Class<? extends M> metadataClass
		) {
			return defaultProvider.apply(relNodeClass, metadataClass);
		}

		@Override
		@Deprecated
		public <M extends Metadata> Multimap<Method, MetadataHandler<M>> handlers(MetadataDef<M> def) {
			return defaultProvider.handlers(def);
		}

		@Override
		public List<MetadataHandler<?>> handlers(Class<? extends MetadataHandler<?>> handlerClass) {
			return defaultProvider.handlers(handlerClass);
		}
	}

	/**
	 * Differs from its parent only in deriving the name matcher from the config: case-sensitive
	 * when the config says so, otherwise case-insensitive, including when the config is null.
	 */
	public static class CatalogReader extends CalciteCatalogReader {
		public CatalogReader(
				CalciteSchema rootSchema,
				List<List<String>> schemaPaths,
				RelDataTypeFactory typeFactory,
				CalciteConnectionConfig config
		) {
			super(
					rootSchema,
					SqlNameMatchers.withCaseSensitive(config != null && config.caseSensitive()),
					schemaPaths,
					typeFactory,
					config
			);
		}
	}
}
