package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.CachedPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.IPlanningGraphVisitor;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PartitioningAwarePpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveAggregationNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.RootNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPpNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SharingPrimitiveNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.SimpleNoArgsVisitorContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * A {@link IPlanningGraphVisitor} that defines the partitionings required for Adaptive partitioning.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
class AdaptivePartitioningSelector implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

	private final IActivePivotVersion activePivotVersion;
	private final TObjectIntMap<ILevelInfo> levelsToPartitioningField;
	private final IPartitioningManager partitioningManager;

	/**
	 * Every key in a group maps to the same Set instance, which is what lets distinct() collapse
	 * the values to one entry per group.
	 */
	private final Map<PlanningGraph.IDependencyKey, Set<PlanningGraph.IDependencyKey>> dependencyGroups = new HashMap<>();
	/**
	 * Only leaf-like nodes are recorded here; keys absent from this map are skipped when
	 * collecting partitionings.
	 */
	private final Map<PlanningGraph.IDependencyKey, ADependencyNode> primitiveNodes = new HashMap<>();

	/**
	 * Filled once before the visit, from the levels map; read when sorting candidate fields.
	 */
	private final TIntIntMap fieldCardinality = new QIntIntHashMap();

	@Override
	public int getClassId() {
		return PlanningGraphPartitioningPicker.ADAPTIVE_PARTITIONING_SELECTOR_ID;
	}

	@Override
	public SimpleNoArgsVisitorContext createContext(final Object... args) {
		return new SimpleNoArgsVisitorContext(this);
	}

	@Override
	public boolean beforeVisitingNode(final ADependencyNode node) {
		// markVisited keeps a node reached through several parents from being grouped and walked
		// twice.
		return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
	}

	@Override
	public void visitRoot(final RootNode node, final SimpleNoArgsVisitorContext ctx) {
		ctx.visitNext(node.getChildren());
	}

	@Override
	public void visitPrimitiveNode(final PrimitiveNode node, final SimpleNoArgsVisitorContext ctx) {
		recordLeafNode(node);
		processNode(node, ctx);
	}

	@Override
	public void visitRangeSharingPrimitiveNode(
			final SharingPrimitiveNode node,
			final SimpleNoArgsVisitorContext ctx) {
		recordLeafNode(node);
		processNode(node, ctx);
	}

	@Override
	public void visitCachedPrimitiveNode(
			final CachedPrimitiveNode node,
			final SimpleNoArgsVisitorContext ctx) {
		recordLeafNode(node);
		processNode(node, ctx);
	}

	@Override
	public void visitCachedPrimitiveAggregationNode(
			final CachedPrimitiveAggregationNode node,
			final SimpleNoArgsVisitorContext ctx) {
		recordLeafNode(node);
		processNode(node, ctx);
	}

	@Override
	public void visitAggregationPrimitiveNode(
			final PrimitiveAggregationNode node,
			final SimpleNoArgsVisitorContext ctx) {
		recordLeafNode(node);
		processNode(node, ctx);
	}

	@Override
	public void visitPpNode(final PpNode node, final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitPartitioningAwarePpNode(
			final PartitioningAwarePpNode node,
			final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitRangeSharingPpNode(
			final SharingPpNode node,
			final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitCachedPpNode(final CachedPpNode node, final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitDatabaseNode(final DatabaseNode node, final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitEmptyNode(final EmptyNode node, final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	@Override
	public void visitEmptyJoinNode(
			final EmptyDatabaseNode node,
			final SimpleNoArgsVisitorContext ctx) {
		processNode(node, ctx);
	}

	private void recordLeafNode(final ADependencyNode node) {
		primitiveNodes.put(node.getDependencyKey(), node);
	}

	/**
	 * Merges the node into the dependency group of its already visited ancestors,
	 * then visits its children.
	 */
	private void processNode(final ADependencyNode node, final SimpleNoArgsVisitorContext ctx) {
		// Parents are grouped before the children are visited, so a child finds its parents'
		// groups already registered.
		regroupNodeAncestors(node);
		ctx.visitNext(node.getChildren());
	}

	private void regroupNodeAncestors(final ADependencyNode node) {
		final Set<PlanningGraph.IDependencyKey> group = new HashSet<>();
		group.add(node.getDependencyKey());
		final Set<PlanningGraph.IDependencyKey> ownGroup = dependencyGroups.get(node.getDependencyKey());
		if (ownGroup != null) {
			group.addAll(ownGroup);
		}
		for (final ADependencyNode parent : node.getParents()) {
			if (parent instanceof RootNode) {
				continue;
			}
			// A parent not yet visited has no group; its key joins this group so that parent,
			// visited after, merges this node's group.
			final Set<PlanningGraph.IDependencyKey> parentGroup = dependencyGroups.get(parent.getDependencyKey());
			if (parentGroup != null) {
				group.addAll(parentGroup);
			} else {
				group.add(parent.getDependencyKey());
			}
		}

		// Rebinding every member to the merged set makes older, smaller groups unreachable from
		// any key.
		for (final PlanningGraph.IDependencyKey nodeKey : group) {
			dependencyGroups.put(nodeKey, group);
		}
	}

	/**
	 * Sets the adaptive partitioning on all {@link PrimitiveNode} in the plan.
	 * All sharing {@link PrimitiveNode} must have the same {@link PartitioningSnapshot}.
	 */
	public void setAdaptivePartitionings() {
		// distinct() compares the sets by equality, so groups that reached the same contents are
		// processed once.
		dependencyGroups.values()
				.stream()
				.distinct()
				.forEach(this::setAdaptivePartitioningsInGroup);
	}

	/**
	 * Finds the partitioning to set on the adaptive nodes of the given sharing group.
	 *
	 * @param group The group of dependencies for which we need to define a common partitioning.
	 */
	private void setAdaptivePartitioningsInGroup(final Set<PlanningGraph.IDependencyKey> group) {
		// First check that there is indeed adaptive partitioning in the group
		final List<ADependencyNode> adaptivePrimitiveNodes = collectGroupAdaptiveNodes(group);

		// Groups with no adaptive leaf keep the partitionings they already have.
		if (adaptivePrimitiveNodes.isEmpty()) {
			return;
		}

		final IPartitioningSnapshot chosenPartitioning =
				defineGroupPartitioning(group, adaptivePrimitiveNodes);

		// Every adaptive node of the group gets the same snapshot so that nodes sharing results
		// agree on partitions.
		adaptivePrimitiveNodes.forEach(n -> ((PrimitiveNode) n).setExplicitPartitioning(chosenPartitioning));
	}

	/**
	 * Collect all the nodes that have adaptive partitioning in the given sharing group.
	 */
	private List<ADependencyNode> collectGroupAdaptiveNodes(final Collection<? extends PlanningGraph.IDependencyKey> group) {
		return group.stream()
				.map(primitiveNodes::get)
				.filter(Objects::nonNull)
				.filter(n -> {
					// Nodes that throw on getPartitioning, such as cached primitive nodes, count
					// as having none.
					IPartitioningSnapshot ps = getPartitioningOrNull(n);
					return ps != null && AdaptivePartitioning.isAdaptivePartitioning(ps.getAlgorithm());
				})
				.toList();
	}

	/**
	 * Defines the final partitioning that will be used for the given sharing group.
	 * It takes the already defined partitionings of the group into account.
	 */
	private IPartitioningSnapshot defineGroupPartitioning(
			final Collection<? extends PlanningGraph.IDependencyKey> group,
			final Collection<? extends ADependencyNode> adaptivePrimitiveNodes) {
		final List<IPartitioningSnapshot> definedPartitionings = collectDefinedPartitionings(group);
		final Collection<ILevelInfo> forbiddenLevels = collectForbiddenLevels(group);

		// A single top-level node does not need to be partitioned
		if (adaptivePrimitiveNodes.size() == 1) {
			final ADependencyNode rootNode = adaptivePrimitiveNodes.iterator().next();
			// With one adaptive node at top level there is nothing to share, so partitioning would
			// only add cost.
			if (rootNode.isTopLevel()) {
				return PartitioningSnapshot.NONE;
			}
		}

		// Get all the partitioning fields
		final int[] partitioningFields =
				findCandidatePartitioningFields(adaptivePrimitiveNodes, definedPartitionings, forbiddenLevels);

		// Compute partitioning
		final IPartitioningSnapshot adaptivePartitioningInstance =
				adaptivePrimitiveNodes.stream()
						.findAny()
						.orElseThrow()
						.getPartitioning();
		IPartitioningSnapshot partitioning =
				computeBestPartitioning(adaptivePartitioningInstance, definedPartitionings, partitioningFields);

		// The algorithm can report this cardinality; the group then falls back to no partitioning.
		if (partitioning.getAlgorithm().getCardinality() == -999) {
			// Fall back to no partitioning for this cardinality
			partitioning = PartitioningSnapshot.NONE;
		}
		return partitioning;
	}

	/**
	 * @return The partitionings defined for the nodes of the group, excluding any adaptive partitioning.
	 */
	private List<IPartitioningSnapshot> collectDefinedPartitionings(
			final Collection<? extends PlanningGraph.IDependencyKey> group) {
		return group.stream()
				.map(primitiveNodes::get)
				.filter(Objects::nonNull)
				.map(AdaptivePartitioningSelector::getPartitioningOrNull)
				.filter(Objects::nonNull)
				.filter(ps -> !AdaptivePartitioning.isAdaptivePartitioning(ps.getAlgorithm()))
				.toList();
	}

	/**
	 * @return The levels that the generated aggregate provider should not be partitioned by.
	 */
	private Set<ILevelInfo> collectForbiddenLevels(
			final Collection<? extends PlanningGraph.IDependencyKey> group) {
		// Only keys that also implement IHavePartitioningAndForbiddenLevels contribute; others
		// forbid nothing.
		return group.stream()
				.filter(IHavePartitioningAndForbiddenLevels.class::isInstance)
				.map(IHavePartitioningAndForbiddenLevels.class::cast)
				.map(IHavePartitioningAndForbiddenLevels::getForbiddenPartitioningLevels)
				.flatMap(Collection::stream)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Try to find a candidate partitioning fields.
	 *
	 * @param adaptivePrimitiveNodes The nodes using adaptive partitioning.
	 * @param definedPartitionings The already defined partitionings.
	 * @param forbiddenLevels The levels that should not be used for partitioning.
	 * @return Field(s) candidates for partitioning.
	 */
	private int[] findCandidatePartitioningFields(
			final Collection<? extends ADependencyNode> adaptivePrimitiveNodes,
			final List<? extends IPartitioningSnapshot> definedPartitionings,
			final Collection<ILevelInfo> forbiddenLevels) {
		// The caller never passes an empty collection, but an empty input yields no field.
		if (adaptivePrimitiveNodes.isEmpty()) {
			return new int[]{};
		}

		// Find all candidates among the nodes
		final Iterator<? extends ADependencyNode> it = adaptivePrimitiveNodes.iterator();
		final PrimitiveNode node = (PrimitiveNode) it.next();
		final Set<Integer> candidates =
				resolvePartitioningFieldCandidates(node, definedPartitionings, forbiddenLevels);

		// Once the intersection is empty no later node can refill it, so the search stops early.
		if (candidates.isEmpty()) {
			return new int[] {};
		}

		while (it.hasNext()) {
			final Set<Integer> currentCandidates =
					resolvePartitioningFieldCandidates((PrimitiveNode) it.next(), definedPartitionings, forbiddenLevels);
			// We keep only the ones that are in common with all the PrimitiveNodes
			candidates.retainAll(currentCandidates);
			if (candidates.isEmpty()) {
				return new int[] {};
			}
		}
		return candidates.stream().mapToInt(i -> i).toArray();
	}

	/**
	 * @param node The primitive node to compute.
	 * @param definedPartitionings A list of the already defined partitionings, to check they are still compatible.
	 * @param forbiddenLevels The levels that should not be used for partitioning.
	 * @return A set of partitioning fields.
	 */
	private Set<Integer> resolvePartitioningFieldCandidates(
			final PrimitiveNode node,
			final List<? extends IPartitioningSnapshot> definedPartitionings,
			final Collection<ILevelInfo> forbiddenLevels) {
		return node.getPartitioningLevels().stream()
				.filter(Predicate.not(forbiddenLevels::contains))
				.map(levelsToPartitioningField::get)
				.filter(i -> definedPartitionings.stream().noneMatch(p -> p.getAlgorithm().isPartitionedByValue(i)))
				.collect(Collectors.toSet());
	}

	/**
	 * From defined partitionings and possible fields, computes the partitioning for a sharing group.
	 *
	 * @param adaptivePartitioningInstance A sample instance of adaptive partitioning.
	 * @param definedPartitionings The already defined partitionings.
	 * @param partitioningFields The fields to partition by.
	 * @return The chosen partitioning for the given sharing group.
	 */
	private IPartitioningSnapshot computeBestPartitioning(
			final IPartitioningSnapshot adaptivePartitioningInstance,
			final List<? extends IPartitioningSnapshot> definedPartitionings,
			final int[] partitioningFields) {
		final IPartitioningSnapshot ps;

		// Several defined partitionings must be reconciled into their greatest one; the adaptive
		// sample is ignored.
		if (definedPartitionings.size() > 1) {
			// The chosen partitioning is the greatest of the defined ones
			return partitioningManager.computeGreatestPartitioning(definedPartitionings, partitioningFields);
		}

		if (definedPartitionings.isEmpty()) {
			// sort keys to have the deterministic behaviour
			sortFieldsByCardinality(partitioningFields);
			ps = adaptivePartitioningInstance;
		} else {
			// take the defined one to test its compatibility
			ps = definedPartitionings.get(0);
		}

		return partitioningManager.adaptPartitioningToFields(ps, partitioningFields, true);
	}

	private void computeLevelStatistics() {
		levelsToPartitioningField.forEachEntry((final ILevelInfo l, final int field) -> {
			// Trove iteration order is not fixed, so which level decides a shared field's
			// cardinality may vary.
			if (fieldCardinality.containsKey(field)) {
				// Several levels may share the same field; the first one wins
				return true;
			}
			final IHierarchy hierarchy =
					activePivotVersion.getHierarchies()
							.get(l.getHierarchyInfo().getOrdinal());
			final int cardinality;
			if (hierarchy instanceof IAxisHierarchy axisHierarchy) {
				if (hierarchy.getHierarchyInfo().isVirtual()) {
					// Virtual hierarchies get the highest priorities so they are preferred in partitioning fields.
					cardinality = Integer.MAX_VALUE - hierarchy.getOrdinal();
				} else {
					cardinality = axisHierarchy.estimateLevelCardinality(l.getOrdinal());
				}
			} else {
				// Non-axis hierarchies rank last, below any real cardinality estimate.
				cardinality = -1; // lowest priority
			}
			fieldCardinality.put(field, cardinality);
			return true;
		});
	}

	/**
	 * Sorts the fields by descending cardinality, virtual hierarchies first.
	 */
	private void sortFieldsByCardinality(final int[] partitioningFields) {
		// Descending cardinality, then ascending field number to make it fully deterministic.
		final Comparator<Integer> comparator = (lhs, rhs) -> {
			// A field missing from the statistics reads as the map's no-entry value.
			final int lhsPriority = fieldCardinality.get(lhs);
			final int rhsPriority = fieldCardinality.get(rhs);
			// Negated so the higher cardinality sorts first, e.g. cardinalities 10 and 50 give 50
			// then 10.
			final int cmp1 = -Integer.compare(lhsPriority, rhsPriority);
			if (cmp1 != 0) {
				return cmp1;
			}
			// Equal cardinalities fall back to the smaller field number first, making the order
			// fully determined.
			return Integer.compare(lhs, rhs);
		};
		@SuppressWarnings("boxing")
		final Integer[] boxedFields = Arrays.stream(partitioningFields).boxed().toArray(Integer[]::new);
		Arrays.sort(boxedFields, comparator);
		for (int i = 0; i < partitioningFields.length; i++) {
			partitioningFields[i] = boxedFields[i];
		}
	}

	private static IPartitioningSnapshot getPartitioningOrNull(final ADependencyNode node) {
		try {
			return node.getPartitioning();
		} catch (@SuppressWarnings("unused") final IllegalStateException e) {
			return null;
		}
	}

	/**
	 * @return {@code true} if the planning graph contains leaf nodes using adaptive partitioning.
	 */
	public static boolean isRequired(final PlanningGraph planningGraph) {
		return planningGraph.getLeafNodes()
				.values()
				.stream()
				.filter(n -> !(n instanceof EmptyNode) && !(n instanceof EmptyDatabaseNode))
				.map(AdaptivePartitioningSelector::getPartitioningOrNull)
				.filter(Objects::nonNull)
				.map(IPartitioningSnapshot::getAlgorithm)
				.anyMatch(AdaptivePartitioning::isAdaptivePartitioning);
	}

	/**
	 * Defines adaptive partitionings in the planning graph.
	 *
	 * @param levelsToPartitioningField map of levels to the partitioning field they may be partitioned by
	 * @param partitioningManager the partitioning manager
	 */
	public static void apply(
			final PlanningGraph planningGraph,
			final TObjectIntMap<ILevelInfo> levelsToPartitioningField,
			final IPartitioningManager partitioningManager) {
		final AdaptivePartitioningSelector adaptivePartitioningSelector =
				new AdaptivePartitioningSelector(
						planningGraph.getRetriever().getActivePivot(),
						levelsToPartitioningField,
						partitioningManager);

		// Prepare for transformation
		adaptivePartitioningSelector.computeLevelStatistics();
		// Visit the graph to group the nodes
		planningGraph.visitFromRoots(adaptivePartitioningSelector);
		// Set the adaptive partitionings
		adaptivePartitioningSelector.setAdaptivePartitionings();
	}
}
