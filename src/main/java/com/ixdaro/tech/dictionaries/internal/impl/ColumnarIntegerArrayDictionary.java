package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IBitmapIterator;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.column.impl.ColumnInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;

import java.util.Arrays;
import java.util.Set;

/**
 * A dictionary of points whose coordinates are stored by column: one chunked int column per level.
 *
 * <p>Storing by column lets the rows whose coordinate at a level is a value, or is in a set, be
 * found by scanning the chunks of that level only ({@link #findRowsEqualToInColumn},
 * {@link #findRowsInSetInColumn}), which is what the bitmap indexes of the cube do. The points are
 * mapped through the hash table of {@link AbstractDictionary}; the hash of each point is kept beside
 * the columns.
 */
public class ColumnarIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary {

	private static final long serialVersionUID = 60100L;

	/** The names of the levels, one per coordinate. */
	protected final String[] levelNames;

	/** The size of the chunks of the columns. */
	protected final int chunkSize;

	/** The columns of the coordinates, one per level. */
	protected final LevelColumn[] columns;

	/** The hash of each point. */
	protected int[] hashes;

	/**
	 * @param levelNames the names of the levels, one per coordinate
	 * @param isTransient whether the columns are transient, on the heap
	 */
	public ColumnarIntegerArrayDictionary(final String[] levelNames, final boolean isTransient) {
		this(levelNames, Chunks.DEFAULT_CHUNK_SIZE, isTransient);
	}

	/**
	 * @param levelNames the names of the levels, one per coordinate
	 * @param chunkSize the size of the chunks of the columns
	 * @param isTransient whether the columns are transient, on the heap
	 */
	public ColumnarIntegerArrayDictionary(final String[] levelNames, final int chunkSize, final boolean isTransient) {
		super(levelNames.length, DEFAULT_INITIAL_CAPACITY, isTransient);
		this.levelNames = levelNames;
		this.chunkSize = chunkSize;
		this.columns = new LevelColumn[levelNames.length];
		for (int c = 0; c < this.columns.length; c++) {
			// All columns share chunkSize, so position p is row p of every column.
			this.columns[c] = new LevelColumn(chunkSize, isTransient);
		}
		// For order 10 this gives 1024 hashes. The cap keeps 1 << 31 from overflowing the int
		// array length.
		this.hashes = new int[(int) Math.min(1L << this.order, Integer.MAX_VALUE)];
	}

	/** @return the names of the levels, one per coordinate */
	public String[] getLevelNames() {
		return this.levelNames;
	}

	@Override
	protected boolean equals(final int[] key, final int address) {
		for (int c = 0; c < this.pointLength; c++) {
			// Stops at the first level that differs. Here address is a position in the columns.
			if (key[c] != this.columns[c].readInt(address)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(final int[] key, final int position, final int[] mapping) {
		for (int c = 0; c < this.pointLength; c++) {
			// mapping[c] is the index in key of the coordinate stored in column c.
			if (key[mapping[c]] != this.columns[c].readInt(position)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void storeKey(final int position, final int[] key, final int hash) {
		for (int c = 0; c < this.pointLength; c++) {
			// Columns grow on write, but hashes does not. position must be below keyCapacity().
			this.columns[c].ensureCapacity(position + 1);
			this.columns[c].writeInt(position, key[c]);
		}
		this.hashes[position] = hash;
	}

	@Override
	protected void storeKey(final int position, final int[] key, final int hash, final int[] mapping) {
		for (int c = 0; c < this.pointLength; c++) {
			this.columns[c].ensureCapacity(position + 1);
			this.columns[c].writeInt(position, key[mapping[c]]);
		}
		this.hashes[position] = hash;
	}

	@Override
	protected int[] readKey(final int position, final int[] mapping) {
		final int[] coordinates = new int[this.pointLength];
		for (int c = 0; c < this.pointLength; c++) {
			// This is the inverse of the mapped storeKey. A new array is returned on each call.
			coordinates[mapping[c]] = this.columns[c].readInt(position);
		}
		return coordinates;
	}

	@Override
	public int readHashCode(final int position) {
		return this.hashes[position];
	}

	@Override
	public int keyCapacity() {
		// Capacity follows hashes, since the columns grow by chunk as keys are stored.
		return this.hashes.length;
	}

	@Override
	protected void expandKeys(final int targetCapacity) {
		int capacity = this.hashes.length;
		int order = this.order;
		// order grows once per doubling. With length 1024 (order 10) and a target of 3000, this
		// gives 2048 then 4096, and order 12.
		while (capacity < targetCapacity) {
			// Once capped at Integer.MAX_VALUE, capacity is at least any int target, so the loop
			// ends.
			capacity = (int) Math.min((long) capacity << 1, Integer.MAX_VALUE);
			order++;
		}
		// A target at or below the current length changes neither the array nor order.
		if (capacity > this.hashes.length) {
			this.hashes = Arrays.copyOf(this.hashes, capacity);
			this.order = order;
		}
	}

	@Override
	public int readCoordinate(final int position, final int coordinateIndex) {
		return this.columns[coordinateIndex].readInt(position);
	}

	@Override
	public void transferCoordinates(final int position, final int[] coordinates) {
		for (int c = 0; c < this.pointLength; c++) {
			coordinates[c] = this.columns[c].readInt(position);
		}
	}

	@Override
	public void transferCoordinates(final int position, final int[] filter, final int[] coordinates) {
		for (int i = 0; i < filter.length; i++) {
			// coordinates[i] receives level filter[i], so coordinates needs at least filter.length
			// slots.
			coordinates[i] = this.columns[filter[i]].readInt(position);
		}
	}

	/**
	 * Sets in the result the points, among the first {@code size}, whose coordinate at a level is a
	 * value.
	 */
	public void findRowsEqualToInColumn(final int level, final int value, final int size, final IBitmap result) {
		// A null set selects the equality search.
		this.columns[level].findRows(value, null, size, result);
	}

	/** Sets in the result the points of the filter whose coordinate at a level is a value. */
	public void findRowsEqualToInColumn(final int level, final int value, final IIntIterator filter, final IBitmap result) {
		this.columns[level].findRows(value, null, filter, result);
	}

	/**
	 * Sets in the result the points, among the first {@code size}, whose coordinate at a level is
	 * one of the values.
	 */
	public void findRowsInSetInColumn(final int level, final Set<Object> values, final int size, final IBitmap result) {
		this.columns[level].findRows(null, values, size, result);
	}

	/** Sets in the result the points of the filter whose coordinate at a level is one of the values. */
	public void findRowsInSetInColumn(
			final int level,
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap result) {
		this.columns[level].findRows(null, values, filter, result);
	}

	/**
	 * @param validPoints the positions of the points to keep
	 * @return a new dictionary holding the points kept, in the order of their positions
	 */
	public ColumnarIntegerArrayDictionary clone(final IBitmap validPoints) {
		final ColumnarIntegerArrayDictionary clone =
				new ColumnarIntegerArrayDictionary(this.levelNames, this.chunkSize, this.isTransient);
		final int[] point = new int[this.pointLength];
		final IBitmapIterator it = validPoints.getIterator();
		while (it.hasNext()) {
			transferCoordinates(it.next(), point);
			// The copy is needed because map may keep the array it receives, and point is reused
			// on every iteration.
			clone.map(point.clone());
		}
		return clone;
	}

	@Override
	public ColumnarIntegerArrayDictionary deepCopy() {
		final ColumnarIntegerArrayDictionary copy =
				new ColumnarIntegerArrayDictionary(this.levelNames, this.chunkSize, this.isTransient);
		// Points are mapped again in position order, which rebuilds the copy's hash table.
		for (int p = 0; p < size(); p++) {
			copy.map(readCoordinates(p));
		}
		return copy;
	}

	/** @return the memory used by the points and their hash table, in bytes */
	public long getTotalMemoryFootprint() {
		// Counts 16 bytes plus 4 per hash and per table slot. 1024 hashes and 2048 slots give 16 +
		// 4096 + 8192 = 12304 bytes, plus the columns.
		long footprint = 16L + 4L * this.hashes.length + 4L * this.hashTable.length();
		for (final LevelColumn column : this.columns) {
			footprint += column.footprint();
		}
		return footprint;
	}

	@Override
	public void destroy() {
		for (final LevelColumn column : this.columns) {
			for (int chunkId = 0; chunkId < column.getChunkCount(); chunkId++) {
				// Each chunk's destroy task runs at once, one after another.
				column.destroy(chunkId).run();
			}
		}
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Nothing to compress
		return TasksPerNumaNode.empty();
	}

	/** The column of a level, which scans its chunks for the rows holding values. */
	protected static final class LevelColumn extends ColumnInteger {

		private static final long serialVersionUID = 60100L;

		private LevelColumn(final int chunkSize, final boolean isTransient) {
			super(chunkSize, isTransient);
		}

		private long footprint() {
			return getFootprint();
		}

		/** Scans the first rows, chunk by chunk, for a value or the values of a set. */
		private void findRows(final Integer value, final Set<Object> values, final int size, final IBitmap result) {
			final int chunkSize = getChunkSize();
			for (int id = 0, base = 0; id < getChunkCount() && base < size; id++, base += chunkSize) {
				// With size 2500 and chunks of 1024, chunks 0 and 1 are scanned whole and chunk 2
				// only for 452 rows.
				final int limit = Math.min(chunkSize, size - base);
				if (values == null) {
					// base is the position of the chunk's first row.
					getReadableChunk(id).findRowsEqualTo(value, base, limit, null, 0, result);
				} else {
					getReadableChunk(id).findRowsInSet(values, base, limit, null, 0, result);
				}
			}
		}

		/** Scans the rows of the filter, chunk by chunk, for a value or the values of a set. */
		private void findRows(final Integer value, final Set<Object> values, final IIntIterator filter, final IBitmap result) {
			final int chunkSize = getChunkSize();
			// The scan ends when the filter has no more positions or no chunk remains.
			for (int id = 0, base = 0; id < getChunkCount() && filter.hasNext(); id++, base += chunkSize) {
				if (values == null) {
					getReadableChunk(id).findRowsEqualTo(value, filter, base, null, 0, result);
				} else {
					getReadableChunk(id).findRowsInSet(values, filter, base, null, 0, result);
				}
			}
		}
	}

}
