/*
 * Stores one boolean per row as a single bit in a long array, using the bit helpers of
 * ArrayChunkNullable to set, clear and test bits, and answers equality and set-membership row
 * searches over that data. Every search first narrows the query to usable boolean values, then
 * walks rows either by a chunk-relative counter or by a filter iterator. Each candidate row is
 * translated through localRow and the mapping before it is read, and matches are recorded in a
 * result bitmap at chunkBase plus the chunk row. The versioned and transaction variants skip rows
 * whose version, or a deletions bitmap, excludes them, and a non-zero limit caps the result
 * bitmap's total cardinality.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.AChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete implementation of {@link IChunkBoolean} backed by a bit array, that does
 * not support null values.
 * <p>
 * It reuses the bit helpers of {@link ArrayChunkNullable} to store the boolean values.
 */
public class ArrayChunkBoolean extends AChunk<Boolean> implements IChunkBoolean, Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * The data.
	 * Each bit holds the value of one row.
	 */
	protected final long[] data;

	/**
	 * Creates a new {@link ArrayChunkBoolean}.
	 *
	 * @param size
	 *            the chunk capacity
	 */
	public ArrayChunkBoolean(final int size) {
		// The same bit layout that ArrayChunkNullable uses for null flags is created here, so
		// every row starts in the state readBoolean reports as false.
		this.data = ArrayChunkNullable.createNullable(size);
	}

	/**
	 * Creates a new {@link ArrayChunkBoolean}.
	 *
	 * @param data
	 *            the data array, managed by this chunk
	 */
	public ArrayChunkBoolean(final long[] data) {
		// The array is used as given, with no copy, so capacity follows from its length.
		this.data = data;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		// Each long holds 64 rows, so the shift by 6 multiplies by 64; for example, a two-long
		// array gives 128 rows.
		return this.data.length << 6;
	}

	@Override
	public Boolean read(final int position) {
		return readBoolean(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		// A row reads as true exactly when the nullable helper reports it as not null, so the
		// null-flag bit doubles as the value bit.
		return !ArrayChunkNullable.isNull(this.data, position);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		// True is encoded with setNotNull and false with setNull, which mirrors the inversion in
		// readBoolean.
		if (value) {
			ArrayChunkNullable.setNotNull(this.data, position);
		} else {
			ArrayChunkNullable.setNull(this.data, position);
		}
	}

	@Override
	public void write(final int position, final Object value) {
		// The value is cast and unboxed, so a null argument ends in a NullPointerException and
		// never stores anything.
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public void reset() {
		// Clearing every word gives the same state as fill(false), so every row then reads as
		// false.
		Arrays.fill(this.data, 0);
	}

	@Override
	public Runnable destroy() {
		// The data lives only on the heap, matching the zero off-heap usage below, so there is
		// nothing extra to release.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isNull(final int position) {
		// Nulls can't be stored, so every position reports as non-null regardless of its bit.
		return false;
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		// rowsMapping holds interleaved pairs of source and destination rows, so j advances by two
		// per row and the array needs at least 2 * numRows entries.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeBoolean(to, destinationColumn, this.readBoolean(from));
		}
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The estimate is a fixed 40 bytes plus 8 per long; for example, two longs give 56 bytes.
		return 40L + 8L * this.data.length;
	}

	@Override
	public void fill(final boolean value) {
		if (value) {
			// Filling with -1 sets every bit in every word, and 0 clears them all, so fill encodes
			// true as all bits set and false as all bits clear.
			Arrays.fill(this.data, -1);
		} else {
			Arrays.fill(this.data, 0);
		}
	}

	@Override
	public boolean equals(final int position, final boolean value) {
		return value == readBoolean(position);
	}

	@Override
	public void findRowsEqualTo(
		final Object value,
		final long epoch,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		// A null value can't match a chunk that holds no nulls, so the method returns without
		// touching the result.
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		int chunkRow = 0;
		if (!inRange(match)) {
			return;
		}
		// A non-negative row version always passes the test below, while a negative one passes
		// only when it is below ~epoch; for example, epoch 5 gives -6, so version -7 passes but -6
		// and -3 are skipped.
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap, so this loop scans every row below chunkLimit without
		// counting matches.
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// Counting starts from the bitmap's existing cardinality, so the limit covers earlier
			// chunks too; for example, with cardinality 8 and limit 10, at most two more rows are
			// added before returning.
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(final Object value,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		int chunkRow = 0;
		if (!inRange(match)) {
			return;
		}
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			// The cap is shared with rows already in the result, so the scan stops as soon as the
			// total reaches the limit.
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
		final Object value,
		final IIntIterator filter,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}
		// Filter values are global rows, so subtracting chunkBase gives the chunk row, and this
		// physical size bounds which of them belong to this chunk.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit != 0) {
			int resultSize = result.cardinality();
			// peek is checked before next so that the first row beyond this chunk stays in the
			// iterator for the next chunk; next is only called once the row is known to fall
			// inside.
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final long epoch,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		// Null values and values that fail inRange are dropped, and duplicates collapse, so the
		// set holds at most the two boolean values.
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		// When no usable value is left, no row can match and the result is left unchanged.
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					// read boxes the bit into a Boolean so that it can be looked up in the match
					// set.
					if (match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0L || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(read(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(read(localRow))) {
					result.set(chunkBase + chunkRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		// The physical size from the mapping decides where this chunk's part of the filter ends.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit != 0) {
			int resultSize = result.cardinality();
			// The same peek-then-next order as the equality search keeps the first out-of-chunk
			// row available for the following chunk.
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (match.contains(read(localRow))) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (match.contains(read(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object value,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				// Only rows whose version is non-negative are searched here; negative versions are
				// skipped without consulting any epoch.
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object value,
		final IChunkLong version,
		final IBitmap deletions,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				// The global row serves both as the key into the deletions bitmap and as the bit
				// set in the result.
				final int globalRow = chunkBase + chunkRow;
				// A row is considered only when its version is non-negative and the deletions
				// bitmap doesn't flag its global row.
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
		final Object value,
		final IIntIterator filter,
		final IBitmap deletions,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		if (value == null) {
			return;
		}
		final boolean match = (Boolean) value;
		if (!inRange(match)) {
			return;
		}
		// Rows from the filter carry no version check here; only the deletions bitmap and the
		// value decide a match.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				// The deletion test runs first, so the value bit of a deleted row is never
				// compared.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		// The value set is narrowed as in the other set searches before any row is scanned.
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				// Only non-negative versions pass, as in the single-value transaction search.
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong version,
		final IBitmap deletions,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int globalRow = chunkBase + chunkRow;
				// Both the version and the deletions bitmap must admit the global row before its
				// value is looked up in the set.
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow += 1) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) >= 0L && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(read(localRow))) {
						result.set(globalRow);
						resultSize++;
						if (resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final IBitmap deletions,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result) {
		final HashSet<Boolean> match = new HashSet<Boolean>(values.size());
		for (final Object value : values) {
			if (value != null) {
				final boolean val = (Boolean) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}
		// Filter rows at or beyond this size belong to later chunks and end the loop.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit != 0) {
			int resultSize = result.cardinality();
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				// Deleted global rows are skipped before their value is read, and the filter
				// iterator advances past them either way.
				if (!deletions.get(globalRow) && match.contains(read(localRow))) {
					result.set(globalRow);
					resultSize++;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		} else {
			while (filter.hasNext() && ((chunkRow = (filter.peek() - chunkBase)) < capacity)) {
				localRow = localRow(chunkRow, mapping);
				globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(read(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunk<Boolean> compress(
		final IRowMapping mapping,
		final int[] arrayMapping,
		final int newChunkSize,
		final IChunkFactory<Boolean> defaultChunkCreator) {
		// Compression is delegated entirely to ChunkCompressionUtil, which receives this chunk
		// together with the row mappings, the target size and the fallback chunk factory.
		return ChunkCompressionUtil.compressChunkBoolean(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

}
