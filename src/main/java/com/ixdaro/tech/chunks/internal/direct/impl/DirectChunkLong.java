/*
 * Stores a fixed number of 64-bit longs in a native memory block owned by ADirectChunk, with
 * element i at address + 8 * i, read and written through Unsafe with plain, volatile and
 * compare-and-set access. The constructors turn an element count into a byte size with
 * computeSize, and may fill the block with one repeated byte taken from validateInitialValue. The
 * findRows* scans walk chunk rows, or rows from a filter iterator, and may skip rows by a version
 * chunk, an epoch or a deletions bitmap. They map each row through the row mapping, compare its
 * stored value, and set matching global rows in a result bitmap, stopping once that bitmap reaches
 * a non-zero limit. Serialization swaps the chunk for an Externalizable proxy that writes the
 * capacity and then every value, and builds a new chunk on read.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import gnu.trove.set.hash.TLongHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * {@link IChunkLong} implementation using native memory.
 *
 * @see IChunkLong
 */
public class DirectChunkLong extends ADirectChunk<Long> implements IConcurrentChunkLong, Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = -8491694791436131862L;

	/** Base-2 logarithm of the size in bytes of an element of this chunk. */
	protected static final int ELEMENT_SIZE_ORDER = Integer.numberOfTrailingZeros(Long.BYTES);

	/**
	 * Constructor.
	 *
	 * @param chunkSize The size of the chunk
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkLong(final int chunkSize, final INativeMemoryAllocator allocator) {
		// The parent receives a size in bytes, not an element count: for example 1024 elements
		// become 8192 bytes.
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Constructor.
	 *
	 * @param chunkSize     The size of the chunk
	 * @param initialValue  Value to initialize the chunk with
	 * @param allocator Allocator used to manage the memory block of this chunk
	 */
	public DirectChunkLong(final int chunkSize, final long initialValue, final INativeMemoryAllocator allocator) {
		// The parent fills the block byte by byte, so the long must reduce to a single repeated
		// byte, and validateInitialValue throws before the super constructor runs.
		super(computeSize(chunkSize), validateInitialValue(initialValue), allocator);
	}

	/** @return The byte to initialize the chunk using the given long value */
	protected static byte validateInitialValue(final long initialValue) {
		// Each of the eight bytes of the value is masked out and must equal the lowest one,
		// because repeating a single byte is the only pattern the parent can write: 0 gives byte 0
		// and -1 (all 0xFF) gives byte -1, while 1 fails because its low byte is 1 and its higher
		// bytes are 0.
		final int byteSize = Long.BYTES;
		final int mask = 0xFF;
		final long ref = initialValue & mask;
		final long byte2 = (initialValue >>> Byte.SIZE) & mask;
		final long byte3 = (initialValue >>> (2 * Byte.SIZE)) & mask;
		final long byte4 = (initialValue >>> (3 * Byte.SIZE)) & mask;
		final long byte5 = (initialValue >>> (4 * Byte.SIZE)) & mask;
		final long byte6 = (initialValue >>> (5 * Byte.SIZE)) & mask;
		final long byte7 = (initialValue >>> (6 * Byte.SIZE)) & mask;
		final long byte8 = (initialValue >>> (7 * Byte.SIZE)) & mask;
		if (byte2 != ref || byte3 != ref || byte4 != ref || byte5 != ref || byte6 != ref || byte7 != ref || byte8 != ref) {
			throw new IllegalArgumentException(
					initialValue +
							" cannot be used to initialize a " + DirectChunkLong.class.getSimpleName() +
							" because all its bytes do not have the same value: " +
							ref + ", " + byte2 + ", " + byte3 + ", " + byte4 + ", " +
							byte5 + ", " + byte6 + ", " + byte7 + ", " + byte8);
		}
		// Narrowing 0xFF to a byte gives -1, so an initial value of -1 round-trips to the same
		// long once every byte of the block is written.
		return (byte) ref;
	}

	/**
	 * Computes the size of a {@link DirectChunkLong} given its chunk size.
	 *
	 * @param chunkSize Size of the chunk
	 * @return Size of a {@link DirectChunkLong} in bytes
	 */
	public static int computeSize(final int chunkSize) {
		// Shifting by ELEMENT_SIZE_ORDER (3) multiplies by Long.BYTES. A zero or negative count is
		// rejected, and so is a product that wraps to a non-positive int: for example 2^28 shifts
		// to 2^31, which wraps to Integer.MIN_VALUE.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException(
					"Overflow: the input chunkSize should be smaller than MAX_INT / " + Long.BYTES + ". Got " + chunkSize + ".");
		}
		return chunkSizeInBytes;
	}

	@Override
	public int capacity() {
		// The element count comes back from the byte size of the block: 8192 bytes >>> 3 gives
		// 1024 positions.
		return this.size >>> ELEMENT_SIZE_ORDER;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		// Every position holds a plain long and there is no null marker, so no position ever reads
		// as null.
		return false;
	}

	@Override
	public Long read(final int position) {
		return readLong(position);
	}

	@Override
	public long readLong(final int position) {
		assert 0 <= position && position < capacity();
		// Position p is read at byte offset p << 3 from the block start, for example position 5 at
		// offset 40.
		return UNSAFE.getLong(this.address + (position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public float readFloat(final int position) {
		// The widening from long to float rounds values whose magnitude is above 2^24 to the
		// nearest float, and readDouble below does the same above 2^53.
		return readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return readLong(position);
	}

	@Override
	public long readLongVolatile(final int position) {
		assert 0 <= position && position < capacity();
		// A null base object makes the offset an absolute address, and the volatile read pairs
		// with writeLongVolatile so that it sees writes made by other threads.
		return UNSAFE.getLongVolatile(null, this.address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public void write(final int position, final Object value) {
		// The Object is cast to Long and unboxed, so a null value throws NullPointerException and
		// a non-Long value throws ClassCastException.
		writeLong(position, (Long) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		writeLong(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		assert 0 <= position && position < capacity() : position;
		// The long cast on position keeps the offset arithmetic in 64 bits before it is added to
		// the address.
		UNSAFE.putLong(this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void writeLongVolatile(final int position, final long value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putLongVolatile(null, this.address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		// The read and the write are separate plain accesses, so this is not atomic, and
		// concurrent callers that need atomic updates must use compareAndSet.
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public boolean compareAndSet(final int position, final long expectedValue, final long updatedValue) {
		assert 0 <= position && position < capacity();
		// The long is replaced only if it currently equals expectedValue, and the return value
		// tells the caller whether the swap happened, so a lost race can be retried.
		return UNSAFE.compareAndSwapLong(null, this.address + (position << ELEMENT_SIZE_ORDER), expectedValue, updatedValue);
	}

	@Override
	public void fill(final long value) {
		// 0 and -1 are the only longs whose eight bytes all match and whose byte cast keeps that
		// pattern (0x00 and 0xFF), so a byte-wise initialize gives the same longs. Any other value
		// is written one element at a time.
		if (value == 0 || value == -1) {
			// We optimize the writing by relying on the super method
			initialize((byte) value);
		} else {
			final int length = capacity();
			for (int i = 0; i < length; i++) {
				writeLong(i, value);
			}
		}
	}

	@Override
	public boolean equals(final int position, final long value) {
		return value == readLong(position);
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
		// rowsMapping is a flat list of (source, destination) pairs, read two entries per row. For
		// example [3, 0, 7, 1] with numRows 2 copies row 3 to destination row 0 and row 7 to
		// destination row 1.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeLong(to, destinationColumn, readLong(from));
		}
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
		// No stored long can equal null, so a null search value returns at once and leaves result
		// untouched.
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		int chunkRow = 0;

		// When inRange rejects the value the whole scan is skipped, because no stored element can
		// then match.
		if (!inRange(match)) {
			return;
		}

		// A row with a non-negative version always qualifies, and a negative version v qualifies
		// only if v < ~epoch. For example epoch 5 gives -6, so version -7 passes while -6 and -5
		// are skipped.
		final long negEpoch = ~epoch;

		// A limit of 0 means no limit, and this branch drops the counter.
		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					// The row mapping turns the row index within the chunk into the physical
					// position that readLong addresses.
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			// Counting starts from the bits already in result, so the limit caps the total across
			// earlier calls: a result holding 8 bits with limit 10 stops after 2 more matches.
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}
	}

	/**
	 * Same scan as the versioned overload but without any version check, so every row below
	 * chunkLimit is tested.
	 */
	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		int chunkRow = 0;

		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
				++chunkRow;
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
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		int chunkRow;

		if (!inRange(match)) {
			return;
		}

		// The scan stops at the first filter row whose offset from chunkBase reaches the physical
		// size. That row is only peeked and never consumed, so it stays in the iterator for
		// whoever reads it next.
		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				// next() is called only after localRow, and it returns the row that was just
				// peeked, which is the global index set in result.
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Same scan and visibility rule as the single-value versioned overload, but a row matches when
	 * its value is in the set.
	 */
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
		// The lookup set is built once before the scan, dropping nulls and values rejected by
		// inRange. A primitive TLongHashSet lets each row be checked without boxing.
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		// If nothing survives the filtering, no row can match and the scan is skipped.
		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0;

		final long negEpoch = ~epoch;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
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
		// As above, null and out-of-range values are dropped before a scan that has no version
		// check.
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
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
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readLong(localRow))) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						return;
					}
				}
				++chunkRow;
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
		// Filter-driven variant: the row range comes from the iterator, bounded by the physical
		// size exactly as in the single-value filter overload.
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow;

		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (match.contains(readLong(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Unlike the epoch overloads, only rows with a non-negative version are considered, and every
	 * negative version is skipped.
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
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		if (!inRange(match)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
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
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		if (!inRange(match)) {
			return;
		}

		int chunkRow = 0;

		if (limit == 0) {
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				// The deletions bitmap is indexed by global row, so chunkBase is added before the
				// lookup, and a set bit excludes the row even when its version is non-negative.
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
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
		if (null == value) {
			return;
		}
		final long match = (Long) value;

		if (!inRange(match)) {
			return;
		}

		int chunkRow;

		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				// The filter variant has no version chunk: only the deletions bitmap is checked,
				// and it is checked before the value comparison.
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Set-matching counterpart of the transaction scan: a row qualifies only with a non-negative
	 * version and a value in the lookup set.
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
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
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
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}
	}

	/**
	 * Combines the non-negative version rule, the deletions bitmap and set matching, all keyed by
	 * global row.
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
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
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
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
					}
				}
				++chunkRow;
			}
		} else {
			int resultSize = result.cardinality();
			while (chunkRow < chunkLimit) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);
				if (rowVersion >= 0 && !deletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readLong(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
				++chunkRow;
			}
		}
	}

	/**
	 * The filter-driven transaction scan with a set: the deletions bitmap is checked first and
	 * then set membership, with the same peek-before-next boundary handling.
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
		final TLongHashSet match = new TLongHashSet(values.size());
		for (final Object value : values) {
			if (value != null) {
				final long val = (Long) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow;

		final int capacity = getPhysicalSize(mapping);

		if (limit == 0) {
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			while (filter.hasNext() && (chunkRow = (filter.peek() - chunkBase)) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				if (!deletions.get(globalRow) && match.contains(readLong(localRow))) {
					result.set(globalRow);
					if (++resultSize >= limit) {
						return;
					}
				}
			}
		}
	}

	// ------
	// Compression
	// ------

	@Override
	public IChunk<Long> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Long> defaultChunkCreator) {
		// All compression work is delegated to ChunkCompressionUtil, which receives this chunk
		// together with the row mapping and the target chunk size.
		return ChunkCompressionUtil.compressChunkLong(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	// ------
	// Serialization
	// ------

	/** Uses a serialization proxy of the given {@link DirectChunkLong} instead. */
	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes the Serializer proxy in place of this chunk, so the native
		// address itself is never written to the stream.
		return new Serializer(this);
	}

	/** Serializes a {@link DirectChunkLong}. */
	private static class Serializer implements Externalizable {

		/** Chunk to serialize */
		DirectChunkLong chunk;

		/** Constructor. */
		public Serializer() {
			// Externalizable needs a public no-argument constructor to create the proxy before
			// readExternal fills it.
			super();
		}

		/**
		 * Constructor.
		 *
		 * @param chunk Chunk to serialize
		 */
		Serializer(final DirectChunkLong chunk) {
			this.chunk = chunk;
		}

		/** Handles the deserialization of this {@link Serializer} serialization proxy. */
		Object readResolve() throws ObjectStreamException {
			// Returning the rebuilt chunk means deserialization yields a DirectChunkLong rather
			// than the proxy.
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final DirectChunkLong chunk = this.chunk;
			final int length = chunk.capacity();

			// The stream layout is an int count followed by that many longs, and readExternal
			// reads them back in the same order.
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeLong(chunk.readLong(i));
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The rebuilt chunk takes its memory from the allocator returned by Chunks, not from
			// the one the written chunk used. A count of 0 makes computeSize throw here.
			final DirectChunkLong chunk = new DirectChunkLong(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeLong(i, in.readLong());
			}
			this.chunk = chunk;
		}
	}
}
