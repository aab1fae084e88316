package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.ContributorsCountMeasure;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.MeasureToAggregationConverter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A {@link DatabaseNode} gathers in memory a database prefetcher and its output.
 *
 * <p>All {@link DatabaseNode}s are leaf nodes (they do not have children) and are the first
 * operation executed when computing the aggregate result. They contain measures that must be joined
 * using their databases fields.
 *
 */
public class DatabaseNode extends ADependencyNode {

	/** All the « databaseMeasures » in this store join and the databases fields foreign keys used. */
	protected final DatabasePrefetchRequest request;

	/**
	 * Null until updateCompiledQuery runs; the record format, partitioning and NUMA getters all
	 * dereference it and so require that call first.
	 */
	@Getter
	private IPreparedAggregateQuery compiledQuery;

	/** Levels used in the middle partitioning. (Might be the same as leaf partitioning one) */
	protected Collection<ILevelInfo> partitioningLevels;

	/** The partitioning to use to send the output of this. */
	protected IPartitioningSnapshot middlePartitioning;

	/**
	 * Mapping between the general field index and the index in the final store's rows.
	 * Initialized later on.
	 */
	protected TIntIntMap storeFieldMapping;

	/**
	 * @param aggregator the prefetch request to use for retrieving records from the database
	 * @param nodeIdentifier the id to give to the created node
	 */
	public DatabaseNode(final DatabasePrefetchRequest aggregator, final int nodeIdentifier) {
		// The partitioning levels start as null; the middle partitioning and the field mapping
		// stay null until setMiddlePartitioning is called.
		super(nodeIdentifier);
		this.request = aggregator;
		this.partitioningLevels = null;
	}
	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(final PlanningGraph graph) {
		return graph.leafNodes;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		return createKey(this.request);
	}

	/**
	 * Creates a key for the given prefetch request. The key uniquely identifies a
	 * {@link DatabaseNode} instance.
	 *
	 * @param request A {@link DatabasePrefetchRequest}.
	 * @return The unique {@link PlanningGraph.DatabaseDependencyKey}.
	 */
	public static PlanningGraph.DatabaseDependencyKey createKey(final DatabasePrefetchRequest request) {
		// Only the base store, the fields and the condition form the key, so two requests that
		// differ only in their measures map to the same node.
		return new PlanningGraph.DatabaseDependencyKey(request.baseStore, request.fields, request.condition);
	}

	/**
	 * Sets the levels to use to partition the query.
	 * @param partitioningLevels Levels to use
	 * @return this
	 */
	public DatabaseNode setPartitioningLevels(final Collection<ILevelInfo> partitioningLevels) {
		this.partitioningLevels = partitioningLevels;
		return this;
	}

	/**
	 * Sets the partitioning of the node and the store field mapping (see {@link #storeFieldMapping}
	 * field Javadoc) computed in the {@link PlanningGraph}.
	 *
	 * @param newPartitioning the partitioning of the store
	 * @param storeFieldMapping The relative index of the fields
	 * @return this
	 */
	public DatabaseNode setMiddlePartitioning(
			final IPartitioningSnapshot newPartitioning,
			final TIntIntMap storeFieldMapping) {
		this.middlePartitioning = newPartitioning;
		this.storeFieldMapping = storeFieldMapping;
		return this;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return this.middlePartitioning;
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			int locationIndex,
			ICubeFilter cubeFilter,
			PlanningGraph graph) {
		return Collections.emptyList();
	}

	/** @return the levels used in the middle partitioning */
	public Collection<ILevelInfo> getPartitioningLevels() {
		return this.partitioningLevels;
	}

	@Override
	public void acceptVisitor(
			final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			final IGraphVisitor.IVisitorContext<ADependencyNode> context) {
		visitor.visitDatabaseNode(this, context);
	}

	@Override
	public boolean equals(final Object o) {
		// Equality follows the dependency key only, so that nodes built from equivalent requests
		// are treated as one node in hashed collections.
		if (this == o) {
			return true;
		} else if (o == null || this.getClass() != o.getClass()) {
			return false;
		}
		final DatabaseNode that = (DatabaseNode) o;
		return this.getDependencyKey().equals(that.getDependencyKey());
	}

	@Override
	public int hashCode() {
		return this.getDependencyKey().hashCode();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()
				+ "{request= "
				+ this.request
				+ ", partitioning= "
				+ this.middlePartitioning
				+ "}";
	}

	/** @return the prefetch request of this node */
	public DatabasePrefetchRequest getRequest() {
		return this.request;
	}

	/** @return the mapping between the general field index and the index in the store's rows */
	public TIntIntMap getStoreFieldMapping() {
		return this.storeFieldMapping;
	}

	/**
	 * Generate a prepared query from the prefetch request and store it.
	 *
	 * @param queryManager the query manager
	 */
	public void updateCompiledQuery(final IInternalQueryManager queryManager) {
		// Each requested field is aliased by its own expression, and the group-by uses these
		// fields in request order.
		final List<AliasedField> groupByFields = this.request.fields.stream()
				.map(p -> AliasedField.create(DeprecatedDatabaseApi.getExpression(p), p))
				.toList();

		// Duplicates are removed first because toMap throws on a repeated key, and a field name
		// may be both a group-by field and a measure field.
		final Map<String, String> mapping = getFields()
				.stream()
				.distinct()
				.collect(Collectors.toMap(Function.identity(), Function.identity()));

		final List<IAggregatedElement> aggregations = getMeasures()
				.stream()
				.map(new MeasureToAggregationConverter(mapping))
				.toList();

		// A request without a condition is run over every record by using the always-true
		// condition.
		final ICondition condition =
				Objects.requireNonNullElseGet(this.request.condition, () -> BaseConditions.TRUE);

		this.compiledQuery = queryManager.aggregateQuery()
				.forTable(this.request.baseStore)
				.withCondition(condition)
				.aggregate(aggregations)
				.groupBy(groupByFields)
				.compile();
	}

	private List<String> getFields() {
		final List<String> fields = new ArrayList<>();
		for (final FieldPath field : this.request.fields) {
			fields.add(DeprecatedDatabaseApi.getExpression(field));
		}
		for (final IJoinMeasure measure : this.request.measures) {
			fields.add(measure.getFieldName());
		}
		return fields;
	}

	private Collection<IAggregatedMeasure> getMeasures() {
		// if there is not join measure, there must be another kind to measure to perform the group by
		if (this.request.measures.isEmpty()) {
			return List.of(new ContributorsCountMeasure());
		}
		// This makes a copy, so later changes to the request's measures do not affect an already
		// compiled query.
		return List.copyOf(this.request.measures);
	}

	/**
	 * Gets the record format for the result of {@link #getCompiledQuery()}.
	 *
	 * @return The query's result {@link IRecordFormat record format}.
	 */
	public IRecordFormat getRequestRecordFormat() {
		return this.compiledQuery.getQueryResultFormat().getDictionarizedRecordFormat();
	}

	public IPartitioningSnapshot getRequestPartitioning(
			final IInternalDatabaseVersion databaseVersion) {
		// The query partitioning is combined with the highest partition id the runner reports for
		// this compiled query.
		final int maxPartitionId = databaseVersion.getQueryRunner().getMaxPartitionId(this.compiledQuery);
		return PartitioningSnapshot.from(
				this.compiledQuery.getUnderlyingQuery().getPartitioning(),
				maxPartitionId);
	}

	public INumaNodeSelector getNumaNodeSelector() {
		return this.compiledQuery.getUnderlyingQuery().getNumaNodeSelector();
	}
}
