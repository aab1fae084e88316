/*
 * Implements the search contract for a chunk whose positions all hold one value, so no per-row
 * comparison is needed. Each search first checks the query value, or any element of a query set,
 * against that value with matches and returns at once on no match. Otherwise every candidate row
 * counts as a hit unless epoch data excludes it. Hits are set in existingResults at global
 * positions. An alreadyFoundMax of 0 means no limit; any other value stops the search once the
 * bitmap's cardinality, including bits set before the call, reaches it. The private helpers hold
 * the shared loops, and each public method picks the limited or unlimited helper.
 */
package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableFixedArrayCursor;

import java.util.Set;

/**
 * Interface of a specialized {@link IChunk} that stores only one value.
 * 
 * <p>
 * Note: the search methods are all overriden to speed up the search using the fact that there is only one distinct value and therefore there are no needs to run a find on it.
 * </p>
 * 
 * @see IChunk
 */
public interface IChunkSingleValue<K> extends IChunk<K> {

	/**
	 * Checks whether the given value matches the single value this chunk contains.
	 * 
	 * @param value
	 *            The value to compare to the single value.
	 * @return <code>true</code> if the values are equal, <code>false</code> otherwise.
	 */
	public abstract boolean matches(final Object value);

	/**
	 * @return The single value this chunk stores.
	 */
	public K getValue();

	/**
	 * Freeing a row changes nothing here.
	 */
	@Override
	public default void freeRow(final int chunkRow) {
		// nothing to do
	}

	@Override
	public default IArrayCursor createArrayCursor() {
		return new ReadableFixedArrayCursor(this, 0);
	}

	/**
	 * The start epoch is bit-complemented before the scan, e.g. startEpoch 5 gives endEpoch -6;
	 * findRowsWithNoLimit and findRowsWithLimit compare each row's end-epoch entry against that
	 * complement.
	 */
	@Override
	public default void findRowsEqualTo(final Object value, final long startEpoch, final IChunkLong endEpochChunk,
			final int row, final int blockHigh, IRowMapping physicalRowsMapping, final int alreadyFoundMax,
			final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}
		final long endEpoch = ~startEpoch;
		// Zero is the no-limit marker, so the unlimited helper skips the cardinality count.
		if (alreadyFoundMax == 0) {
			findRowsWithNoLimit(endEpoch, endEpochChunk, row, blockHigh, existingResults);
		} else {
			findRowsWithLimit(endEpoch, endEpochChunk, row, blockHigh, alreadyFoundMax, existingResults);
		}
	}

	/**
	 * With no epoch data, every row in [row, row + blockHigh) matches, e.g. row 512 and blockHigh
	 * 3 set 512, 513 and 514.
	 */
	@Override
	public default void findRowsEqualTo(final Object value, final int row, final int blockHigh, IRowMapping physicalRowsMapping,
			final int alreadyFoundMax, final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}
		int blockRow = 0;
		// The count starts from the bitmap's current cardinality, so earlier results use up the
		// limit. E.g. cardinality 3, limit 5, blockHigh 10 sets only row and row + 1.
		if (alreadyFoundMax != 0) {
			int totalFound = existingResults.cardinality();
			while (blockRow < blockHigh) {
				existingResults.set(row + blockRow);
				totalFound++;
				blockRow++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
		} else {
			while (blockRow < blockHigh) {
				existingResults.set(row + blockRow);
				blockRow++;
			}
		}
	}

	/**
	 * Only the global rows supplied by the iterator are candidates, not the whole block.
	 */
	@Override
	public default void findRowsEqualTo(final Object value, final IIntIterator globalRows, final int row,
			IRowMapping physicalRowsMapping, final int alreadyFoundMax, final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}

		// Gives the number of physical rows, which bounds which global rows belong to this chunk.
		final int maxRow = getPhysicalSize(physicalRowsMapping);
		if (alreadyFoundMax != 0) {
			int totalFound = existingResults.cardinality();
			// peek is checked before next so the first row past this chunk stays in the iterator.
			// E.g. row 1000 and maxRow 256 take 1255 but leave 1256.
			while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
				final int globalRow = globalRows.next();

				existingResults.set(globalRow);

				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
		} else {
			while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
				final int globalRow = globalRows.next();

				existingResults.set(globalRow);
			}
		}
	}

	/**
	 * Any single matching element is enough; an empty set matches nothing and leaves the results
	 * unchanged.
	 */
	@Override
	default void findRowsInSet(Set<Object> values, long startEpoch, IChunkLong endEpochChunk, int row, int blockHigh,
			IRowMapping physicalRowsMapping, int alreadyFoundMax, IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		// Same epoch handling as the single-value form: the complement of startEpoch is passed to
		// the shared helpers.
		final long endEpoch = ~startEpoch;
		if (alreadyFoundMax == 0) {
			findRowsWithNoLimit(endEpoch, endEpochChunk, row, blockHigh, existingResults);
		} else {
			findRowsWithLimit(endEpoch, endEpochChunk, row, blockHigh, alreadyFoundMax, existingResults);
		}
	}

	/**
	 * Set form of the block search with no epoch data: once any element matches, every block row
	 * is a hit up to the limit.
	 */
	@Override
	default void findRowsInSet(Set<Object> values, int row, int blockHigh, IRowMapping physicalRowsMapping,
			int alreadyFoundMax, IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		int blockRow = 0;
		if (alreadyFoundMax != 0) {
			int totalFound = existingResults.cardinality();
			while (blockRow < blockHigh) {
				existingResults.set(row + blockRow);
				totalFound++;
				blockRow++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
		} else {
			while (blockRow < blockHigh) {
				existingResults.set(row + blockRow);
				blockRow++;
			}
		}
		
	}

	/**
	 * Set form of the iterator search: rows are taken from the iterator while they fall below row
	 * + maxRow.
	 */
	@Override
	default void findRowsInSet(Set<Object> values, IIntIterator globalRows, int row, IRowMapping physicalRowsMapping,
			int alreadyFoundMax, IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		final int maxRow = getPhysicalSize(physicalRowsMapping);
		if (alreadyFoundMax != 0) {
			int totalFound = existingResults.cardinality();
			while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
				final int globalRow = globalRows.next();

				existingResults.set(globalRow);

				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
		} else {
			while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
				final int globalRow = globalRows.next();

				existingResults.set(globalRow);
			}
		}
	}

	/**
	 * Transaction search: rows are kept on their epochChunk entry alone, with no end-epoch
	 * comparison.
	 */
	@Override
	public default void findRowsInTransactionEqualTo(final Object value, final IChunkLong epochChunk, final int row,
			final int blockHigh, IRowMapping physicalRowsMapping, final int alreadyFoundMax,
			final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}
		if (alreadyFoundMax == 0) {
			findRowsInTransactionWithNoLimit(epochChunk, row, blockHigh, existingResults);
		} else {
			findRowsInTransactionWithLimit(epochChunk, row, blockHigh, alreadyFoundMax, existingResults);
		}
	}

	/**
	 * Like the previous form, but rows whose global position is set in endEpochResults are also
	 * excluded.
	 */
	@Override
	public default void findRowsInTransactionEqualTo(final Object value, final IChunkLong epochChunk,
			final IBitmap endEpochResults, final int row, final int blockHigh, IRowMapping physicalRowsMapping,
			final int alreadyFoundMax, final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}
		if (alreadyFoundMax == 0) {
			findRowsInTransactionWithNoLimit(epochChunk, endEpochResults, row, blockHigh, existingResults);
		} else {
			findRowsInTransactionWithLimit(epochChunk, endEpochResults, row, blockHigh, alreadyFoundMax,
					existingResults);
		}
	}

	/**
	 * No epoch chunk is read here; only endEpochResults filters the rows the iterator yields.
	 */
	@Override
	public default void findRowsInTransactionEqualTo(final Object value, final IIntIterator globalRows,
			final IBitmap endEpochResults, final int row, IRowMapping physicalRowsMapping,
			final int alreadyFoundMax, final IBitmap existingResults) {
		if (!matches(value)) {
			return;
		}
		final int maxRow = getPhysicalSize(physicalRowsMapping);
		if (alreadyFoundMax == 0) {
			findRowsInTransactionInSetWithNoLimit(globalRows, endEpochResults, row, existingResults, maxRow);
		} else {
			findRowsInTransactionInSetWithLimit(globalRows, endEpochResults, row, existingResults, maxRow,
					alreadyFoundMax);
		}
	}

	/**
	 * Set form of the transaction block search; rows are kept on their epochChunk entry alone.
	 */
	@Override
	public default void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong epochChunk, final int row,
			final int blockHigh, IRowMapping physicalRowsMapping, final int alreadyFoundMax,
			final IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		if (alreadyFoundMax == 0) {
			findRowsInTransactionWithNoLimit(epochChunk, row, blockHigh, existingResults);
		} else {
			findRowsInTransactionWithLimit(epochChunk, row, blockHigh, alreadyFoundMax, existingResults);
		}
	}

	/**
	 * Set form that also excludes rows flagged in endEpochResults.
	 */
	@Override
	public default void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong epochChunk,
			final IBitmap endEpochResults, final int row, final int blockHigh, IRowMapping physicalRowsMapping,
			final int alreadyFoundMax, final IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		if (alreadyFoundMax == 0) {
			findRowsInTransactionWithNoLimit(epochChunk, endEpochResults, row, blockHigh, existingResults);
		} else {
			findRowsInTransactionWithLimit(epochChunk, endEpochResults, row, blockHigh, alreadyFoundMax,
					existingResults);
		}
	}

	/**
	 * Set form of the iterator transaction search, bounded by the physical size like the
	 * single-value form.
	 */
	@Override
	public default void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator globalRows,
			final IBitmap endEpochResults, final int row, IRowMapping physicalRowsMapping,
			final int alreadyFoundMax, final IBitmap existingResults) {
		boolean containsValue = false;
		for (final Object value : values) {
			if (matches(value)) {
				containsValue = true;
				break;
			}
		}
		if (!containsValue) {
			return;
		}

		final int maxRow = getPhysicalSize(physicalRowsMapping);
		if (alreadyFoundMax == 0) {
			findRowsInTransactionInSetWithNoLimit(globalRows, endEpochResults, row, existingResults, maxRow);
		} else {
			findRowsInTransactionInSetWithLimit(globalRows, endEpochResults, row, existingResults, maxRow,
					alreadyFoundMax);
		}
	}

	/**
	 * A row is kept when its end-epoch entry is positive or below the complemented start epoch.
	 * With startEpoch 5 (endEpoch -6), entry 7 is kept, -10 is kept since -6 > -10, and -3 is
	 * dropped. The entry is read at the block-local index; the result is set at the global index.
	 */
	private void findRowsWithNoLimit(long endEpoch, final IChunkLong endEpochChunk, final int row, final int blockHigh,
			final IBitmap existingResults) {
		int blockRow = 0;
		while (blockRow < blockHigh) {
			final long actualEndEpoch = endEpochChunk.readLong(blockRow);

			if (actualEndEpoch > 0 || endEpoch > actualEndEpoch) {
				// the row has not been deleted, add it to existing result
				existingResults.set(row + blockRow);
			}
			blockRow++;
		}
	}

	/**
	 * Stops right after the hit that brings the count to alreadyFoundMax; rows skipped by the
	 * epoch test do not count.
	 */
	private void findRowsWithLimit(long endEpoch, final IChunkLong endEpochChunk, final int row, final int blockHigh,
			final int alreadyFoundMax, final IBitmap existingResults) {
		int totalFound = existingResults.cardinality();
		int blockRow = 0;
		while (blockRow < blockHigh) {
			final long actualEndEpoch = endEpochChunk.readLong(blockRow);

			if (actualEndEpoch > 0 || endEpoch > actualEndEpoch) {
				// the row has not been deleted, add it to existing result
				existingResults.set(row + blockRow);
				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
			blockRow++;
		}
	}

	/**
	 * The epoch chunk is indexed by block row, while oldversions is indexed by global row.
	 */
	private void findRowsInTransactionWithNoLimit(final IChunkLong epochChunk, final IBitmap oldversions, final int row,
			final int blockHigh, final IBitmap existingResults) {
		int blockRow = 0;
		while (blockRow < blockHigh) {
			final int globalRow = row + blockRow;

			// A row is kept only if its epoch entry is non-negative and it is not flagged in
			// oldversions.
			if (epochChunk.readLong(blockRow) >= 0 && !oldversions.get(globalRow)) {
				existingResults.set(globalRow);
			}
			blockRow++;
		}
	}

	/**
	 * Keeps every block row whose epoch entry is zero or more.
	 */
	private void findRowsInTransactionWithNoLimit(final IChunkLong epochChunk, final int row, final int blockHigh,
			final IBitmap existingResults) {
		int blockRow = 0;
		while (blockRow < blockHigh) {
			if (epochChunk.readLong(blockRow) >= 0) {
				existingResults.set(row + blockRow);
			}
			blockRow++;
		}
	}

	/**
	 * Limited form of the oldversions-filtered scan; the count starts from the bitmap's
	 * cardinality.
	 */
	private void findRowsInTransactionWithLimit(final IChunkLong epochChunk, final IBitmap endEpochResults,
			final int row, final int blockHigh, final int alreadyFoundMax, final IBitmap existingResults) {
		int totalFound = existingResults.cardinality();
		int blockRow = 0;
		while (blockRow < blockHigh) {
			final int globalRow = row + blockRow;

			if (epochChunk.readLong(blockRow) >= 0 && !endEpochResults.get(globalRow)) {
				existingResults.set(globalRow);
				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
			blockRow++;
		}
	}

	/**
	 * Limited form of the plain epoch scan.
	 */
	private void findRowsInTransactionWithLimit(final IChunkLong epochChunk, final int row, final int blockHigh,
			final int alreadyFoundMax, final IBitmap existingResults) {
		int totalFound = existingResults.cardinality();
		int blockRow = 0;
		while (blockRow < blockHigh) {
			if (epochChunk.readLong(blockRow) >= 0) {
				existingResults.set(row + blockRow);
				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
			blockRow++;
		}
	}

	/**
	 * Rows flagged in endEpochResults are still consumed from the iterator, so they are skipped,
	 * not left for later chunks.
	 */
	private void findRowsInTransactionInSetWithNoLimit(final IIntIterator globalRows, final IBitmap endEpochResults,
			final int row, final IBitmap existingResults, final int maxRow) {
		while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
			final int globalRow = globalRows.next();
			if (!endEpochResults.get(globalRow)) {
				existingResults.set(globalRow);
			}
		}
	}

	/**
	 * Like the unlimited form, but stops after the hit that reaches alreadyFoundMax, leaving later
	 * rows in the iterator.
	 */
	private void findRowsInTransactionInSetWithLimit(final IIntIterator globalRows, final IBitmap endEpochResults,
			final int row, final IBitmap existingResults, final int maxRow, final int alreadyFoundMax) {
		int totalFound = existingResults.cardinality();
		while (globalRows.hasNext() && globalRows.peek() - row < maxRow) {
			final int globalRow = globalRows.next();

			if (!endEpochResults.get(globalRow)) {
				existingResults.set(globalRow);
				totalFound++;
				if (totalFound >= alreadyFoundMax) {
					break;
				}
			}
		}
	}
}
