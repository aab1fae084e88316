package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Contains walker implementations used by {@link APartitioningNode#accept(APartitioningNodeWalker)}.
 */
public class PartitioningNodeWalkers {

	private PartitioningNodeWalkers() {
		// prevent instantiation
	}

	public static abstract class APartitioningNodeWalker<T> {

		public abstract T walk(final PartitioningNode node);

		public abstract T walk(final SinglePartitionPartitioningNode singlePartitionPartitioningNode);

		public abstract T walk(final PartitioningNodeWithMultiFieldsModulo node);
	}

	/**
	 * Counts the partitions reachable from a node. -999 propagates upward whenever any part cannot
	 * be determined.
	 */
	public static class CardinalityCalculator extends APartitioningNodeWalker<Integer> {

		@Override
		public Integer walk(final PartitioningNode node) {
			final int defaultRuleCardinality = calculateDefaultRuleCardinality(node.getDefaultPartitioningFunctions());
			// -999: the cardinality can not be determined
			if (defaultRuleCardinality == -999) {
				return -999;
			}

			final int childrenCardinality = calculateChildrenCardinality(node.getChildren());
			if (childrenCardinality == -999) {
				return -999;
			}

			// The partitions under the default rule and those under the explicit children are
			// separate, so they add. For example, a default rule of 4 and children totalling 3
			// give 7.
			return defaultRuleCardinality + childrenCardinality;
		}

		@Override
		public Integer walk(final PartitioningNodeWithMultiFieldsModulo node) {
			final int defaultRuleCardinality = calculateDefaultRuleCardinality(node.getDefaultPartitioningFunctions());
			if (defaultRuleCardinality == -999) {
				return -999;
			}

			final int childrenCardinality = calculateChildrenCardinality(node.getChildren());
			if (childrenCardinality == -999) {
				return -999;
			}

			// Default-rule partitions are multiplied by the multi-field modulo's cardinality, and
			// the children's partitions are added to that. For example, a default rule of 2, a
			// modulo of 3 and children totalling 4 give 2 * 3 + 4 = 10.
			return defaultRuleCardinality * node.getMultipleFieldsModuloFunction().getCardinality() + childrenCardinality;
		}

		@Override
		public Integer walk(final SinglePartitionPartitioningNode singlePartitionPartitioningNode) {
			// A leaf always maps to exactly one partition.
			return 1;
		}

		/**
		 * Multiplies the cardinalities of all default functions. An empty array gives 1. Returns
		 * -999 as soon as any function reports -999.
		 */
		protected static int calculateDefaultRuleCardinality(final IntIntFunction[] defaultPartitioningFunctions) {
			int defaultRuleCardinality = 1;
			for (final IntIntFunction function : defaultPartitioningFunctions) {
				final int cardinality = function.getCardinality();
				if (cardinality == -999) {
					return -999;
				} else {
					defaultRuleCardinality *= cardinality;
				}
			}
			return defaultRuleCardinality;
		}

		private int calculateChildrenCardinality(final TIntObjectMap<APartitioningNode> children) {
			int childrenCardinality = 0;
			// The -999 marker wins over summing: if any child is undeterminable, the whole subtree
			// is undeterminable.
			for (final APartitioningNode child : children.values(new APartitioningNode[0])) {
				final int childCardinality = child.accept(this);
				if (childCardinality == -999) {
					return -999;
				} else {
					childrenCardinality += childCardinality;
				}
			}

			return childrenCardinality;
		}

	}

	/**
	 * Accumulates into one shared set, so an instance collects the fields of every node it visits.
	 * Reusing an instance keeps the fields from earlier walks.
	 */
	public static class PartitioningFieldsRetriever extends APartitioningNodeWalker<TIntSet> {

		protected final TIntSet result = new TIntHashSet();

		@Override
		public TIntSet walk(final PartitioningNode node) {
			this.result.addAll(node.getFields());
			node.getChildren().forEachValue(child -> {
				child.accept(PartitioningFieldsRetriever.this);
				return true;
			});
			return this.result;
		}

		@Override
		public TIntSet walk(final PartitioningNodeWithMultiFieldsModulo node) {
			this.result.addAll(node.getFields());
			node.getChildren().forEachValue(child -> {
				child.accept(PartitioningFieldsRetriever.this);
				return true;
			});
			return this.result;
		}

		@Override
		public TIntSet walk(final SinglePartitionPartitioningNode singlePartitionPartitioningNode) {
			// Nothing to do
			return this.result;
		}

	}

	/**
	 * Collects the partition ids compatible with a partial record, where knownFields[i] has value
	 * knownValues[i]. Coordinates still unknown hold -1 in coordinatesWithWildCard. An instance is
	 * stateful and meant for one walk.
	 */
	public static class MatchedPartitionIdsRetriever extends APartitioningNodeWalker<TIntSet> {

		protected final HierarchicalPartitioning parent;
		protected final int[] knownFields;
		protected final int[] knownValues;
		protected final TIntSet result;

		/**
		 * Its value will evolve as the walk goes down the tree. Each time a node can be decided on, one or several
		 * child nodes may be visited after the appropriate value as been written at the appropriate position in this
		 * array.
		 */
		protected final int[] coordinatesWithWildCard;

		/**
		 * True while visiting the root node of the partitioning hierarchy, false afterwards. Used to decide whether
		 * instead of returning a wildcard coordinate, when failing at reaching a final partitioning leaf node
		 * ({@link SinglePartitionPartitioningNode}), we need to return all partitions from the multiple standalone
		 * partitioning (that is in case of no partitioning function at the root level...)
		 */
		protected boolean visitingRootNode;

		public MatchedPartitionIdsRetriever(final HierarchicalPartitioning parent,
		                             final int[] knownFields,
		                             final int[] knownValues,
		                             final int[] coordinatesWithWildCard) {
			this.parent = parent;

			this.knownFields = knownFields;
			this.knownValues = knownValues;
			this.coordinatesWithWildCard = coordinatesWithWildCard;
			this.result = new TIntHashSet();
			this.visitingRootNode = true;
		}

		@Override
		public TIntSet walk(final PartitioningNode node) {
			node.verifyPartitioningFieldInHierarchicalPartitioning(this.parent.fields, node.fields[0]);
			final int indexInHierarchy = ArrayUtil.indexOfOrThrow(this.parent.fields, node.fields[0]);
			// Checks that this node's slot is still a wildcard (-1) before the walk writes to it.
			node.verifyArrayPositionEquals(this.coordinatesWithWildCard, node.fields[0], indexInHierarchy, -1);

			final int indexInKnown = ArrayUtil.indexOf(this.knownFields, node.fields[0]);
			if (indexInKnown == -1) {
				// We are not able to decide where to go. We use the default rule for this partitioning node.

				return visitPartitioningNodeNotBeingAbleToMakeDecision(node);
			} else {
				// The partitioning is sufficiently specified at this level to decide which partition is applicable

				return visitPartitioningNodeBeingAbleToMakeDecision(node, indexInKnown);
			}
		}

		@Override
		public TIntSet walk(final PartitioningNodeWithMultiFieldsModulo node) {
			node.verifyPartitioningFieldInHierarchicalPartitioning(this.parent.fields, node.fields[0]);
			final int indexInHierarchy = ArrayUtil.indexOfOrThrow(this.parent.fields, node.fields[0]);
			node.verifyArrayPositionEquals(this.coordinatesWithWildCard, node.fields[0], indexInHierarchy, -1);

			final int indexInKnown = ArrayUtil.indexOf(this.knownFields, node.fields[0]);
			if (indexInKnown == -1) {
				// We are not able to decide where to go. We use the default rule for this partitioning node.

				return visitPartitioningNodeNotBeingAbleToMakeDecision(node);
			} else {
				// The partitioning is sufficiently specified at this level to decide which partition is applicable

				return visitPartitioningNodeBeingAbleToMakeDecision(node, indexInKnown);
			}
		}

		@Override
		public TIntSet walk(final SinglePartitionPartitioningNode singlePartitionPartitioningNode) {
			// We are dealing with a partitioning node that leads to a single partition.
			// There is only one partition id to add in the result.
			final TIntSet matchedPartitionIds = this.parent.getMatchedPartitionIds(this.coordinatesWithWildCard);
			// The coordinates reaching a leaf are expected to select exactly one partition.
			assert matchedPartitionIds.size() == 1;
			this.result.addAll(matchedPartitionIds);
			return this.result;
		}

		protected TIntSet visitPartitioningNodeNotBeingAbleToMakeDecision(final APartitioningNode node) {
			final int[] newWildCard = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);
			// At the root, a default-rule coordinate holding nothing but wildcards is not added.
			// Below the root, the default-rule partitions are always added.
			if (!this.visitingRootNode
					|| APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newWildCard)) {
				this.result.addAll(this.parent.getMatchedPartitionIds(newWildCard));
			}

			final int indexInHierarchy = ArrayUtil.indexOfOrThrow(this.parent.fields, node.fields[0]);
			// Cleared before any child is visited, so only the top-level call gets the root-only
			// handling of an all-wildcard default coordinate.
			this.visitingRootNode = false;
			// Even though this node's field is unknown, every child can still match, so each one
			// is walked with its key written at this field's slot.
			node.children.forEachEntry((key, child) -> {
				visitChild(indexInHierarchy, key, child);
				return true;
			});

			return this.result;
		}

		protected TIntSet visitPartitioningNodeBeingAbleToMakeDecision(final APartitioningNode node,
				final int indexInKnown) {

			// We use the children map to pick the right child node. If there is no match for this child, the
			// default rule of the node is used.
			final int knownValue = this.knownValues[indexInKnown];
			// A known value with no matching child falls back to the default rule, and no child is
			// visited in that case.
			if (node.children.containsKey(knownValue)) {
				// Cleared before visiting the child. In the else branch the flag is left
				// unchanged.
				this.visitingRootNode = false;
				final APartitioningNode child = node.children.get(knownValue);
				final int indexInHierarchy = ArrayUtil.indexOfOrThrow(this.parent.fields, node.fields[0]);
				visitChild(indexInHierarchy, knownValue, child);
			} else {
				final int[] newWildCard = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);
				if (!this.visitingRootNode
						|| APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newWildCard)) {
					this.result.addAll(this.parent.getMatchedPartitionIds(newWildCard));
				}
			}

			return this.result;
		}

		protected int[] calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(
				final APartitioningNode node) {

			return node.calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(this.coordinatesWithWildCard,
					this.parent.fields,
					this.knownFields,
					this.knownValues,
					false);
		}

		protected void visitChild(final int indexInHierarchy, final int knownValue, final APartitioningNode child) {
			// Record the child's key at this field's slot while the child is walked, then put the
			// wildcard -1 back. Siblings and later branches share this array, so skipping the
			// reset would leak one branch's value into the next.
			this.coordinatesWithWildCard[indexInHierarchy] = knownValue;
			child.accept(this);
			this.coordinatesWithWildCard[indexInHierarchy] = -1;
		}

	}

	/**
	 * Like its parent, but passes true to the default-rule coordinate calculation, and treats
	 * encoded known values as the wildcard instead of looking them up in the children.
	 */
	public static class OriginalPartitionIdsRetriever extends MatchedPartitionIdsRetriever {

		public OriginalPartitionIdsRetriever(final HierarchicalPartitioning parent,
				final int[] knownFields,
				final int[] knownValues,
				final int[] coordinatesWithWildCard) {
			super(parent, knownFields, knownValues, coordinatesWithWildCard);
		}

		@Override
		protected TIntSet visitPartitioningNodeBeingAbleToMakeDecision(final APartitioningNode node,
				final int indexInKnown) {

			// We look if the discrimination value is either an actual discrimination value or a wildcard one.
			// The wildcard is virtual, in that it is not declared in the partitioning definition.
			final int knownValue = this.knownValues[indexInKnown];
			// An encoded value is the virtual wildcard rather than a declared child key, so the
			// node's default rule applies. Any other value must be a key of the children map,
			// which the assert checks.
			if (HierarchicalPartitioning.isEncoded(knownValue)) {
				final int[] newWildCard = calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(node);
				if (!this.visitingRootNode
						|| APartitioningWithMultipleStandalonePartitionings.containsNonWildCardCoordinate(newWildCard)) {
					this.result.addAll(this.parent.getMatchedPartitionIds(newWildCard));
				}
			} else {
				this.visitingRootNode = false;
				assert node.children.containsKey(knownValue);
				final APartitioningNode child = node.children.get(knownValue);
				final int indexInHierarchy = ArrayUtil.indexOfOrThrow(this.parent.fields, node.fields[0]);
				visitChild(indexInHierarchy, knownValue, child);
			}
			return this.result;
		}

		@Override
		protected int[] calculateCoordinatesForPartialRecordUsingNodeDefaultPartitioningRule(
				final APartitioningNode node) {

			return node.calculateCoordinatesForPartialRecordsUsingDefaultPartitioningRule(this.coordinatesWithWildCard,
					this.parent.fields,
					this.knownFields,
					this.knownValues,
					true);
		}

	}

}
