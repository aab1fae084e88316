package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.postgre.internal.catalog.PgCatalog;
import com.ixdaro.activepivot.postgre.internal.information.InformationSchema;
import com.ixdaro.activepivot.postgre.private_.parser.PostgreSqlEngine;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiSchema;
import com.ixdaro.activepivot.sql.private_.calcite.FieldIndexTracker;
import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.InMemorySchema;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.calcite.config.CalciteConnectionConfigImpl;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.volcano.VolcanoPlanner;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.SqlToRelConverter;

/**
 * For tests: runs SQL through what {@link AtotiSqlExecutor} runs once its licence check has passed
 * (the schema of {@link SqlExecutorManager}, the PostgreSQL parser, the validation, the conversion
 * and a strategy), without building an executor, so without passing that check.
 */
public final class StrategyRunner {

	private final PostgreSqlEngine engine = new PostgreSqlEngine();
	private final SqlBridgeSchema schema;
	private final AStrategy strategy;

	public StrategyRunner(final IActivePivotManager manager, final AStrategy strategy) {
		final List<AdditionalSchema> additionalSchemas = List.of(PgCatalog.buildSchema(), InformationSchema.buildSchema());
		final CalciteSchema root = CalciteSchema.createRootSchema(true);
		final AtotiSchema atotiSchema = AtotiSchema.addAtotiSchema(root, manager, IAtotiSqlExecutor.LevelNameMode.SHORTEST);
		additionalSchemas.forEach(additionalSchema -> InMemorySchema.addInMemorySchema(root, additionalSchema.schemaDescription()));
		this.schema = new SqlBridgeSchema(
				root,
				new FieldIndexTracker(additionalSchemas).withAtotiTables(atotiSchema.getTableMap()),
				atotiSchema,
				manager,
				additionalSchemas);
		additionalSchemas.forEach(additionalSchema -> additionalSchema.dataFeeder().feed(this.schema, manager));
		this.strategy = strategy;
	}

	/** The rows of the query, as a client of the given user gets them. */
	public List<List<Object>> query(final String sql, final String user) throws Exception {
		final SqlNode parsed = engine.getParser().parseSql(sql);
		final JavaTypeFactoryImpl typeFactory = new JavaTypeFactoryImpl();
		final Properties properties = new Properties();
		properties.setProperty(CalciteConnectionProperty.CASE_SENSITIVE.camelName(), "true");
		final AtotiSqlExecutor.CatalogReader catalogReader = new AtotiSqlExecutor.CatalogReader(
				schema.underlying(), List.of(List.of("atoti"), List.of()), typeFactory, new CalciteConnectionConfigImpl(properties));
		final SqlValidator validator = SqlValidatorUtil.newValidator(
				engine.getOperatorTable(), catalogReader, typeFactory,
				SqlValidator.Config.DEFAULT.withConformance(SqlConformanceEnum.LENIENT));
		final SqlNode validated = validator.validate(parsed);
		final VolcanoPlanner planner = new VolcanoPlanner();
		planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
		final SqlToRelConverter converter = new SqlToRelConverter(
				(rowType, queryString, schemaPath, viewPath) -> null,
				validator,
				catalogReader,
				RelOptCluster.create(planner, new RexBuilder(typeFactory)),
				engine.getConvertletTable(),
				SqlToRelConverter.config());
		final LogicalPlanWithFieldOrigins plan = new LogicalPlanWithFieldOrigins(
				converter.convertQuery(validated, false, true).project(), validator.getFieldOrigins(validated));
		final Map<String, Object> variables = Map.of(
				"user", user,
				"currentSchema", "atoti",
				"currentDatabase", "atoti",
				"search_path", List.of("pg_catalog", "information_schema", "atoti"),
				"version", "17.2");
		QueryContextHolder.set(new QueryContext(Map.of(), false));
		try {
			return strategy.execLogicalPlan(plan, parsed,
							new AStrategy.StrategyContext(sql, Map.of(), List.of(), variables, new QueryInterrupter(), schema))
					.result()
					.rows();
		} finally {
			QueryContextHolder.clear();
		}
	}
}
