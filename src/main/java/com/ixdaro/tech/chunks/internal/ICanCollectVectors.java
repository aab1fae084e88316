package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.internal.vectors.IInternalVector;

import java.util.function.IntPredicate;

/**
 * Interface for chunks that can collect vectors.
 *
 * @param <K> Type of elements in the Chunk.
 */
public interface ICanCollectVectors<K> extends IChunk<K> {

	/**
	 * @return {@code true} if this {@link ICanCollectVectors} can be safely used in {@link #collectVectors(IntPredicate, IRowMapping, int)}.
	 */
	boolean canCollectVectors();

	/**
	 * Collects all the unused {@link IInternalVector} in this Chunk.
	 *
	 * @param notPredicate Predicate to indicate in the delete bitmap if a row is deleted.
	 * @param rowMapping   Mapping from logical rows to physical rows.
	 * @param maxRowId     Maximum logical row to consider.
	 */
	default void collectVectors(
			final IntPredicate notPredicate,
			final IRowMapping rowMapping,
			final int maxRowId) {
		// Both collection paths cast every live row's value to IInternalVector, so chunks that
		// cannot vouch for that are rejected up front instead of failing with a ClassCastException
		// partway through.
		if (!canCollectVectors()) {
			throw new UnsupportedOperationException("This chunk cannot collect vectors: " + this.getClass().getName());
		}
		// A null mapping means logical rows are physical rows; otherwise each logical row must be
		// translated before it is read.
		if (rowMapping == null) {
			collectVectorsInChunk(notPredicate, maxRowId);
		} else {
			collectVectorsInSparseChunk(notPredicate, rowMapping, maxRowId);
		}
	}

	/**
	 * Visits logical rows 0 to maxRowId - 1 and collects the vector of every row the predicate
	 * does not mark as deleted. Null cells are skipped.
	 */
	private void collectVectorsInChunk(final IntPredicate notPredicate, final int maxRowId) {
		for (int row = 0; row < maxRowId; row++) {
			if (!notPredicate.test(row)) {
				final IInternalVector v = (IInternalVector) read(row);
				if (v != null) {
					v.collect();
				}
			}
		}
	}

	/**
	 * Same loop as collectVectorsInChunk, but each logical row is read at the physical row given
	 * by the mapping, for example logical row 5 mapped to 2 reads row 2.
	 */
	private void collectVectorsInSparseChunk(
			final IntPredicate notPredicate,
			final IRowMapping rowMapping,
			final int maxRowId) {
		for (int row = 0; row < maxRowId; row++) {
			if (!notPredicate.test(row)) {
				final IInternalVector v = (IInternalVector) read(rowMapping.get(row));
				if (v != null) {
					v.collect();
				}
			}
		}
	}
}
