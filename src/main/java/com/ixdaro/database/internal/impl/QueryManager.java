package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.DatabaseUtils;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.query.IInternalPreparedDistinctQuery;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.IRecompilerQueryManager;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.database.internal.query.InternalListQueryBuilders;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import java.util.List;
import java.util.Map;

/**
 * Builds and prepares the queries on a schema of the database. Prepared queries keep their plan for
 * this schema, and are compiled again when run on a version of another schema.
 */
final class QueryManager implements IRecompilerQueryManager {

	/** The schema the queries are prepared for. */
	final QueryPlan.SchemaState state;

	/**
	 * @param state the schema the queries are prepared for
	 */
	QueryManager(final QueryPlan.SchemaState state) {
		// Every plan built by this manager belongs to this schema state, and carries its version.
		this.state = state;
	}

	@Override
	public int getSchemaVersion() {
		// Prepared get-by-key queries compare this to the version of their key plan to decide
		// whether it can be reused.
		return this.state.version();
	}

	@Override
	public IInternalListQueryBuilder listQuery() {
		return new ListBuilder();
	}

	@Override
	public IDistinctQueryBuilder distinctQuery() {
		return new DistinctBuilder();
	}

	@Override
	public IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler> getByKeyQuery() {
		return new GetByKeyBuilder();
	}

	@Override
	public IAggregateQueryBuilder aggregateQuery() {
		return new AggregateBuilder();
	}

	@Override
	public PreparedGetByKeyQuery prepare(final GetByKeyQuery query) {
		// Two plans are built on the same state: one for the selected fields and one for the key
		// fields of the base table.
		return new PreparedGetByKeyQuery(query, plan(query), planKey(query.getBaseTable()));
	}

	@Override
	public PreparedListQuery prepare(final InternalListQuery query) {
		return new PreparedListQuery(query, plan(query));
	}

	@Override
	public PreparedDistinctQuery prepare(final DistinctQuery query) {
		// The query is checked against this schema before any plan is built.
		DatabaseUtils.checkQuery(query, this.state.schema());
		return new PreparedDistinctQuery(query, plan(query));
	}

	@Override
	public PreparedAggregateQuery prepare(final AggregateQuery query) {
		return new PreparedAggregateQuery(query, plan(query));
	}

	@Override
	public boolean supportCustomQueryPartitioning(final String tableName) {
		// The rows of a query are put in the partitions of its partitioning as they are read, on
		// any table.
		return this.state.schema().hasTable(tableName);
	}

	@Override
	public IInternalPreparedGetByKeyQuery recompile(final IInternalPreparedGetByKeyQuery query) {
		// Builds a new prepared query on this manager's schema from the underlying query; the one
		// given is not changed.
		return prepare(query.getUnderlyingQuery());
	}

	@Override
	public IInternalPreparedListQuery recompile(final IInternalPreparedListQuery query) {
		return prepare(query.getUnderlyingQuery());
	}

	@Override
	public IInternalPreparedDistinctQuery recompile(final IInternalPreparedDistinctQuery query) {
		return prepare(query.getUnderlyingQuery());
	}

	@Override
	public IPreparedAggregateQuery recompile(final IPreparedAggregateQuery query) {
		return prepare(query.getUnderlyingQuery());
	}

	/** @return the plan of a list query on this schema */
	QueryPlan plan(final InternalListQuery query) {
		// The plan reads the selected fields, in their given order, on the rows that satisfy the
		// condition.
		return QueryPlan.of(this.state, query.getBaseTable(), query.getFields(), query.getCondition());
	}

	/** @return the plan of a distinct query on this schema */
	QueryPlan plan(final DistinctQuery query) {
		return QueryPlan.of(this.state, query.getBaseTable(), query.getFields(), query.getCondition());
	}

	/** @return the plan of a get-by-key query on this schema */
	QueryPlan plan(final GetByKeyQuery query) {
		// Get-by-key queries carry no condition; TRUE makes the plan accept every row.
		return QueryPlan.of(this.state, query.getBaseTable(), query.getFields(), BaseConditions.TRUE);
	}

	/** @return the plan reading the key fields of a table, in key order */
	QueryPlan planKey(final String tableName) {
		// The key fields keep the table's key order and are aliased by their names, so the fields
		// of the key plan line up with the key.
		final List<AliasedField> keys = this.state.table(tableName)
				.getKeyFieldNames()
				.stream()
				.map(AliasedField::fromFieldName)
				.toList();
		return QueryPlan.of(this.state, tableName, keys, BaseConditions.TRUE);
	}

	/** @return the plan of an aggregate query on this schema */
	QueryPlan plan(final AggregateQuery query) {
		// The group-by fields become the fields of the plan, and their order is the order of the
		// coordinates of the points.
		return QueryPlan.ofAggregate(
				this.state, query.getBaseTable(), query.getGroupByFields(), query.getCondition(), query.getAggregations());
	}

	/** Gives the fields of paths, aliased by their expressions. */
	private static List<AliasedField> withExpressionsAsAliases(final List<FieldPath> fields) {
		// Each field is aliased by its expression, so two paths with the same expression get the
		// same alias.
		return fields.stream().map(f -> AliasedField.create(DeprecatedDatabaseApi.getExpression(f), f)).toList();
	}

	/** Gives all the fields of a table, aliased by their names. */
	private List<AliasedField> allFields(final String tableName) {
		// The fields come in the order the table gives them.
		return this.state.table(tableName).getFieldNames().stream().map(AliasedField::fromFieldName).toList();
	}

	/** Builder of list queries. */
	private final class ListBuilder
			implements
				IInternalListQueryBuilder,
				IListQueryBuilder.IBuilderForCondition<IInternalListQueryBuilder.IInternalListQueryCompiler>,
				IListQueryBuilder.IBuilderForFields<IInternalListQueryBuilder.IInternalListQueryCompiler>,
				IInternalListQueryBuilder.IInternalListQueryCompiler,
				InternalListQueryBuilders.IListQueryBuilderWithPartitioning<IInternalListQueryBuilder.IInternalListQueryCompiler> {

		private final InternalListQuery.InternalListQueryBuilder builder = InternalListQuery.builder();

		/**
		 * Kept outside the query builder because selectingAllTableFields needs the table name;
		 * forTable must come before it, or the name is null.
		 */
		private String baseTable;

		@Override
		public ListBuilder forTable(final String tableName) {
			this.baseTable = tableName;
			this.builder.baseTable(tableName);
			return this;
		}

		@Override
		public ListBuilder withCondition(final ICondition condition) {
			this.builder.condition(condition);
			return this;
		}

		@Override
		public ListBuilder withoutCondition() {
			return withCondition(BaseConditions.TRUE);
		}

		@Override
		public ListBuilder withAliasedFields(final List<AliasedField> fields) {
			this.builder.fields(fields);
			return this;
		}

		@Override
		public ListBuilder withFieldsWithoutAlias(final List<FieldPath> fields) {
			return withAliasedFields(withExpressionsAsAliases(fields));
		}

		@Override
		public ListBuilder selectingAllTableFields() {
			// Uses the table set by forTable; called before it, the table name is null.
			return withAliasedFields(allFields(this.baseTable));
		}

		@Override
		public ListBuilder withResultsLimit(final int limit) {
			this.builder.limit(limit);
			return this;
		}

		@Override
		public ListBuilder withQueryTags(final Map<String, String> queryTags) {
			this.builder.queryTags(queryTags);
			return this;
		}

		@Override
		public ListBuilder withCustomPartitioning(final IPartitioning partitioning) {
			this.builder.partitioning(partitioning);
			return this;
		}

		@Override
		public ListBuilder withCustomNumaNodeSelector(final INumaNodeSelector numaNodeSelector) {
			this.builder.numaNodeSelector(numaNodeSelector);
			return this;
		}

		@Override
		public IInternalPreparedListQuery compile() {
			// Each call builds a new query from the builder as it is now and plans it, so the
			// builder can be changed and compiled again.
			return prepare(this.builder.build());
		}

		@Override
		public ListQuery toQuery() {
			// The internal query is built, then turned into its public form.
			return this.builder.build().toPublicListQuery();
		}
	}

	/** Builder of distinct queries. */
	private final class DistinctBuilder
			implements
				IDistinctQueryBuilder,
				IDistinctQueryBuilder.IBuilderForCondition<IDistinctQueryBuilder.IDistinctQueryCompiler>,
				IDistinctQueryBuilder.IBuilderForFields<IDistinctQueryBuilder.IDistinctQueryCompiler>,
				IDistinctQueryBuilder.IDistinctQueryCompiler {

		private final DistinctQuery.DistinctQueryBuilder builder = DistinctQuery.builder();

		@Override
		public DistinctBuilder forTable(final String baseTable) {
			this.builder.baseTable(baseTable);
			return this;
		}

		@Override
		public DistinctBuilder withCondition(final ICondition condition) {
			this.builder.condition(condition);
			return this;
		}

		@Override
		public DistinctBuilder withoutCondition() {
			return withCondition(BaseConditions.TRUE);
		}

		@Override
		public DistinctBuilder withAliasedFields(final List<AliasedField> fields) {
			this.builder.fields(fields);
			return this;
		}

		@Override
		public DistinctBuilder withFieldsWithoutAlias(final List<FieldPath> fields) {
			return withAliasedFields(withExpressionsAsAliases(fields));
		}

		@Override
		public DistinctBuilder withQueryTags(final Map<String, String> queryTags) {
			this.builder.queryTags(queryTags);
			return this;
		}

		@Override
		public DistinctBuilder withResultsLimit(final int limit) {
			this.builder.limit(limit);
			return this;
		}

		@Override
		public IPreparedDistinctQuery compile() {
			// Going through prepare makes the schema check run on every compile.
			return prepare(toQuery());
		}

		@Override
		public DistinctQuery toQuery() {
			return this.builder.build();
		}
	}

	/** Builder of get-by-key queries. */
	private final class GetByKeyBuilder
			implements
				IGetByKeyQueryBuilder<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
				IGetByKeyQueryBuilder.IGetByKeyQueryBuilderWithTable<IGetByKeyQueryBuilder.IGetByKeyCompiler>,
				IGetByKeyQueryBuilder.IGetByKeyCompiler {

		/**
		 * The fields are held here and the query is only built in toQuery; fields never set reach
		 * the query as null.
		 */
		private String baseTable;

		private List<AliasedField> fields;

		private Map<String, String> queryTags;

		@Override
		public GetByKeyBuilder forTable(final String baseTable) {
			this.baseTable = baseTable;
			return this;
		}

		@Override
		public GetByKeyBuilder withAliasedFields(final List<AliasedField> fields) {
			this.fields = fields;
			return this;
		}

		@Override
		public GetByKeyBuilder withFieldsWithoutAlias(final List<FieldPath> fields) {
			return withAliasedFields(withExpressionsAsAliases(fields));
		}

		@Override
		public GetByKeyBuilder selectingAllTableFields() {
			// Uses the table set by forTable; called before it, the table name is null.
			return withAliasedFields(allFields(this.baseTable));
		}

		@Override
		public GetByKeyBuilder withQueryTags(final Map<String, String> queryTags) {
			this.queryTags = queryTags;
			return this;
		}

		@Override
		public IPreparedGetByKeyQuery compile() {
			// Preparing builds both the plan of the selected fields and the plan of the key.
			return prepare(toQuery());
		}

		@Override
		public GetByKeyQuery toQuery() {
			return GetByKeyQuery.builder().baseTable(this.baseTable).fields(this.fields).queryTags(this.queryTags).build();
		}
	}

	/** Builder of aggregate queries. */
	private final class AggregateBuilder
			implements
				IAggregateQueryBuilder,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithTable,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithCondition,
				IAggregateQueryBuilder.IAggregateQueryBuilderWithElement,
				IAggregateQueryBuilder.IAggregateQueryCompiler {

		private final AggregateQuery.AggregateQueryBuilder builder = AggregateQuery.builder();

		@Override
		public AggregateBuilder forTable(final String tableName) {
			this.builder.baseTable(tableName);
			return this;
		}

		@Override
		public AggregateBuilder withCondition(final ICondition condition) {
			this.builder.condition(condition);
			return this;
		}

		@Override
		public AggregateBuilder withoutCondition() {
			return withCondition(BaseConditions.TRUE);
		}

		@Override
		public AggregateBuilder aggregate(final List<? extends IAggregatedElement> aggregatedElements) {
			// Every aggregate query counts the contributors of its points.
			this.builder.aggregations(AggregationUtil.enrichWithContributorsCount(aggregatedElements));
			return this;
		}

		@Override
		public AggregateBuilder groupBy(final List<AliasedField> fields) {
			// The order of these fields fixes the order of the coordinates of each point of the
			// result.
			this.builder.groupByFields(fields);
			return this;
		}

		@Override
		public AggregateBuilder withQueryTags(final Map<String, String> queryTags) {
			this.builder.queryTags(queryTags);
			return this;
		}

		@Override
		public AggregateBuilder withChunkSize(final int chunkSize) {
			// Sets the size of the chunks the aggregates are stored in.
			this.builder.chunkSize(chunkSize);
			return this;
		}

		@Override
		public AggregateBuilder withCustomPartitioning(final IPartitioning partitioning) {
			// The partition of a row is computed on the dictionary positions of its group-by
			// fields, as the row is read.
			this.builder.partitioning(partitioning);
			return this;
		}

		@Override
		public AggregateBuilder withCustomNumaNodeSelector(final INumaNodeSelector numaNodeSelector) {
			this.builder.numaNodeSelector(numaNodeSelector);
			return this;
		}

		@Override
		public IPreparedAggregateQuery compile() {
			// Each call builds and plans a new query from the builder as it is now.
			return prepare(toQuery());
		}

		@Override
		public AggregateQuery toQuery() {
			return this.builder.build();
		}
	}
}
