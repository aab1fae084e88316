package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.PrimitiveRetrievalExporter;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.CycleDetectionGraphVisitor;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphCachePlanner;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphFinalizerPlanner;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphInitialPlanner;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphPartitioningPicker;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphPrimitiveMerger;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphPrinter;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphRangeSharingPlanner;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * Class responsible for building a retrieval planning graph.
 *
 * @see PlanningGraph
 * @see ActivePivotAggregatesRetriever
 */
@Getter
public class PlanningGraphBuilder {
	/**
	 * The graph that the builder builds.
	 */
	protected final PlanningGraph graph;

	/**
	 * Constructor.
	 *
	 * @param retriever The retriever linked to the graph.
	 */
	public PlanningGraphBuilder(final ActivePivotAggregatesRetriever retriever) {
		this.graph = retriever.createGraph();
	}

	/**
	 * Constructor from a planning graph object.
	 *
	 * @param graph The base graph.
	 */
	protected PlanningGraphBuilder(final PlanningGraph graph) {
		this.graph = graph;
	}

	/**
	 * Performs initial planning of the primitives.
	 *
	 * @param retrievalDescriptions Descriptions of the queries.
	 * @param measuresProvider      The topmost dependency for all the retrievals.
	 */
	public void performInitialPlanning(
			final Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions,
			final IInternalMeasuresProvider measuresProvider) {
		new PlanningGraphInitialPlanner(this.graph).planRetrievals(retrievalDescriptions, measuresProvider);
	}

	/**
	 * Performs the final planning of the nodes.
	 */
	public void completePlanning() {
		// A first cycle check runs before any rewriting so a cycle in the initial plan is reported
		// before later stages walk the graph.
		checkForCycles();
		new PlanningGraphFinalizerPlanner(this.graph).finalizeAggregationNodesPlanning();

		// Merging runs after aggregation nodes are finalized and before cache and range sharing,
		// so those later stages see the merged primitives.
		mergePrimitiveRetrievals();

		useCache();
		applyRangeSharing();

		// Cache and range-sharing rewrites can add edges, so cycles are checked again before
		// provider selection, which turns primitive nodes into sharded or unsharded ones.
		checkForCycles();
		selectProvidersAndPartitioning();

		// Export runs last so it reports the primitive retrievals as they were finally planned.
		exportPrimitiveQueries();
	}

	/**
	 * Checks whether the built graph is valid or not.
	 *
	 * @throws IllegalStateException if the graph contains at least one cycle
	 * @see PlanningGraph#getGraphSizeUpperBound()
	 */
	public void checkForCycles() throws IllegalStateException {
		// Checks for cycles
		if (!this.graph.getConfiguration().isCycleDetectionEnabled()) {
			return;
		}
		final CycleDetectionGraphVisitor visitor = new CycleDetectionGraphVisitor();
		try {
			// The visitor is given an upper bound on graph size; exceeding it during the walk is
			// treated like finding a cycle.
			this.graph.visitFromRoots(visitor, this.graph.getGraphSizeUpperBound());
		} catch (final IllegalStateException exception) {
			final int[] cycle = visitor.getCycle();
			final StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("Planning Graph cycle contains: ");
			// Node keys are appended one after another without a separator.
			for (final int nodeIdentifier : cycle) {
				messageBuilder.append(this.graph.getNodeKey(nodeIdentifier));
			}
			throw new IllegalStateException(messageBuilder.toString(), exception);
		}
	}

	/**
	 * Applies range sharing.
	 */
	public void applyRangeSharing() {
		// A limit of zero or below turns range sharing off.
		if (this.graph.retriever.getRangeSharingLimit() > 0) {
			new PlanningGraphRangeSharingPlanner(this.graph.retriever).planRangeSharing();
		}
	}

	/**
	 * Merges equivalent primitive nodes when possible.
	 */
	public void mergePrimitiveRetrievals() {
		new PlanningGraphPrimitiveMerger(this.graph).mergePrimitives();
	}

	/**
	 * Optimizes the graph with the aggregates cache, if there is one and it is not discarded.
	 */
	private void useCache() {
		final IAggregatesCache<ICachedAggregates> cache = this.graph.aggregatesCache;
		if (cache != null) {
			// The read lock is held across the discarded check and the whole optimization so the
			// cache cannot be discarded in the middle; the early return still releases it through
			// finally.
			cache.acquireReadLock();
			try {
				if (cache.isDiscarded()) {
					return;
				}
				new PlanningGraphCachePlanner(this.graph, cache).optimizeWithCache();
			} finally {
				cache.releaseReadLock();
			}
		}
	}

	/**
	 * Selects the best partitioning and provider for all database nodes and at the same time calculates the best
	 * partitioning for post processors.
	 */
	protected void selectProvidersAndPartitioning() {
		new PlanningGraphPartitioningPicker(this.graph).perform();
	}

	/**
	 * Calls the callback of the primitive retrieval exporter if present.
	 */
	private void exportPrimitiveQueries() {
		final PrimitiveRetrievalExporter exporter = this.graph.getConfiguration().getPrimitiveRetrievalExporter();
		if (exporter == null) {
			return;
		}
		final var primitiveRetrievalAccumulator = new PrimitiveRetrievalAccumulator();
		primitiveRetrievalAccumulator.visit(this.graph);
		final List<IPrimitiveRetrievalExporter.PrimitiveRetrieval> primitiveQueries = primitiveRetrievalAccumulator.getBuffer();
		exporter.exportAll(primitiveQueries);
	}

	/**
	 * Prints the planning graph.
	 */
	protected void printPlanningGraph() {
		// Locking on the class serializes printing across all graphs so outputs from concurrent
		// queries do not interleave.
		synchronized (PlanningGraph.class) {
			new PlanningGraphPrinter(this.graph).print();
		}
	}
}
