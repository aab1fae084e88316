package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * A node which has received a {@link IAnalysisAggregationProcedure} to resolve. The database
 * retrieval node will be added as a child of the current {@link AggregationPlanningNode}.
 */
public class PrimitiveAggregationNode extends PrimitiveNode {

	protected IScopeLocation prefetchLocation;

	/** The location to use to retrieve the primitive measures. */
	private IScopeLocation underlyingScopeForPrimitives;

	/**
	 * The location to use to retrieve by reference the post-processed measures needed by some
	 * procedures.
	 */
	@Nullable
	private IScopeLocation underlyingScopeForPps;

	/**
	 * Identity-based set: hierarchies are matched by reference, not by equals. It only grows, so
	 * hierarchies found in earlier calls to updateScopes stay marked.
	 */
	private final Set<IHierarchy> ppBasedHierarchies =
        Collections.newSetFromMap(new IdentityHashMap<>());

	/** List of performed aggregations or post-calculations. */
	protected final List<IAnalysisAggregationProcedure<?>> aggregationProcedures;

	/** The filter to use to retrieve the primitive measures. */
	protected ICubeFilter underlyingFilter;

	/** The database requests list. */
	protected final Map<
			IAnalysisAggregationProcedure<?>, Map<String, DatabasePrefetchRequest>>
          databaseRequests;

	/** The partitioning this aggregation rests upon, materialized by what is forbidden. */
	protected IPartitioningSnapshot partitioning;

	/** Root node in charge of planning and scheduling the aggregation procedures. */
	@Setter
	@Getter
	protected AggregationPlanningNode planningRoot;

	/**
     * A set of measures which must be delivered by the underlying primitive retrieval node.
     */
	@Getter
	protected final Collection<IMeasureMember> underlyingMeasures = new HashSet<>();

	/**
	 * Builds a node for a given partitioned query
	 *
	 * @param scopeLocation the explicit location
	 * @param locationIndex the location index in {@link AggregatesQuery#getScope()}
	 * @param filter filter of the matching {@link GlobalAggregatesQuery}
	 * @param analysisCoords coordinates on the analysis hierarchies
	 * @param partitioningLevels The levels used to partition the retrieval
	 * @param nodeIdentifier the identifier of this node for this query
	 */
	public PrimitiveAggregationNode(
          final IScopeLocation scopeLocation,
          final int locationIndex,
          final ICubeFilter filter,
          final InternalLocationUtil.HasAnalysisLevelCoordinatesResult analysisCoords,
          final Collection<ILevelInfo> partitioningLevels,
          final int nodeIdentifier) {
		super(scopeLocation, locationIndex, filter, analysisCoords, nodeIdentifier);
		if (partitioningLevels != null) {
			this.setPartitioningLevels(partitioningLevels);
		}
		this.aggregationProcedures = new ArrayList<>();
		this.databaseRequests = new HashMap<>();
		this.underlyingFilter = filter;
	}

	@Override
	public IGlobalAggregateProviderVersion getSelectedProvider() {
		// Throws a NullPointerException while no primitive child has been attached yet.
		return this.getRetrievalNode().getSelectedProvider();
	}

	/**
	 * Get the partitioning set for this node.
	 *
	 * @return the partitioning
	 * @throws IllegalStateException if no partitioning has been set yet
	 */
	@Override
	public IPartitioningSnapshot getPartitioning() {
		// Unlike the parent's plain getter, an unset partitioning is an error here rather than a
		// null result.
		if (this.partitioning != null) {
			return this.partitioning;
		}
		throw new IllegalStateException(
				"Cannot get partitioning as the retrieval node is not defined yet");
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
          int locationIndex, ICubeFilter cubeFilter, final PlanningGraph graph) {
		// Measures are requested only for the cleansed underlying filter; any other filter gets
		// nothing.
		if (this.underlyingFilter.equals(cubeFilter)) {
			// Starts from a copy, so adding procedure and node measures does not alter
			// underlyingMeasures.
			final Collection<IMeasureMember> requestedMeasures = new HashSet<>(this.underlyingMeasures);
			this.aggregationProcedures.forEach(aggProc -> requestedMeasures.addAll(aggProc.getRequiredMeasures()));
			// Include the measures of this node as well
			requestedMeasures.addAll(this.measures);
			return requestedMeasures;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * @param partitioning partitioned to use
	 * @return the current node for fluent method chaining
	 */
	public PrimitiveAggregationNode setPartitioning(final IPartitioningSnapshot partitioning) {
		this.partitioning = partitioning;
		return this;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		return graph.intermediateNodes;
	}

	/**
	 * Get the location of the retrieval node in the {@link PlanningGraph}, after scopes computation.
	 *
	 * @return the planning location used by this aggregation node
	 */
	public IScopeLocation getPrefetchLocation() {
		return this.prefetchLocation;
	}

	/**
	 * @return the databaseRequests
	 */
	public Map<IAnalysisAggregationProcedure<?>, Map<String, DatabasePrefetchRequest>>
	getDatabaseRequests() {
		return databaseRequests;
	}

	/**
	 * @return the aggregationProcedures
	 */
	public List<IAnalysisAggregationProcedure<?>> getAggregationProcedures() {
		return aggregationProcedures;
	}

	/**
	 * Get the scope to use for underlying retrievals requirement.
	 *
	 * @return the scope to use
	 */
	public IScopeLocation getUnderlyingScope() {
		// Once any procedure relies on post-processed measures, their scope wins over the
		// primitive one.
		if (this.underlyingScopeForPps == null) {
			return this.underlyingScopeForPrimitives;
		} else {
			// Some procedures rely on post-processed measures, use the scope computed for them
			return underlyingScopeForPps;
		}
	}

	/**
	 * Compute the location to use for the prefetch and compute the set of hierarchies which could be
	 * cleaned.
	 *
	 * @param parts Scopes computed by the plugin.
	 * @param graph estimator to use to compute potential partitioning
	 * @param proceduresToConsider list of procedures for which the scopes are computed
	 * @return <tt>true</tt> if one of the scopes of the node has changed, <tt>false</tt> otherwise
	 */
	public boolean updateScopes(
          final AggregationNodeParts parts,
          final PlanningGraph graph,
          final Collection<? extends IAnalysisAggregationProcedure<?>> proceduresToConsider) {
		boolean changed = false;

		this.prefetchLocation = parts.prefetchLocation();
		final IScopeLocation defaultNewUnderlyingScope =
				graph.mapAndGetStandardLocation(parts.prefetchLocation(), null);
		// The primitive scope counts as changed whenever it differs from the previous one,
		// including on the first call when the previous one is null.
		if (!defaultNewUnderlyingScope.equals(this.underlyingScopeForPrimitives)) {
			changed = true;
			this.underlyingScopeForPrimitives = defaultNewUnderlyingScope;
		}
		for (final IAnalysisAggregationProcedure<?> procedureUsingPp : parts.postProcessedProcedures()) {
			this.ppBasedHierarchies.addAll(procedureUsingPp.getHandledHierarchies());
		}
		// Must run before the cleaned indexes are computed, since it can add hierarchies reached
		// transitively through other procedures.
		this.propagateCleaningOfHierarchies(proceduresToConsider);

		if (!this.ppBasedHierarchies.isEmpty()) {
			final Set<Integer> indexesOfHierarchiesToClean =
					this.ppBasedHierarchies.stream()
							// As hierarchies are iterated from index 1
							.map(h -> h.getOrdinal() - 1)
							.collect(Collectors.toSet());
			// Also compute the scope used for post-processed measures retrieval
			final IScopeLocation newScopeForPpBasedProcedures =
					graph.mapAndGetStandardLocation(prefetchLocation, indexesOfHierarchiesToClean);
			// Check whether the newly computed scope is "new" compared to the previous one. If not,
			// consider that the current node hasn't changed.
			if (!newScopeForPpBasedProcedures.equals(this.underlyingScopeForPps)) {
				this.underlyingScopeForPps = newScopeForPpBasedProcedures;
				changed = true;
			}
		}
		return changed;
	}

	private void propagateCleaningOfHierarchies(
			final Collection<? extends IAnalysisAggregationProcedure<?>> proceduresToConsider) {
		// Identify which hierarchies should be cleaned according to the existing procedures
		final Set<HierarchyIdentifier> ppBasedHierarchyIdentifiers =
				this.ppBasedHierarchies.stream()
						.map(IHierarchy::getHierarchyInfo)
						.map(IHierarchyInfo::getIdentifier)
						.collect(Collectors.toSet());

		// A single pass in the given order: a procedure marked later in the loop does not recheck
		// procedures already passed, so the result depends on this order.
		for (final IAnalysisAggregationProcedure<?> aggregationProcedure : proceduresToConsider) {
			// Check that a procedure does not use a hierarchy whose levels should be cleaned anyway
			final boolean containsPpBasedHierarchy =
					aggregationProcedure.getDescription().getUnderlyingLevels().stream()
							.map(LevelIdentifier::getHierarchy)
							.anyMatch(ppBasedHierarchyIdentifiers::contains);

			if (containsPpBasedHierarchy) {
				this.ppBasedHierarchies.addAll(aggregationProcedure.getHandledHierarchies());
				aggregationProcedure.getHandledHierarchies().stream()
						.map(IHierarchy::getHierarchyInfo)
						.map(IHierarchyInfo::getIdentifier)
						.forEach(ppBasedHierarchyIdentifiers::add);
			}
		}
	}

	/**
	 * Set a new filter
	 *
	 * @param filter filter to set
	 * @param graph the estimator
	 * @return true if the given filter was stored as is, false if it was cleansed
	 */
	public boolean setSubCubeFilter(
			final ICubeFilter filter, final PlanningGraph graph) {
		// Clean the filter from analysis-only hierarchies
		final IHierarchicalMapping hierMapping = graph.retriever.getHierarchicalMapping();
		// Returns false whenever analysis hierarchies had to be stripped, so the caller can tell
		// the filter was altered.
		this.underlyingFilter = CubeFilterUtil.cleanseFilterOfAnalysisHierarchies(filter, hierMapping);
		return this.underlyingFilter.equals(filter);
	}

	/**
	 * Move all children of {@link #planningRoot} to be the children of the current {@link
	 * PrimitiveAggregationNode}.
	 */
	public void includingPpPlan() {
		// Iterates over a copy because removeDependency changes the planning root's children
		// during the loop.
		final Collection<ADependencyNode> chidren = new ArrayList<>(this.planningRoot.children);
		for (final ADependencyNode child : chidren) {
			this.addDependency(child);
			this.planningRoot.removeDependency(child);
		}
		assert this.planningRoot.children.isEmpty();
		// The planning root is single use; calling this method again fails on a null root.
		this.planningRoot = null;
	}

	/**
	 * Get the {@link PrimitiveNode}.
	 *
	 * @return the first child node retrieving the underlying measures, or null if there is none
	 */
	public PrimitiveNode getRetrievalNode() {
		// Children are scanned in order, so with several primitive children only the first is
		// returned.
		for (final ADependencyNode child : this.children) {
			if (child instanceof PrimitiveNode) {
				return (PrimitiveNode) child;
			}
		}
		return null;
	}

	@Override
	public void acceptVisitor(
          final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
          final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitAggregationPrimitiveNode(this, ctx);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ "{location="
				+ scopeLocation
				+ ", prefetchLocation="
				+ this.prefetchLocation
				+ ", measures="
				+ measures
				+ ", filter="
				+ filter
				+ ", databaseRequests="
				+ databaseRequests
				+ '}';
	}

	/**
     * Transient node used to plan the aggregation procedures. Its children are later moved to the
     * owning {@link PrimitiveAggregationNode} (see {@link #includingPpPlan()}).
     */
	public static class AggregationPlanningNode extends ADependencyNode {

		/**
		 * A single shared key for every planning node; it is never stored, since getHoldingMap
		 * always throws.
		 */
		private static final PlanningGraph.IDependencyKey UNUSED_KEY = new PlanningGraph.IDependencyKey() {};

		protected AggregationPlanningNode(final int nodeIdentifier) {
			super(nodeIdentifier);
		}

		@Override
		protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
			throw new UnsupportedOperationException(
					"This node is only used for transient planning. It is not stored and have no key");
		}

		@Override
		protected PlanningGraph.IDependencyKey createDependencyKey() {
			return UNUSED_KEY;
		}

		@Override
		public IPartitioningSnapshot getPartitioning() {
			throw new UnsupportedOperationException(
					"This node is only used for transient planning. It has no partitioning");
		}

		@Override
		public Collection<? extends IMeasureMember> getRequestedMeasures(
            int locationIndex, ICubeFilter cubeFilter, final PlanningGraph graph) {
			throw new UnsupportedOperationException(
					"This node is only used for transient planning. It cannot perform planning of retrievals.");
		}

		@Override
		public void acceptVisitor(
				final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
				final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
			throw new UnsupportedOperationException("This node should never be visited");
		}

		@Override
		public String toString() {
			return "Transient aggregation node for join procedures. Will be replaced further in the planning.";
		}
	}

	/**
	 * Get the location to use for fetching underlying primitive measures.
	 *
	 * @return the location to use for the underlying primitive retrieval
	 */
	public IScopeLocation getUnderlyingScopeForPrimitives() {
		return this.underlyingScopeForPrimitives;
	}

	/**
	 * @return the filter to use for fetching sub-measures (primitive retrieval or post-processed
	 *     measures)
	 */
	public ICubeFilter getUnderlyingFilter() {
		return this.underlyingFilter;
	}

	public PlanningGraph.PrimitiveDependencyKey getUnderlyingPrimitiveKey() {
		// Built from this node's original filter, not the cleansed underlying filter.
		return new PlanningGraph.PrimitiveDependencyKey(locationIndex, filter);
	}

	@Override
	public PlanningGraph.IDependencyKey createDependencyKey() {
		// Same location and filter as the primitive key but a distinct key type, so both nodes can
		// coexist.
		return new PlanningGraph.PrimitiveAggregationDependencyKey(locationIndex, filter);
	}
}
