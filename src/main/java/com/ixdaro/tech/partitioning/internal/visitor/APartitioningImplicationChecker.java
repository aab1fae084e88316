package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Visitor to check if a partition of the visited partitioning implies the partitioning whose type is provided
 * when constructing this class.
 */
public abstract class APartitioningImplicationChecker<PartitioningT>
		implements IPartitioningVisitor<Boolean> {

	/**
	 * Mapping from field IDs of the {@link #impliedPartitioning} to the field IDs of
	 * this partitioning.
	 */
	protected final TIntIntMap fieldMapping;

	/**
	 * The partitioning that is potentially implied by the visited partitioning
	 */
	protected final PartitioningT impliedPartitioning;

	/**
	 * Create a {@link APartitioningImplicationChecker}.
	 *
	 * @param implied  the potentially implied partitioning
	 * @param fieldMapping  the mapping from the fields of the potentially implied partitioning to the fields of
	 *                      the partitioning that is checked against it.
	 */
	protected APartitioningImplicationChecker(
			final PartitioningT implied,
			final TIntIntMap fieldMapping) {
		this.fieldMapping = fieldMapping;
		impliedPartitioning = implied;
	}

	@Override
	public Boolean visit(AdaptivePartitioning partitioning) {
		// An adaptive partitioning is never taken to imply another partitioning, so checks are
		// negative by default.
		return false;
	}

	@Override
	public Boolean visitOthers(IPartitioning partitioning) {
		// No specialized method should have been called.
		return false;
	}
}
