package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.QueryPlan;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalGraphVisitor;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A visitor of a retrievals graph.
 *
 * It collects information on the {@link IAggregatesRetrieval retrievals} that will be run to answer a query. If the
 * query is explained after run completion, it also collects information on the run duration of each of the
 * retrievals.
 *
 */
public class ExecutionGraphExporter implements IRetrievalGraphVisitor<ExecutionGraphExporter.Context> {

	/** The already visited (and created) retrievals */
	protected final IWritableDictionary<RetrievalKey> visitedRetrievals = new Dictionary<>();
	/** The already visited (and created) database retrievals */
	protected final IWritableDictionary<DatabaseRetrievalKey> visitedDatabaseRetrievals = new Dictionary<>();

	/** The query plan to fill */
	protected final IQueryPlan plan;

	/** If the query is explained after run completion, the time when the run began */
	protected final long executionStartTime;
	/** If true, only fills the summary statistics of the plan, not the full list of retrievals */
	protected final boolean queryPlanSummary;

	/**
	 * Constructor
	 *
	 * @param plan the query plan to fill
	 * @param executionStartTime if the query is explained after run completion, the time when the run began
	 * @param queryPlanSummary if true, only fills the summary statistics of the plan, not the full list of retrievals
	 */
	public ExecutionGraphExporter(IQueryPlan plan, long executionStartTime, boolean queryPlanSummary) {
		this.plan = plan;
		this.executionStartTime = executionStartTime;
		this.queryPlanSummary = queryPlanSummary;
	}

	/**
	 * Fills the given query plan by visiting the retrievals of the retriever.
	 *
	 * @param retriever entry point to visit the retrievals
	 * @param plan the query plan to fill
	 * @param executionStartTime if the query is explained after run completion, the time when the run began
	 * @param queryPlanSummary if true, only fills the summary statistics of the plan, not the full list of retrievals
	 * @return the query plan
	 */
	public static IQueryPlan buildCurrentPlan(
			final ActivePivotAggregatesRetriever retriever,
			final IQueryPlan plan,
			long executionStartTime,
			boolean queryPlanSummary) {
		final ExecutionGraphExporter exporter = new ExecutionGraphExporter(plan, executionStartTime, queryPlanSummary);
		exporter.doBuildRetrievalsDetail(retriever);
		return plan;
	}

	/**
	 * Visit the tree and map each node to a detailed retrieval that will be stored in the query plan.
	 *
	 * @param retriever entry point to visit the retrievals
	 */
	protected void doBuildRetrievalsDetail(final ActivePivotAggregatesRetriever retriever) {
		// Start from the roots
		retriever.visitFromRoots(this, -1);
	}

	@Override
	public void visitPrimitiveRetrieval(IPrimitiveRetrieval retrieval, Context ctx) {
		doVisitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitPostProcessedRetrieval(IPostProcessedRetrieval retrieval, Context ctx) {
		doVisitRetrieval(retrieval, ctx);
	}

	@Override
	public void visitDatabaseRetrieval(IDatabaseRetrieval retrieval, Context ctx) {
		doVisitDatabaseRetrieval(retrieval, ctx);
	}

	/**
	 * Visit a retrieval
	 * @param retrieval the retrieval to visit
	 * @param ctx the visitor context
	 */
	protected void doVisitRetrieval(IAggregatesRetrieval retrieval, Context ctx) {
		// Every node is linked to the id of its parent
		final int parentNodeId = ctx.getParentNodeId();
		// Size before mapping: a dictionary hands out ids 0, 1, 2… in insertion order, so a new
		// key gets exactly the previous size (e.g. size 3 gives id 3) while a known key gets a
		// smaller id.
		final int visitedRetrievalsSize = this.visitedRetrievals.size();
		final int retrId = this.visitedRetrievals.map(new RetrievalKey(retrieval));
		// Equality with the old size is the only sign that this retrieval is seen for the first
		// time in the graph.
		final boolean notVisited = retrId == visitedRetrievalsSize;

		// Children are taken only on the first visit, so a retrieval shared by several parents has
		// its subtree walked once; later visits only add an edge.
		Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;

		// The substitute is used for the filter, the plan entry and the summary, while the id
		// stays the one of the original retrieval.
		final IAggregatesRetrieval typedRetrieval = substituteNoOpWithTypedRetrievalIfNeeded(retrieval);
		if (!this.queryPlanSummary) {
			if (notVisited) {
				// Filter ids index the plan's filter list, so equal filters across retrievals
				// share one id.
				final int filterId = getOrAddFitler(typedRetrieval.getFilter());
				final IAggregateRetrievalInfo retr;
				// Retrievals without measures, including placeholders with no typed sibling, are
				// recorded as placeholder info rather than built.
				if (typedRetrieval.getMeasures() != null && !typedRetrieval.getMeasures().isEmpty()) {
					retr = typedRetrieval.buildRetrieval(retrId, filterId, this.executionStartTime);
				} else {
					retr = new NoOpAggregateRetrievalInfo(retrId, typedRetrieval, filterId);
				}
				this.plan.getRetrievals().add(retr);
			}
			// Runs on every visit, also repeated ones, so each parent of a shared retrieval gets
			// its own edge.
			addDependency(retrId, parentNodeId);
		}
		// Summary statistics are counted once per distinct retrieval, in both summary and full
		// mode.
		if (notVisited) {
			((QueryPlan) this.plan).updateSummary(typedRetrieval);
		}
		if (children != null && !children.isEmpty()) {
			// The context handed to the children carries this retrieval's id as their parent id.
			ctx.setParentNodeId(retrId);
			ctx.visitNext(children);
		}
	}

	/**
	 * Leaf node of the retrievals tree may be {@link NoOpPrimitiveAggregatesRetrieval}. These are placeholders
	 * that may have no information regarding measures. To fill the tree as much as possible, a leaf
	 * may be substituted with any of it siblings that is not a {@link NoOpPrimitiveAggregatesRetrieval}.
	 * 
	 * @param retrieval the retrieval to possibly substitute
	 * @return the retrieval substitute if needed
	 */
	protected static IAggregatesRetrieval substituteNoOpWithTypedRetrievalIfNeeded(IAggregatesRetrieval retrieval) {
		// The substitute is the first typed sibling in array order; when all siblings are
		// placeholders the retrieval itself is kept.
		if (retrieval instanceof NoOpPrimitiveAggregatesRetrieval) {
			IAggregatesRetrieval[] siblings = retrieval.getExecutionPlan().getSiblings(retrieval);
			return Arrays
					.stream(siblings)
					.filter(r -> !(r instanceof NoOpPrimitiveAggregatesRetrieval))
					.findFirst()
					.orElse(retrieval);
		}
		return retrieval;
	}

	/**
	 * Visit a database retrieval
	 * @param retrieval the retrieval to visit
	 * @param ctx the visitor context
	 */
	protected void doVisitDatabaseRetrieval(IDatabaseRetrieval retrieval, Context ctx) {
		// Every node is linked to the id of its parent
		final int parentNodeId = ctx.getParentNodeId();
		// Database retrievals use their own dictionary, so their ids are a separate numbering from
		// aggregate retrieval ids and may overlap them.
		final int visitedRetrievalsSize = this.visitedDatabaseRetrievals.size();
		final int retrId = this.visitedDatabaseRetrievals.map(DatabaseRetrievalKey.fromRetrieval(retrieval));
		final boolean notVisited = retrId == visitedRetrievalsSize;

		Collection<? extends IRetrieval> children = notVisited ? retrieval.getSubtaskRetrievalsToPrint() : null;

		if (!this.queryPlanSummary) {
			if (notVisited) {
				// Database retrievals are built with -1 as filter id, no entry being added to the
				// filter list for them.
				final IDatabaseRetrievalInfo retr = retrieval.buildRetrieval(retrId, -1, this.executionStartTime);
				this.plan.getDatabaseRetrievals().add(retr);
			}
			// Database edges go in a separate map keyed by the parent's aggregate retrieval id.
			addExternalDependency(retrId, parentNodeId);
		}
		if (notVisited) {
			((QueryPlan) this.plan).updateSummary(retrieval);
		}
		// Children of a database retrieval are given the database id as parent id, which is read
		// against the aggregate id space by the next visit.
		if (children != null && !children.isEmpty()) {
			ctx.setParentNodeId(retrId);
			ctx.visitNext(children);
		}
	}


	/**
	 * Fill the dependencies map
	 *
	 * @param retrId current retrieval id
	 * @param parentNodeId the parent of the node visited
	 */
	protected void addDependency(int retrId, int parentNodeId) {
		final Map<Integer, Set<Integer>> dependencies = this.plan.getDependencies();
		// The HashSet argument is only an initial capacity; the id is added on the next line, so
		// the set always holds at least one element.
		dependencies.computeIfAbsent(parentNodeId, k -> new HashSet<>(retrId));
		dependencies.get(parentNodeId).add(retrId);
	}

	/**
	 * Fill the database dependencies map
	 *
	 * @param retrId the id of the database retrieval
	 * @param parentNodeId the parent of the node visited
	 */
	protected void addExternalDependency(int retrId, int parentNodeId) {
		final Map<Integer, Set<Integer>> dependencies = this.plan.getDatabaseDependencies();
		dependencies.computeIfAbsent(parentNodeId, k -> new HashSet<>(retrId));
		dependencies.get(parentNodeId).add(retrId);
	}

	/**
	 * Get the id of a filter in the plan. If it does not already exist, it is created.
	 *
	 * @param currentFilter the filter to look for
	 *
	 * @return the filter id
	 */
	protected int getOrAddFitler(ICubeFilter currentFilter) {
		final List<ICubeFilter> filters = this.plan.getQueryFilters();
		// Lookup is linear and uses the filters' equals, so equal but distinct filter instances
		// get one id.
		int id = filters.indexOf(currentFilter);
		if (id == -1) {
			// A new filter's id is the list size before appending, keeping id equal to its index.
			id = filters.size();
			filters.add(currentFilter);
		}
		return id;
	}

	/** Context for {@link ExecutionGraphExporter} */
	protected class Context extends IGraphVisitor.AVisitorContextWithArgs<IRetrieval> {

		/**
		 * Constructor.
		 */
		public Context(final ExecutionGraphExporter visitor, final Object[] defaultArgs) {
			// 1 arg: Id of the parent (Integer)
			super(visitor, 1, defaultArgs);
		}

		/**
		 * @return the id of the parent of the node currently visited
		 */
		public int getParentNodeId() {
			// The roots are visited with -1 as parent id, so root retrievals are listed under key
			// -1 in the dependency maps.
			return (int) this.args[0];
		}

		/**
		 * Sets the id of the parent of the node currently visited
		 * @param parentNodeId the id of this parent
		 */
		public void setParentNodeId(int parentNodeId) {
			this.args[0] = parentNodeId;
		}

		@Override
		public void visitNext(Collection<? extends IRetrieval> nodes) {
			// Retrieves the parent's id from the parent's context
			this.args[0] = getParentNodeId();
			super.visitNext(nodes);
		}

	}

	@Override
	public Context createContext(Object... args) {
		return new Context(this, args);
	}
}
