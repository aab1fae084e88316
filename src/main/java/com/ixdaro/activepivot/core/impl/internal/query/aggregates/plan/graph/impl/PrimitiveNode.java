package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.IHavePartitioningLevels;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Internal node representing a primitive retrieval, i.e. any kind of access relying on the {@link
 * IGlobalAggregateProviderVersion}.
 */
public class PrimitiveNode extends ARetrievalNode implements IHavePartitioningLevels {

	/** Set of primitive measures to retrieve. */
	protected final Collection<IMeasureMember> measures = new HashSet<>();

	protected final InternalLocationUtil.HasAnalysisLevelCoordinatesResult analysisCoords;

	/**
	 * The provider associated to this node, may be <code>null</code> until one is selected.
	 */
	@Getter
	@Setter
	private IGlobalAggregateProviderVersion selectedProvider = null;

	/**
	 * An explicitly set partitioning for this retrieval. Should be used only with the proper selected
	 * provider to avoid generating an inconsistent partitioning.
	 */
	@Setter
	private IPartitioningSnapshot explicitPartitioning = null;

	/** Levels used to partition the retrieval. */
	@Getter
	private final Collection<ILevelInfo> partitioningLevels = new ArrayList<>();

	/**
	 * Create an empty node, with no measure at all, for a retrieval access.
	 *
	 * @param scopeLocation the explicit location
	 * @param locationIndex the location index in {@link AggregatesQuery#getScope()}
	 * @param filter filter of the matching {@link GlobalAggregatesQuery}
	 * @param analysisCoords coordinates on the analysis hierarchies
	 * @param nodeIdentifier the identifier of this node for this query
	 */
	public PrimitiveNode(
		final IScopeLocation scopeLocation,
		final int locationIndex,
		final ICubeFilter filter,
		final InternalLocationUtil.HasAnalysisLevelCoordinatesResult analysisCoords,
		final int nodeIdentifier) {
		super(scopeLocation, locationIndex, filter, nodeIdentifier);
		this.analysisCoords = analysisCoords;
	}

	/**
	 * Utility constructor
	 *
	 * @param other existing node to clone
	 * @param nodeIdentifier new id to assign to the new node
	 */
	protected PrimitiveNode(final PrimitiveNode other, int nodeIdentifier) {
		super(other.scopeLocation, other.locationIndex, other.filter, nodeIdentifier);
		this.analysisCoords = other.analysisCoords;
		// Measures are copied into this node's own set; partitioning levels are not copied and
		// start empty.
		this.measures.addAll(other.measures);
		this.selectedProvider = other.selectedProvider;
		this.explicitPartitioning = other.explicitPartitioning;
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		return this.measures;
	}

	@Override
	protected PlanningGraph.IDependencyKey createDependencyKey() {
		return new PlanningGraph.PrimitiveDependencyKey(this.locationIndex, this.filter);
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// Primitive retrievals are always leaves; a child here breaks that invariant.
		assert this.children.isEmpty();
		return graph.leafNodes;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		if (this.explicitPartitioning != null) {
			// An explicitly set partitioning takes precedence over the provider's one
			return this.explicitPartitioning;
		}
		// Throws a NullPointerException when neither an explicit partitioning nor a provider has
		// been set.
		return this.selectedProvider.getPartitioningSnapshot();
	}

	@Override
	public void setPartitioningLevels(Collection<ILevelInfo> levels) {
		// Replaces rather than merges: earlier levels are dropped. Passing this node's own
		// collection would empty it.
		this.partitioningLevels.clear();
		this.partitioningLevels.addAll(levels);
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
		int locationIndex, ICubeFilter cubeFilter, final PlanningGraph graph) {
		// A primitive retrieval depends on nothing, so it requests no measures from other nodes.
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()
				+ " {location="
				+ this.scopeLocation
				+ ", measures="
				+ this.measures
				+ ", filter="
				+ this.filter
				+ ", provider="
				+ this.selectedProvider
				+ ", partitioning="
				+ (this.selectedProvider != null
						? this.getPartitioning()
						: "<not computed>")
				+ '}';
	}

	@Override
	public void acceptVisitor(
		final IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
		final IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitPrimitiveNode(this, ctx);
	}
}
