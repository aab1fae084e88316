package com.ixdaro.activepivot.core.impl.internal.partitioning;

import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.ConstantPartitioning;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Implementation of {@link IPartitioningSnapshot}
 *
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Data
public class PartitioningSnapshot implements IPartitioningSnapshot {

	/** Snapshot used when not using any partitioning */
	public static final IPartitioningSnapshot NONE = new PartitioningSnapshot(ConstantPartitioning.INSTANCE, 0);

	/** The partitioning algorithm */
	private final IPartitioning algorithm;

	/** Maximum partition id */
	private final int maxPartitionId;

	/**
	 * Initialize partitioning and get max id.
	 *
	 * @param algorithm The new algorithm
	 * @param fieldMapping the field mapping
	 * @return max id
	 */
	private int initializePartitioningAndGetMaxId(final IPartitioning algorithm, final TIntIntMap fieldMapping) {
		// Maps every partition id from 0 to this snapshot's maxPartitionId through the new
		// algorithm and keeps the largest result, so a snapshot with maxPartitionId 3 makes four
		// calls (ids 0 to 3).
		return IntStream.rangeClosed(0, this.maxPartitionId).map(i -> algorithm.getPartitionId(this.algorithm, fieldMapping, i)).max().orElse(-999);
	}

	/**
	 * Build a snapshot
	 *
	 * @param algorithm the partitioning algorithm
	 * @param maxPartitionId the maximum partition id
	 * @return the partitioning snapshot.
	 */
	public static IPartitioningSnapshot from(final IPartitioning algorithm, final int maxPartitionId) {
		// Null and constant algorithms both collapse to the shared NONE instance, so
		// maxPartitionId is dropped and reads 0 for them.
		return algorithm != null && !(algorithm instanceof ConstantPartitioning) ? new PartitioningSnapshot(algorithm, maxPartitionId) : NONE;
	}

	/**
	 * Build from a single strategy
	 *
	 * @param algorithm the new algorithm
	 * @param fieldMapping the field mapping
	 * @param snapshot the snapshot to merge
	 * @return the snapshot.
	 */
	public static IPartitioningSnapshot from(final IPartitioning algorithm, final TIntIntMap fieldMapping, final IPartitioningSnapshot snapshot) {
		// The snapshot must be a PartitioningSnapshot; any other IPartitioningSnapshot throws
		// ClassCastException here.
		return from(algorithm, ((PartitioningSnapshot)snapshot).initializePartitioningAndGetMaxId(algorithm, fieldMapping));
	}

	/**
	 * Build from several strategies.
	 *
	 * @param algorithm the new algorithm.
	 * @param fieldMapping the field mapping.
	 * @param snapshots the snapshots.
	 * @return the snapshot.
	 */
	public static IPartitioningSnapshot from(final IPartitioning algorithm, final TIntIntMap fieldMapping, final Collection<? extends IPartitioningSnapshot> snapshots) {

		// Each input snapshot must be a PartitioningSnapshot, otherwise the cast throws; the
		// result is the largest id reached from any of them.
		final int maxPartitionId = snapshots.stream().
				mapToInt(p -> ((PartitioningSnapshot) p).initializePartitioningAndGetMaxId(algorithm, fieldMapping)).
				max().orElse(-999);
		// An empty collection reaches here with -999 as the maximum id, unless the algorithm is
		// null or constant, in which case NONE is returned.
		return from(algorithm, maxPartitionId);
	}
}
