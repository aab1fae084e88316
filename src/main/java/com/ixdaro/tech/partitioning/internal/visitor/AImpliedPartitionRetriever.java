package com.ixdaro.tech.partitioning.internal.visitor;

import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.AdaptivePartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Visitor to compute the partition of a partitioning (whose type is provided when constructing this class)
 * that is implied by a partition id ({@code implyingPartitionId}) of the visited partitioning.
 * <p>
 * This visitor returns the id of the partition of the provided {@code impliedPartitioning} partitioning that contains
 * the same tuples than the partition identified by the partition id in the visited
 * {@link IPartitioning implying partitioning}.
 *
 */
public abstract class AImpliedPartitionRetriever<PartitioningT>
		implements IPartitioningVisitor<Integer> {

	/**
	 * Mapping from some field IDs of the {@code other} partitioning to the field IDs of
	 * this partitioning.
	 * This mapping is not necessarily complete (ie some fields of the other partitioning
	 * may not be mapped)
	 */
	protected final TIntIntMap fieldMapping;

	/**
	 * The partition id from an outer partitioning whose implied partition is searched in this partitioning
	 */
	protected final int implyingPartitionId;

	/**
	 * The partitioning whose partition is looked up from the implying partition id.
	 */
	protected final PartitioningT impliedPartitioning;

	/**
	 * Creates a {@link AImpliedPartitionRetriever}.
	 *
	 * @param impliedPartitioning  the partitioning that is potentially implied in the visited partitioning
	 * @param fieldMapping mapping from some field IDs of the {@code other} partitioning to the field IDs of
	 *                     this partitioning.
	 * @param implyingPartitionId  the id of the partition in the implying partitioning
	 */
	protected AImpliedPartitionRetriever(final PartitioningT impliedPartitioning,
			final TIntIntMap fieldMapping,
			final int implyingPartitionId) {
		this.impliedPartitioning = impliedPartitioning;
		this.fieldMapping = fieldMapping;
		this.implyingPartitionId = implyingPartitionId;
	}

	@Override
	public Integer visit(AdaptivePartitioning partitioning) {
		// An adaptive partitioning is never accepted as the implying side, so this always throws.
		return throwCannotGetImpliedPartition(partitioning);
	}

	@Override
	public Integer visitOthers(IPartitioning partitioning) {
		// Types without a specialised visit throw instead of returning an id, so no caller can get
		// a wrong partition back.
		return throwCannotGetImpliedPartition(partitioning);
	}

	/**
	 * Declared to return Integer so that visit methods can write "return throwCannot...". It never
	 * returns normally.
	 */
	protected Integer throwCannotGetImpliedPartition(IPartitioning partitioning) throws IllegalArgumentException {
		throw new IllegalArgumentException(impliedPartitioning.getClass().getSimpleName()
				+ " is not implied by " + partitioning.getClass().getName());
	}

}
