package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.AtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslation;
import com.ixdaro.activepivot.sql.private_.calcite.condition.ConditionTranslationContext;
import com.ixdaro.activepivot.sql.private_.calcite.condition.SubQueryEvaluator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexSlot;

/**
 * Folds the whole chain of Atoti-convention nodes into one node, replaying them bottom-up in
 * implement() to build the parameters of a single cube query.
 */
public class AtotiEngine extends AbstractRelNode implements AtotiRel {

	/** All nodes managed by the {@link AtotiEngine}, i.e. all Atoti-convention nodes. */
	private final List<AtotiRel> atotiNodes;

	/** The physical table used in the query */
	@Getter
	private final RelOptTable table;

	/** The Atoti table used in the query */
	private final AtotiTable atotiTable;

	/** The snapshot on the Atoti context values */
	private final IContextSnapshot contextSnapshot;

	/** The query condition translations of {@link AtotiFilter}, if any. */
	private List<ConditionTranslation<?>> conditionTranslations;

	/** The fields of the table used in the query */
	private final List<String> originalAtotiFields;

	/** The fields of the table after all different nodes are applied. */
	private List<String> atotiFields;

	@Setter
	private QueryInterrupter interrupter;

	/** The calls to COUNT DISTINCT, if any. */
	private List<List<String>> countDistinctCalls;

	/** Whether this is a distinct call on level values. */
	private boolean isDistinctLevelValues;

	/** Offset of the rows returned in the query. */
	private int offset;

	/**
	 * Limit of the number of rows returned in the query.
	 */
	private int limit;

	/**
	 * Creates an {@link AtotiEngine}.
	 *
	 * @param cluster     the cluster within which this rel exists
	 * @param traits      the traits of this {@link AtotiEngine}
	 * @param input       the top-level Atoti-convention node that {@link AtotiEngine} will manage.
	 */
	public AtotiEngine(
			RelOptCluster cluster,
			RelTraitSet traits,
			AtotiRel input
	) {
		super(cluster, traits);
		atotiNodes = collectAtotiNodesBottomUp(input);

		// The bottom node must be the table scan; collectAtotiNodesBottomUp puts it first, and any
		// other node type there fails this cast.
		final AtotiTableScan tableScan = (AtotiTableScan) atotiNodes.getFirst();
		table = Objects.requireNonNull(tableScan.getTable());
		atotiTable = table.unwrap(AtotiTable.class);
		// atotiFields is rewritten by each node during implement(), so the scan's field names are
		// frozen separately in originalAtotiFields.
		atotiFields = table.getRowType().getFieldNames();
		originalAtotiFields = List.copyOf(atotiFields);
		contextSnapshot = extractContextSnapshot();

		// The engine exposes the row type of the top managed node, not of the scan, since it
		// stands in for the whole chain.
		rowType = input.getRowType();
	}

	/** Simply returns the input of the bottom node. */
	@Override
	public List<RelNode> getInputs() {
		// The engine replaces every managed node, so its inputs are those below the chain, that
		// is, those of the scan.
		return atotiNodes.getFirst().getInputs();
	}

	/**
	 * Returns all nodes having an Atoti convention in the tree.
	 *
	 * @param root The starting root
	 * @return The list of all Atoti nodes
	 */
	public static List<AtotiRel> collectAtotiNodesBottomUp(RelNode root) {
		final LinkedList<AtotiRel> result = new LinkedList<>();
		// Walks only single-input chains; a node with zero or several inputs ends the walk, so
		// anything below a join is never collected.
		for (RelNode current = root; current != null; current = current.getInputs().size() == 1 ? CalciteNodeUtil.toActualInput(current.getInput(0)) : null) {
			if (current instanceof AtotiRel atotiRel) {
				// Prepending reverses the walk, so the result runs from the scan up to the root.
				result.addFirst(atotiRel);
			}
		}
		return result;
	}

	/**
	 * Retrieves the snapshot corresponding to the underlying query's cube.
	 *
	 * @return the snapshot on the queried cube
	 */
	private IContextSnapshot extractContextSnapshot() {
		final Map<String, IContextSnapshot> contextSnapshots = ((AtotiSqlExecutor.AtotiMetadataProvider) Objects.requireNonNull(getCluster().getMetadataProvider())).getContextSnapshots();
		final List<String> qualifiedName = table.getQualifiedName();
		// The last part of the qualified table name is used as the cube name; an unknown cube
		// yields a null snapshot.
		final String cubeName = qualifiedName.getLast();
		return contextSnapshots.get(cubeName);
	}

	/** An {@link AtotiEngine} is not meant to be copied, i.e. used during planning. */
	@Override
	public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
		throw new IxdaRoRuntimeException("An AtotiEngine node is not meant to be copied, i.e. used during planning.");
	}

	/**
	 * Traverses the given plan to build query parameters.
	 */
	public void implement() {
		// Resets from the scan fields so that calling implement() twice does not apply projections
		// on top of already projected fields.
		atotiFields = new ArrayList<>(originalAtotiFields);

		// Order matters: each handler resolves column indices against atotiFields as left by the
		// nodes below it.
		for (AtotiRel atotiNode : atotiNodes) {
			if (atotiNode instanceof AtotiProject atotiProject) {
				handleAtotiProject(atotiProject);
			}
			if (atotiNode instanceof AtotiFilter atotiFilter) {
				handleAtotiFilter(atotiFilter);
			}
			if (atotiNode instanceof AtotiAggregate atotiAggregate) {
				handleAtotiAggregate(atotiAggregate);
			}
			if (atotiNode instanceof AtotiLimit atotiLimit) {
				handleAtotiLimit(atotiLimit);
			}
		}
		buildQueryParameters();
	}

	/**
	 * Updates the fields of the current physical plan if the node is a projection on the columns.
	 *
	 * @param atotiProject the {@link AtotiProject} node
	 */
	private void handleAtotiProject(final AtotiProject atotiProject) {
		updateAtotiFields(atotiProject.getProjects());
	}

	/**
	 * Updates the query condition translations if the {@code filter} node represents a filter on a level and/or a measure.
	 *
	 * @param atotiFilter the {@link AtotiFilter} node representing an Atoti filter
	 */
	private void handleAtotiFilter(final AtotiFilter atotiFilter) {
		// Fields that are not levels map to null here, keeping positions aligned with the filter's
		// input indices.
		final List<ILevelInfo> currentLevels = atotiFields.stream().map(atotiTable::retrieveLevelInfo).toList();
		final ConditionTranslationContext translationContext = new ConditionTranslationContext(
				currentLevels,
				level -> PivotUtils.retrieveLevelMembers(level, atotiTable.getPivot().getHead()),
				new SubQueryEvaluator(getMetadataProvider().getQueryExecutor()),
				this::getDynamicParameterValue,
				level -> PivotUtils.isLevelFromASlicingHierarchy(level, atotiTable.getPivot().getHead())
		);
		// Only the last filter in the chain is kept, since each call replaces the previous
		// translations.
		conditionTranslations = atotiFilter.translate(translationContext);
	}

	/**
	 * Records the COUNT DISTINCT calls and whether the {@code aggregate} node is a distinct on level values, and updates
	 * the fields of the current physical plan for other aggregations.
	 *
	 * @param atotiAggregate the {@link AtotiAggregate} node representing an Atoti aggregation
	 */
	private void handleAtotiAggregate(final AtotiAggregate atotiAggregate) {
		// Each COUNT DISTINCT is stored as the field names of its arguments, resolved before
		// atotiFields is rewritten below.
		countDistinctCalls = atotiAggregate.getCountDistinctCalls().stream().map(callIndices -> callIndices.stream().map(atotiFields::get).toList()).toList();
		// A GROUP BY without aggregate calls, as in SELECT DISTINCT, reads level members rather
		// than aggregated values.
		isDistinctLevelValues = (atotiAggregate.getGroupCount() > 0) && (atotiAggregate.getAggCallList().isEmpty());
		// Handling the grouping conditions.
		if (countDistinctCalls.isEmpty() && !atotiAggregate.getAggCallList().isEmpty()) {
			final List<String> aggregateFields = new ArrayList<>();
			for (int groupField : atotiAggregate.getGroupSet()) {
				aggregateFields.add(atotiFields.get(groupField));
			}
			for (AggregateCall aggCall : atotiAggregate.getAggCallList()) {
				// COUNT(*) has no argument and maps to the contributors count measure; otherwise
				// only the first argument is kept.
				aggregateFields.add(aggCall.getArgList().isEmpty() ? "contributors.COUNT" : atotiFields.get(aggCall.getArgList().getFirst()));
			}
			// Output order follows the aggregate's row type: group keys first, then one field per
			// call.
			atotiFields = aggregateFields;
		}
	}


	/**
	 * Set the limit and offset of the query.
	 *
	 * @param atotiLimit the node representing an Atoti limit
	 */
	private void handleAtotiLimit(final AtotiLimit atotiLimit) {
		// The planner gives an unbounded limit infinite cost, so a missing fetch here means the
		// plan was built in an unexpected way.
		if (atotiLimit.getFetch() == null) {
			throw new IxdaRoRuntimeException("A limit must be present in a query on all Atoti fields.");
		}

		limit = RexLiteral.intValue(atotiLimit.getFetch());
		// With no OFFSET clause, the offset defaults to 0.
		offset = atotiLimit.getOffset() == null ? 0 : RexLiteral.intValue(atotiLimit.getOffset());
	}

	/**
	 * Updates the fields of the current physical plan using the provided projections.
	 *
	 * @param projects the projections
	 */
	private void updateAtotiFields(final List<RexNode> projects) {
		// Only plain column references are accepted; any computed expression fails the cast with a
		// ClassCastException.
		atotiFields = projects.stream()
				.map(RexInputRef.class::cast)
				.map(RexSlot::getIndex)
				.map(atotiFields::get)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Returns the names of the queried levels.
	 *
	 * @return the queried levels
	 */
	private List<String> getLevelNames() {
		// Duplicate fields, for example one column selected twice, are listed once.
		return atotiFields.stream()
				.filter(levelName -> atotiTable.retrieveLevelInfo(levelName) != null)
				.distinct()
				.toList();
	}

	/**
	 * Returns the names of the queried measures.
	 *
	 * @return the queried measures
	 */
	private List<String> getMeasureNames() {
		return atotiFields.stream()
				.filter(atotiTable.getMeasures()::containsKey)
				.distinct()
				.toList();
	}

	/**
	 * Builds and registers the query parameters in the {@link AtotiQueryParametersRegistry}.
	 */
	public void buildQueryParameters() {
		// Tells the executor whether Calcite still processes rows above the engine.
		final boolean hasEnumerableNodes = ((AtotiSqlExecutor.AtotiMetadataProvider) getCluster().getMetadataProvider()).isPhysicalPlanWithEnumerableNodes();
		final AtotiQueryParameters queryParameters = new AtotiQueryParameters(
				getSqlQuery(),
				getLevelNames(),
				getMeasureNames(),
				atotiFields,
				Objects.requireNonNullElse(conditionTranslations, List.of()),
				contextSnapshot,
				interrupter,
				Objects.requireNonNullElse(countDistinctCalls, List.of()),
				isDistinctLevelValues,
				limit,
				offset,
				hasEnumerableNodes
		);
		// Parameters are looked up by query ID at execution time; the registry keeps them until
		// unregister is called.
		AtotiQueryParametersRegistry.register(getQueryId(), queryParameters);
	}
}
