/*
 * Builds deduplicated keys that describe the top-level retrievals of a retriever's planning graph.
 * For every child of every root, it asks the root which measures are requested at that child's
 * location index and makes one key per measure. The key's partitioning starts from the child's own
 * partitioning, or NONE for an EmptyNode. It is then run through the partitionings of the
 * top-level execution plans whose providers contain that measure.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Helper class to extract basic values from a {@link PlanningGraph}.
 */
public class PlanningGraphUtils {

	private PlanningGraphUtils() {
	}

	/**
	 * Returns the {@link AggregatesRetrievalKey keys} corresponding to the "top nodes" of the given
	 * planning graph.
	 */
	public static Collection<AggregatesRetrievalKey> getTopNodesAsRetrievalKeys(final ActivePivotAggregatesRetriever retriever) {
		// A HashSet, together with the Lombok-generated equals and hashCode of the key, collapses
		// identical keys that come from several roots or children.
		final Collection<AggregatesRetrievalKey> topNodeKeys = new HashSet<>();

		// Every child of a root is cast to ARetrievalNode, so a child of any other type makes this
		// throw ClassCastException.
		retriever.getPlanningGraph().getRoots().forEach(r -> r
				.getChildren()
				.stream()
				.map(ARetrievalNode.class::cast)
				.forEach(node -> {
					r.getRequestedMeasures(node.getLocationIndex(), null, null).forEach(
							measure -> {
								topNodeKeys.add(createTopKeyForMeasure(measure, retriever, node));
							});
				}));

		return topNodeKeys;
	}

	protected static AggregatesRetrievalKey createTopKeyForMeasure(final IMeasureMember measure, final ActivePivotAggregatesRetriever retriever, final ARetrievalNode node) {
		// An EmptyNode does not use its own partitioning; NONE is the starting value for the
		// reduction instead.
		final IPartitioningSnapshot largestPartitioning = fetchLargestAvailablePartitioning(retriever, node instanceof EmptyNode ? PartitioningSnapshot.NONE : node.getPartitioning(), measure);
		// Keys built here always carry partition id 0.
		return new AggregatesRetrievalKey(
				node.getLocationIndex(),
				node.getFilter(),
				largestPartitioning,
				measure.getName(),
				0
		);
	}

	protected static IPartitioningSnapshot fetchLargestAvailablePartitioning(ActivePivotAggregatesRetriever retriever, final IPartitioningSnapshot basePartitioning, IMeasureMember measure) {
		// Only providers whose measures include this measure's name are kept; providers whose plan
		// lookup returns null are dropped later by the nonNull filter.
		final Collection<IMeasuresProvider> measuresProviders =
				retriever.getTopLevelExecutionPlans().keySet().stream().filter(mp -> mp.containsMeasure(measure.getName())).toList();

		// Each plan's partitioning replaces the running value when its algorithm is implied by the
		// running one's under the field identity mapping. With no matching plan, the base
		// partitioning is returned unchanged.
		return measuresProviders.stream()
				.map(x -> retriever.getTopLevelExecutionPlans().get(x))
				.filter(Objects::nonNull)
				.map(IExecutionPlan::getPartitioning)
				.reduce(
						basePartitioning,
						(largest, partitioning) ->
								//Pick the largest partitioning
								partitioning.getAlgorithm().isImpliedBy(largest.getAlgorithm(), retriever.getPartitioningFieldsIdentityMapping())
										? partitioning
										: largest);
	}

	/**
	 * Tests whether the given node is a leaf in the given planning graph.
	 */
	public static boolean isLeafNode(final ADependencyNode node, final PlanningGraph graph) {
		// containsValue walks the map's values, so the cost grows with the number of leaf nodes.
		return graph.leafNodes.containsValue(node);
	}

	@Getter
	@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
	@EqualsAndHashCode
	@ToString
	public static final class AggregatesRetrievalKey {

		int locationIndex;

		ICubeFilter cubeFilter;

		/** Identifies the measure retrieved by the query. */
		String measureName;

		IPartitioningSnapshot partitioning;

		int partitionId;

		public AggregatesRetrievalKey(final int locationIndex, final ICubeFilter cubeFilter, IPartitioningSnapshot partitioning, final String measure, int partitionId) {
			this.locationIndex = locationIndex;
			this.cubeFilter = cubeFilter;
			this.partitioning = partitioning;
			this.measureName = measure;
			this.partitionId = partitionId;
		}
	}
}
