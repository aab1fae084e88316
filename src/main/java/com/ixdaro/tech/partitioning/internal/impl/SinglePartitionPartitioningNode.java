package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.core.internal.trove.IIntIntMultiMap;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

/**
 * Leaf of a partitioning hierarchy holding a single partition: it has no field, the values of the
 * fields of its ancestors lead to its partition.
 */
public final class SinglePartitionPartitioningNode extends APartitioningNode {

	/** The only instance. */
	public static final SinglePartitionPartitioningNode INSTANCE = new SinglePartitionPartitioningNode();

	private SinglePartitionPartitioningNode() {
		// No fields and no functions, so every loop over this node's own fields does nothing.
		super(new int[0], new IntIntFunction[0], new TIntObjectHashMap<>(0), null);
	}

	@Override
	public <T> T accept(final PartitioningNodeWalkers.APartitioningNodeWalker<T> walker) {
		return walker.walk(this);
	}

	@Override
	protected APartitioningNode createReducedPartitioning(final int[] reducedFields) {
		// There is nothing to reduce or translate, so the one shared instance serves every
		// hierarchy.
		return this;
	}

	@Override
	public APartitioningNode translate(final TIntIntMap fieldMapping) {
		return this;
	}

	@Override
	protected void getPartitionedByValueFromCandidates(final TIntList candidates, final TIntSet visitedFields) {
		// The partition holds every value of the fields not fixed by the ancestors.
		for (int i = candidates.size() - 1; i >= 0; --i) {
			// Walking backwards keeps removeAt from shifting the candidates still to check. Only
			// candidates among the visited fields remain.
			if (!visitedFields.contains(candidates.get(i))) {
				candidates.removeAt(i);
			}
		}
	}

	@Override
	protected boolean canDropPartition(final IIntIntMultiMap<TIntList> removeCondition) {
		// The partition is emptied only if the ancestors consumed every condition.
		return removeCondition.isEmpty();
	}

	@Override
	protected boolean isImpliedBy(final APartitioningNode otherNode, final TIntIntMap fieldMapping) {
		// A single partition is implied by any partitioning.
		return true;
	}

	@Override
	protected void calculateCoordinates(
			final IPositionalReader recordReader,
			final int[] coordinates,
			final int[] partitioningFields) {
		// No field: the coordinates are those given by the ancestors.
	}

	@Override
	protected void calculateCoordinatesForPartitionFromAnotherPartitioning(
			final int[] otherFields,
			final IntIntFunction[] otherFunctions,
			final int[] otherCoordinates,
			final int[] partitioningFields,
			final int[] thisCoordinates) {
		// No field: the coordinates are those given by the ancestors.
	}

	@Override
	protected void getPartitioningFunctions(
			final IntIntFunction[] functions,
			final int[] hierarchyFields,
			final int[] coordinates) {
		// No field, hence no function.
	}

	@Override
	protected void toHumanString(final IFieldNameSupplier fieldNameSupplier, final StringBuilder sb, final int indentLevel) {
		// Ignores the indent level, so the line is the same at any depth.
		sb.append("Single partition").append(LINE_SEPARATOR);
	}

}
