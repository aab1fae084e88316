/*
 * Stores non-negative integers of at most 24 bits in a heap byte array, three bytes per value with
 * the lowest byte first, so position p occupies bytes 3p to 3p+2. Writes keep only the low 24 bits
 * of a value, and reads rebuild an int from those three bytes, which every typed reader and search
 * method reuses. The search methods scan chunk rows, translate each through the inherited localRow
 * with the row mapping, and set matching rows in a result bitmap. They can skip rows by version,
 * epoch or a deletions bitmap, and can stop after a result limit. Serialization writes the byte
 * length, then the raw bytes.
 */
package com.ixdaro.tech.chunks.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.AChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;

import gnu.trove.set.hash.TIntHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * A chunk of positive integer values that fit in 24 bits, stored as 3 bytes per value in a byte array.
 *
 */
public final class ArrayChunkTriBytes extends AChunkPrimitiveInteger implements Externalizable {

	/**
	 * Mask of the lowest byte of a value.
	 */
	private static final int R = 0x00_00_00_ff;
	/**
	 * Mask of the second byte of a value.
	 */
	private static final int G = 0x00_00_ff_00;
	/**
	 * Mask of the third byte of a value.
	 */
	private static final int B = 0x00_ff_00_00;
	
	/** Internal storage with 3 bytes for each 'int'. */
	private byte[] bytes;
	
	/** No-arg constructor for {@link Externalizable} only. */
	public ArrayChunkTriBytes() {
	}
	
	/**
	 * Constructor.
	 *
	 * @param chunkSize chunk size
	 */
	public ArrayChunkTriBytes(int chunkSize) {
		// Three times the size must fit in an int: MAX_VALUE / 3 is 715827882, whose triple
		// 2147483646 fits, while 715827883 would give 2147483649 and overflow to a negative
		// length.
		if (chunkSize > Integer.MAX_VALUE / 3) {
			throw new IllegalArgumentException("chunk size is too high: " + chunkSize);
		}
		// Three additions give the same byte count as chunkSize * 3, and the check above keeps it
		// from overflowing.
		this.bytes = new byte[chunkSize + chunkSize + chunkSize];
	}
	
	/**
	 * Constructor from array.
	 * 
	 * @param bytes internal values
	 */
	public ArrayChunkTriBytes(byte[] bytes) {
		// The delegating constructor allocates an array of matching size, which is then replaced
		// by the given array itself. A length such as 7 gives 2 values here but fails the
		// remainder check below.
		this(bytes.length / 3);
		if (bytes.length % 3 != 0) {
			throw new IllegalArgumentException("Wrong array length: " + bytes.length);
		}
		this.bytes = bytes;
	}
	
	@Override
	public boolean isDead() {
		// A heap array has nothing to release, so this chunk never reports itself as dead.
		return false;
	}

	/* common read data */
	
	@Override
	public int capacity() {
		// Capacity is in values, so a 3072-byte array holds 1024 values.
		return bytes.length / 3;
	}

	@Override
	public boolean isNull(int position) {
		// Every 24-bit pattern is a valid value and no pattern is reserved for null, so no
		// position is ever null.
		return false;
	}

	@Override
	public int readInt(int position) {
		// Read bytes as an 'int' + remove extra bits.
		final int bytePos = position * 3;
		final byte red = bytes[bytePos];
		final byte green = bytes[bytePos + 1];
		final byte blue = bytes[bytePos + 2];
		// Each byte is sign-extended when promoted to int, so the masks drop the extra bits. For
		// bytes 0x34, 0x12, 0xFF, the blue byte is -1, and -1 << 16 is 0xFFFF0000, which masks to
		// 0x00FF0000. The result is 0xFF1234 instead of a negative number.
		return (red & R) | ((green << 8) & G) | ((blue << 16) & B);
	}

	@Override
	public Integer read(int position) {
		// Autoboxes the decoded value, which is always between 0 and getBoundary().
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		// Widening cannot change the value, and every 24-bit integer is also exact in a float,
		// since a float has a 24-bit significand.
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}
	
	/* write data */
	
	@Override
	public void write(int position, Object value) {
		// A null value fails when it is unboxed, and a non-Integer value fails the cast.
		writeInt(position, (Integer) value);
	}
	
	@Override
	public void writeInt(int position, int value) {
		// Send the 3 rightmost bytes.
		final int bytePos = position * 3;
		// Bits above the 24th are dropped without a check, so 0x01234567 reads back as 0x234567
		// and -1 reads back as 0xFFFFFF. Callers must keep values within getBoundary().
		bytes[bytePos] = (byte) (value);
		bytes[bytePos + 1] = (byte) (value >>> 8);
		bytes[bytePos + 2] = (byte) (value >>> 16);
	}

	@Override
	public int getBoundary() {
		// The largest storable value, 2^24 - 1 = 16777215, which all search methods also use
		// through inRange.
		return 0x00_ff_ff_ff;
	}
	
	@Override
	public int getOrder() {
		// Reports 24 bits, the order passed to the allocator in getChunkCreatorForSparse.
		return Byte.SIZE * 3;
	}

	/* free resources */

	@Override
	public void reset() {
	}

	@Override
	public Runnable destroy() {
		// The storage is an ordinary heap array, so there is nothing to clean up.
		return ActiveCollector.EMPTY_CLEANER;
	}

	/* memory footprint */

	@Override
	protected long getOffHeapMemoryUsed() {
		// All storage is on the heap.
		return 0L;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 40 bytes plus one byte per stored byte: a 1024-value chunk reports 40 + 3072 =
		// 3112.
		long footprint = 8L;
		footprint += 32L;
		footprint += (long) this.bytes.length;
		return footprint;
	}

	@Override
	protected boolean inRange(int value) {
		// Used to discard search values that no stored value could equal, such as -1 or 16777216.
		return value >= 0 && value <= getBoundary();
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
		// A null value matches nothing, since no position is ever null.
		if (value == null) {
			return;
		}
		// The value must be an Integer or the cast throws; after the range check, any value that
		// cannot be stored returns early with the result unchanged.
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}
		// A row is skipped when its version is negative and ~version <= epoch, which is the same
		// as ~epoch <= version. With epoch 5, version -3 (~ is 2) is skipped, version -8 (~ is 7)
		// is kept, and non-negative versions are always kept.
		final long negEpoch = ~epoch;
		// A limit of 0 means no limit, so this branch never counts matches.
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0L && negEpoch <= rowVersion) {
					continue;
				}
				// The stored value is read at the row given by the mapping, but the bit set in the
				// result is chunkBase plus the unmapped chunk row.
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			// Counting starts from the bits already in the result, so the limit covers matches
			// gathered before this call, such as from earlier chunks.
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0L && negEpoch <= rowVersion) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					// Returns at once when the count reaches the limit; later rows of this chunk
					// are not examined.
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Same search without versions: every row below chunkLimit is compared.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			return;
		}
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * The rows to test come from the filter, which holds global row numbers rather than a chunk
	 * range.
	 */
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
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}

		// The inherited getPhysicalSize gives the bound for rows of this chunk under the mapping.
		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			while (filter.hasNext()) {
				// Peeks before consuming, so a row past this chunk stays in the iterator. With
				// chunkBase 1024 and capacity 1024, a peeked 2050 gives chunkRow 1026, and the
				// method returns without consuming it.
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				// Consumes the row only after the bound check; the bit set is the filter's global
				// row.
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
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
		// Nulls and out-of-range values are dropped while building the int set, and each kept
		// value must be an Integer. If nothing is left, no row can match, so the result is left
		// untouched.
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		// Uses the same epoch skip rule as the single-value search with versions.
		final long negEpoch = ~epoch;
		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0L && negEpoch <= rowVersion) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				// Set membership of the decoded value replaces the single-value equality check.
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion < 0L && negEpoch <= rowVersion) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Set search without versions: every row below chunkLimit is tested.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(chunkBase + chunkRow);
					++resultSize;
					if (resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Set search over the filter's rows, stopping at the first row past this chunk's capacity.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			while (filter.hasNext()) {
				// Peeks first so a row of a later chunk is left unconsumed.
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Only rows whose version is zero or positive are examined, and the epoch plays no part.
	 */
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
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							// The limit has been reached.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * A row is skipped if its version is negative or its global row is set in deletions.
	 */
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
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				// The global row is needed before the value check, because deletions is indexed by
				// global row.
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) < 0L || deletions.get(globalRow)) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) < 0L || deletions.get(globalRow)) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Filtered variant: rows come from the iterator, only deletions excludes rows, and versions
	 * are not read.
	 */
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
		final int match = ((Integer) value).intValue();
		if (!inRange(match)) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// The row is consumed whether or not it matches, so the iterator always advances.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Set variant of the transaction search: rows with a negative version are excluded.
	 */
	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				if (version.readLong(chunkRow) >= 0L) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readInt(localRow))) {
						result.set(chunkBase + chunkRow);
						++resultSize;
						if (resultSize >= limit) {
							// The limit has been reached.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Set variant that excludes both rows with a negative version and rows in deletions.
	 */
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
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		if (limit == 0) {
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) < 0L || deletions.get(globalRow)) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				if (version.readLong(chunkRow) < 0L || deletions.get(globalRow)) {
					continue;
				}
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readInt(localRow))) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	/**
	 * Set variant over the filter's rows, excluding rows in deletions.
	 */
	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		final TIntHashSet match = new TIntHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final int val = ((Integer) value).intValue();
				if (inRange(val)) {
					match.add(val);
				}
			}
		}
		if (match.isEmpty()) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext()) {
				final int chunkRow = filter.peek() - chunkBase;
				if (chunkRow >= capacity) {
					// Out of this chunk
					return;
				}
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readInt(localRow))) {
					result.set(globalRow);
					++resultSize;
					if (resultSize >= limit) {
						// The limit has been reached.
						return;
					}
				}
			}
		}
	}

	@Override
	public IChunkFactory<Integer> getChunkCreatorForSparse(IChunkFactory<Integer> defaultChunkCreator) {
		// Keeps the default creator's allocator, transient flag and allocation settings, but each
		// new chunk is allocated as a positive-integer chunk of order getOrder(), which is 24
		// bits.
		return new ChunkFactory<>(
				defaultChunkCreator.getChunkAllocator(),
				defaultChunkCreator.isTransient(),
				defaultChunkCreator.getAllocationSettings(),
				(allocator, settings, size) -> allocator.allocateChunkPositiveInteger(size, getOrder()));
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The length written is in bytes, not values, and readExternal reads it back the same way.
		out.writeInt(bytes.length);
		out.write(bytes);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final int chunkSize = in.readInt();
		// The array size is the byte count read, so capacity becomes that count divided by three.
		final byte[] bytes = new byte[chunkSize];
		in.readFully(bytes);
		this.bytes = bytes;
	}
}
