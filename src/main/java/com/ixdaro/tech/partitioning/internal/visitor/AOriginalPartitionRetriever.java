package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;
import com.ixdaro.tech.partitioning.internal.impl.CartesianProductPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.HierarchicalPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning;

import gnu.trove.set.TIntSet;

/**
 * Visitor to compute the original partition(s) (the ones before reduction) of a partition that has been
 * {@link IPartitioning reduced}.
 * <p>
 * This class implements the visitor pattern with {@link TIntSet} as return type.
 *
 */
public abstract class AOriginalPartitionRetriever<PartitioningT>
		implements IPartitioningVisitor<TIntSet> {

	/**
	 * The full partitioning from which the visited, reduced partitioning is assumed to have been
	 * derived.
	 */
	protected final PartitioningT originalPartitioning;

	/**
	 * The id of the reduced partition whose original partitions are retrieved.
	 */
	protected final int reducedPartitionId;

	/**
	 * Creates a {@link AOriginalPartitionRetriever}.
	 *
	 * @param original  the full partitioning
	 * @param reduced the id of the reduced partition
	 */
	protected AOriginalPartitionRetriever(PartitioningT original, int reduced) {
		this.originalPartitioning = original;
		this.reducedPartitionId = reduced;
	}

	@Override
	public TIntSet visit(SinglePartitioning reducedPartitioning) {
		// By default every reduced type is rejected. Subclasses override only the pairs they know
		// how to map back.
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(CartesianProductPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(HierarchicalPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(MultipleFieldsModuloPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(AdaptivePartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visitOthers(IPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	/**
	 * Declared to return TIntSet so that visit methods can return its call. It always throws.
	 */
	protected TIntSet throwCannotGetOriginalPartitionIds(IPartitioning reducedPartitioning) throws IllegalArgumentException {
		throw new IllegalArgumentException("The " + reducedPartitioning
				+ " can not be a reduced partitioning of " + originalPartitioning + ".");
	}

}
