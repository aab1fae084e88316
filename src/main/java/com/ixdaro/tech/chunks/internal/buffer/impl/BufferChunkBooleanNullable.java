/*
 * Stores a column chunk of nullable booleans by keeping, next to the boolean data buffer held by
 * the parent class, a second LongBuffer with one bit per row that is 1 when the row holds a value
 * and 0 when it is null. Every read and write goes through this bit first, and the parent's
 * primitive storage is used only for non-null rows. The search methods walk a row range or a
 * sorted row iterator, translate positions through an optional row mapping, filter rows by version
 * numbers or a deletion bitmap, and set matching absolute row numbers in a result bitmap, stopping
 * early when a limit is reached. Memory accounting, destruction, replacement and Java
 * serialization all treat the two buffers as one unit, and the null bits can be freed separately
 * when the data buffer moves to a non-nullable chunk.
 */
package com.ixdaro.tech.chunks.internal.buffer.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IArrayNullable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.Buffers;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.DirectBufferAllocator;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.index.Bits;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Buffer implementation for IArrayNullable boolean chunks.
 */
public class BufferChunkBooleanNullable extends BufferChunkBoolean implements IArrayNullable, IChunkNullable<Boolean> {

	/**
	 * Bit vector containing bit to indicate if the i'th element of the array is not null:
	 * <ul>
	 * <li>0b1: the i'th element is not null
	 * <li>0b0: the i'th element is null
	 * </ul>
	 */
	protected LongBuffer nulls;

	/**
	 * Empty constructor.
	 */
	public BufferChunkBooleanNullable() {
		super();
	}

	/**
	 * Constructor that allocates the 'data' and 'nulls' buffers.
	 *
	 * @param chunkSize  the size of the chunk
	 * @param allocator  allocates the buffers
	 * @see BufferChunkAllocator
	 */
	public BufferChunkBooleanNullable(int chunkSize, IBufferAllocator allocator) {
		super(chunkSize, allocator);
		// The null flags get one bit per row, so the LongBuffer is sized in whole 64-bit words
		// from chunkSize and is allocated by the same allocator as the data buffer.
		nulls = allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
	}

	@Override
	public boolean isNull(int i) {
		// A cleared bit means null, so a row whose flag was never set to 1 reads as null whatever
		// its data bit holds.
		return 0 == Buffers.readBit(nulls, i);
	}

	@Override
	public Boolean read(int i) {
		// The nullity bit is checked before the data bit, because the data bit of a null row may
		// still hold an old value.
		if (isNull(i))
			return null;
		return super.readBoolean(i);
	}

	@Override
	public void write(int i, Object value) {
		// Writing null clears only the flag bit and leaves the data bit untouched; a later
		// readBoolean on that row still returns the old data bit.
		if (null == value)
			Buffers.writeBit(nulls, i, 0);
		else
			// this line will use the 'unboxed' primitive version and not the general (Boolean object) version
			writeBoolean(i, (Boolean) value);
	}

	@Override
	public void writeBoolean(int i, boolean value) {
		// The flag is set before the value is stored, so a non-null write always marks the row
		// present even when the stored boolean equals the old data bit.
		Buffers.writeBit(nulls, i, 1);
		super.writeBoolean(i, value);
	}

	@Override
	public void transfer(IWritableTable dest, int column, int[] rows, int count) {
		// rows holds count pairs laid out as (fromRow, toRow), so n advances by two per pair; for
		// example rows {4, 0, 7, 1} with count 2 copies row 4 to row 0 and row 7 to row 1 of the
		// destination column.
		int n = 0;
		for (int i = 0; i < count; ++i) {
			final int fromRow = rows[n++];
			final int toRow = rows[n++];
			// A null source row is written as a null object, while a present row goes through the
			// primitive writeBoolean path so no Boolean is boxed.
			if (isNull(fromRow))
				dest.write(toRow, column, null);
			else
				dest.writeBoolean(toRow, column, readBoolean(fromRow));
		}
	}

	@Override
	public void copyInto(int i, ICellWriter dest) {
		if (isNull(i))
			dest.writeNull();
		else
			dest.writeBoolean(readBoolean(i));
	}

	@Override
	public void writeFromCell(int i, IReadableCell src) {
		// Null cells are routed through write so only the flag bit changes; non-null cells take
		// the primitive path, which also sets the flag.
		if (src.isNull())
			write(i, null);
		else
			writeBoolean(i, src.readBoolean());
	}

	@Override
	public Runnable destroy() {
		// Both cleaners are merged into one Runnable, so running it frees the parent's buffers and
		// the null flag buffer together; nothing is released until the caller runs it.
		return ActiveCollector.merge(
				super.destroy(),
				destroyNullFlags()
		);
	}

	@Override
	public void reset() {
		super.reset();
		// Zeroing the flag words makes every row read as null after a reset, independently of what
		// the parent's reset leaves in the data buffer.
		Buffers.zeroize(nulls);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long total = super.getOnHeapMemoryUsed();
		// The extra on-heap cost counts the reference to the nulls buffer plus the object header,
		// added on top of what the parent reports.
		total += Long.BYTES; // for nulls
		total += Long.BYTES * 2; // add the size of the object header
		// Only a heap buffer keeps its words on the Java heap; for example a heap buffer with
		// capacity 16 longs adds 128 bytes, while a direct buffer adds nothing here and is counted
		// in the off-heap figure instead.
		if (!nulls.isDirect()) {
			total += Long.BYTES * nulls.capacity();
		}
		return total;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// A direct nulls buffer adds its allocated size as reported by DirectBufferAllocator; a
		// heap one contributes nothing off heap, mirroring the on-heap method so each buffer is
		// counted exactly once.
		return nulls.isDirect()
				? super.getOffHeapMemoryUsed() + DirectBufferAllocator.getAllocatedMemory(nulls)
				: super.getOffHeapMemoryUsed();
	}

	@Override
	public void fill(boolean value) {
		super.fill(value);
		// Setting every flag word to all ones marks each row as present, so after fill no row
		// reads as null and all return the filled value.
		Buffers.oneize(nulls);
	}

	@Override
	public void findRowsEqualTo(Object value,
								long transaction,
								IChunkLong versions,
								int startRow,
								int limitRow,
								IRowMapping optionalIndirection,
								int limit,
								IBitmap result) {
		// globalRow is a position in the scanned range starting at 0; the matching bit in result
		// is startRow + globalRow, while the row inside this chunk comes from localRow with the
		// optional mapping.
		int globalRow = 0;
		// Because bitwise NOT reverses the order of longs, a negative version equal to ~d passes
		// the test below exactly when transaction < d; for transaction 5, ~5 is -6, so version -7
		// (which is ~6) passes and version -6 (which is ~5) fails.
		final long transactionComplement = ~transaction;
		// A limit of 0 means no limit, so these loops skip the match counter and scan all limitRow
		// positions.
		if (0 == limit) {
			if (null != value) {
				// implementation XX (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					// Versions are read by range position, not by mapped local row, so the
					// versions chunk must be indexed the same way as the scanned range.
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalIndirection);
						// The null check comes first so a null row never matches a boolean needle
						// even if its stale data bit equals it.
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(startRow + globalRow);
						}
					}
				}
			} else {
				// implementation XY (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(startRow + globalRow);
						}
					}
				}
			}
		} else {
			// The counter starts from the bits already set in result, so the limit caps the total
			// size of result and not the number of new matches; with 3 bits already set and limit
			// 5, the scan stops after 2 new matches.
			int current = result.cardinality();
			if (null != value) {
				// implementation XX (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalIndirection);
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(startRow + globalRow);
							// Returning right after reaching the limit leaves the remaining rows
							// unscanned, so which rows end up in result depends on scan order.
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// implementation XY (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value, int startRow, int limitRow, IRowMapping optionalRowMapping, int limit, IBitmap result) {
		// Same search as the versioned variant but with no visibility filter: every position in
		// [0, limitRow) is a candidate.
		int globalRow = 0;
		if (0 == limit) {
			// Faster implementation without counting.
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (!isNull(localRow) && equals(localRow, needle)) {
						result.set(startRow + globalRow);
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					if (isNull(localRow(globalRow, optionalRowMapping))) {
						result.set(startRow + globalRow);
					}
				}
			}
		} else {
			int current = result.cardinality();
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (!isNull(localRow) && equals(localRow, needle)) {
						result.set(startRow + globalRow);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					if (isNull(localRow(globalRow, optionalRowMapping))) {
						result.set(startRow + globalRow);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(Object value,
								IIntIterator sortedRows,
								int startRow,
								IRowMapping optionalIndirection,
								int limit,
								IBitmap result) {
		// The iterator walk is bounded by the physical size for the given mapping; keys whose
		// offset from startRow reaches it belong beyond this chunk.
		final int globalRowLimit = getPhysicalSize(optionalIndirection);
		if (0 == limit) {
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				// The key is peeked before being consumed, so the first out-of-range key stays in
				// the iterator for whoever handles the following chunk.
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					// The key taken from the iterator is the absolute row that is set in result;
					// only the translated row is used to read this chunk.
					final int key = sortedRows.next();
					if (!isNull(globalRow) && equals(globalRow, needle)) {
						result.set(key);
					}
				}
			} else {
				// implementation Y (value is null)
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (isNull(globalRow)) {
						result.set(key);
					}
				}
			}
		} else {
			int current = result.cardinality();
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				// Same bounded walk as above, with the limit counted against result's existing
				// cardinality.
				for (int globalRow = 0; sortedRows.hasNext() && ((globalRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int localRow = localRow(globalRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!isNull(localRow) && equals(localRow, needle)) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (int globalRow = 0; sortedRows.hasNext() && ((globalRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int localRow = localRow(globalRow, optionalIndirection);
					final int key = sortedRows.next();
					if (isNull(localRow)) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> elements,
							  long transaction,
							  IChunkLong versions,
							  int startRow,
							  int limitRow,
							  IRowMapping optionalRowMapping,
							  int limit,
							  IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		// Null elements cannot go into the Boolean set alongside real values, so a null in the
		// input is recorded as a separate flag meaning null rows also match.
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				// Each non-null element is cast to Boolean, so any other element type in the set
				// throws a ClassCastException here.
				Boolean b = (Boolean) value;
				// Values rejected by the parent's inRange check are dropped before the scan, so
				// they can never match.
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		// With no usable value and no null requested, no row can match and result is left
		// unchanged.
		if (set.isEmpty() && !searchNull) {
			return;
		}
		int globalRow = 0;
		final long transactionComplement = ~transaction;
		if (0 == limit) {
			// implementation XX (we must check nullity)
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalRowMapping);
						// The null check guards read, which returns null for null rows; in this
						// branch only present rows whose boxed value is in the set are taken.
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(startRow + globalRow);
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalRowMapping);
						// When nulls are searched, a null row matches on its flag alone and read
						// is called only for present rows, thanks to the short-circuit OR.
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(startRow + globalRow);
						}
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0 || transactionComplement > version) { // non-deleted row, or row deleted after the transaction
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> elements, int startRow, int limitRow, IRowMapping optionalRowMapping, int limit, IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		// Same set building and early return as the versioned variant; the scan below applies no
		// version filter.
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				Boolean b = (Boolean) value;
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		if (set.isEmpty() && !searchNull) {
			return;
		}
		int globalRow = 0;
		if (0 == limit) {
			// implementation X (we must check nullity)
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (!isNull(localRow) && set.contains(read(localRow))) {
						result.set(startRow + globalRow);
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (isNull(localRow) || set.contains(read(localRow))) {
						result.set(startRow + globalRow);
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (!isNull(localRow) && set.contains(read(localRow))) {
						result.set(startRow + globalRow);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final int localRow = localRow(globalRow, optionalRowMapping);
					if (isNull(localRow) || set.contains(read(localRow))) {
						result.set(startRow + globalRow);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(Set<Object> elements,
							  IIntIterator sortedRows,
							  int startRow,
							  IRowMapping optionalIndirection,
							  int limit,
							  IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				Boolean b = (Boolean) value;
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		if (set.isEmpty() && !searchNull) {
			return;
		}
		// The row bound is computed only after the early return, so an empty search never touches
		// the iterator.
		final int globalRowLimit = getPhysicalSize(optionalIndirection);
		if (0 == limit) {
			// implementation X (we must check nullity)
			if (!searchNull) {
				// relativeRow is the key minus startRow; keys are consumed one by one while they
				// stay below the physical size, and the first key beyond it is left unconsumed.
				for (int relativeRow = 0; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					// For example with set {true} and no null searched, a present row holding true
					// sets its key, while a null row or a row holding false is skipped.
					if (!isNull(globalRow) && set.contains(read(globalRow))) {
						result.set(key);
					}
				}

			} else {
				for (int relativeRow = 0; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (isNull(globalRow) || set.contains(read(globalRow))) {
						result.set(key);
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (int relativeRow = 0; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!isNull(globalRow) && set.contains(read(globalRow))) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				for (int relativeRow = 0; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (isNull(globalRow) || set.contains(read(globalRow))) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
											 IChunkLong versions,
											 int startRow,
											 int limitRow,
											 IRowMapping optionalIndirection,
											 int limit,
											 IBitmap result) {
		// Unlike the transaction-aware variant, this scan keeps only rows with a non-negative
		// version, so any negative version excludes the row whatever transaction is running.
		int globalRow = 0;
		if (0 == limit) {
			// Faster implementation without counting.
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					// The version is read at the range position, before any mapping, and the
					// mapping is applied only to read the value.
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalIndirection);
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(startRow + globalRow);
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(startRow + globalRow);
						}
					}
				}
			}
		} else {
			int current = result.cardinality();
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalIndirection);
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
											 IChunkLong versions,
											 IBitmap deletions,
											 int startRow,
											 int limitRow,
											 IRowMapping optionalIndirection,
											 int limit,
											 IBitmap result) {
		// In this variant a row is visible only if its version is non-negative and its absolute
		// row is not set in the deletions bitmap.
		int globalRow = 0;
		if (0 == limit) {
			// Faster implementation without counting.
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					// The deletions bitmap and result are both indexed by absolute row, startRow
					// plus the range position, while versions are indexed by range position.
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalIndirection);
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(absoluteRow);
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(absoluteRow);
						}
					}
				}
			}
		} else {
			int current = result.cardinality();
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalIndirection);
						if (!isNull(localRow) && equals(localRow, needle)) {
							result.set(absoluteRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						if (isNull(localRow(globalRow, optionalIndirection))) {
							result.set(absoluteRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
											 IIntIterator sortedRows,
											 IBitmap deletions,
											 int startRow,
											 IRowMapping optionalIndirection,
											 int limit,
											 IBitmap result) {
		// Only the deletions bitmap filters visibility here; iterator keys are already absolute
		// rows, so they index deletions directly without adding startRow.
		final int globalRowLimit = getPhysicalSize(optionalIndirection);
		if (0 == limit) {
			// Faster implementation without counting.
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					// The deletions check runs before any buffer read, so deleted rows cost only
					// one bitmap lookup.
					if (!deletions.get(key) && !isNull(globalRow) && equals(globalRow, needle)) {
						result.set(key);
					}
				}
			} else {
				// implementation Y (value is null)
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					// A null search still requires the key to be absent from deletions; for
					// example a null row whose key is set in deletions is not reported.
					if (!deletions.get(key) && isNull(globalRow)) {
						result.set(key);
					}
				}
			}
		} else {
			int current = result.cardinality();
			if (null != value) {
				// implementation X (value is not null)
				final boolean needle = (boolean) value;
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!deletions.get(key) && !isNull(globalRow) && equals(globalRow, needle)) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				// implementation Y (value is null)
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!deletions.get(key) && isNull(globalRow)) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> elements,
										   IChunkLong versions,
										   int startRow,
										   int limitRow,
										   IRowMapping optionalRowMapping,
										   int limit,
										   IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		// Same set building as the other set searches, followed by a scan that keeps only
		// non-negative versions.
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				Boolean b = (Boolean) value;
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		if (set.isEmpty() && !searchNull) {
			return;
		}
		int globalRow = 0;
		if (0 == limit) {
			// implementation XX (we must check nullity)
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					// Negative versions are rejected outright here, with no comparison against a
					// transaction number.
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(startRow + globalRow);
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(startRow + globalRow);
						}
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final long version = versions.readLong(globalRow);
					if (version >= 0) { // non-deleted row
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(startRow + globalRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> elements,
										   IChunkLong versions,
										   IBitmap deletions,
										   int startRow,
										   int limitRow,
										   IRowMapping optionalRowMapping,
										   int limit,
										   IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				Boolean b = (Boolean) value;
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		if (set.isEmpty() && !searchNull) {
			return;
		}
		// Combines the set filter with both visibility rules: non-negative version and absolute
		// row not set in deletions.
		int globalRow = 0;
		if (0 == limit) {
			// implementation XX (we must check nullity)
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(absoluteRow);
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(absoluteRow);
						}
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (!isNull(localRow) && set.contains(read(localRow))) {
							result.set(absoluteRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; globalRow < limitRow; ++globalRow) {
					final int absoluteRow = startRow + globalRow;
					final long version = versions.readLong(globalRow);
					// AND(NOT(deletion), version>=0)<=>NOT(OR(version<0, deletion IS TRUE)
					if (!(version < 0 || deletions.get(absoluteRow))) {
						final int localRow = localRow(globalRow, optionalRowMapping);
						if (isNull(localRow) || set.contains(read(localRow))) {
							result.set(absoluteRow);
							if (++current >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> elements,
										   IIntIterator sortedRows,
										   IBitmap deletions,
										   int startRow,
										   IRowMapping optionalIndirection,
										   int limit,
										   IBitmap result) {
		// building element set
		HashSet<Boolean> set = new HashSet<>(elements.size());
		boolean searchNull = false;
		for (Object value : elements) {
			if (null != value) {
				Boolean b = (Boolean) value;
				if (inRange(b)) {
					set.add(b);
				}
			} else {
				searchNull = true;
			}
		}
		if (set.isEmpty() && !searchNull) {
			return;
		}
		// Iterator keys are absolute, so deletions.get(key) applies directly, while the physical
		// size bounds how far the walk goes.
		final int globalRowLimit = getPhysicalSize(optionalIndirection);
		if (0 == limit) {
			// implementation X (we must check nullity)
			if (!searchNull) {
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!deletions.get(key) && !isNull(globalRow) && set.contains(read(globalRow))) {
						result.set(key);
					}
				}
			} else {
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					// The parentheses keep the deletions filter applied to both branches of the
					// OR, so a deleted null row is not reported.
					if (!deletions.get(key) && (isNull(globalRow) || set.contains(read(globalRow)))) {
						result.set(key);
					}
				}
			}
		} else {
			// XY
			int current = result.cardinality();
			if (!searchNull) {
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!deletions.get(key) && !isNull(globalRow) && set.contains(read(globalRow))) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			} else {
				for (int relativeRow; sortedRows.hasNext() && ((relativeRow = sortedRows.peek() - startRow) < globalRowLimit);) {
					final int globalRow = localRow(relativeRow, optionalIndirection);
					final int key = sortedRows.next();
					if (!deletions.get(key) && (isNull(globalRow) || set.contains(read(globalRow)))) {
						result.set(key);
						if (++current >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public Runnable replaceBy(IChunk<?> that) {
		// Replacing a chunk by itself frees nothing, so an empty cleaner is returned.
		if (that == this) {
			return ActiveCollector.EMPTY_CLEANER;
		}
		// A plain BufferChunkBoolean replacement takes over the same data buffer, so only the null
		// flags are released; the assertion checks that both chunks share that buffer when
		// assertions are enabled.
		if (that instanceof BufferChunkBoolean && !(that instanceof BufferChunkBooleanNullable)) {
			assert ((BufferChunkBoolean) that).buffer == this.buffer;
			// the 'data' buffer is reused
			return destroyNullFlags();
		}
		// Any other replacement, including another nullable boolean chunk, gets the full cleaner
		// that frees both the data and the null flag buffers.
		return destroy();
	}

	@Override
	public IChunk<Boolean> compress(IRowMapping mapping,
									int[] srcRows,
									int capacity,
									IChunkFactory<Boolean> defaultChunkCreator) {
		// Compression is delegated to the shared helper, which receives this chunk together with
		// the mapping, the source row pairs and the target capacity.
		return ChunkCompressionUtil.compressChunkBoolean(this, mapping, srcRows, capacity, defaultChunkCreator);
	}

	@Override
	public IChunk<Boolean> compressAsNotNullable(IRowMapping mapping,
												 int[] srcRows,
												 int capacity,
												 IChunkFactory<Boolean> defaultChunkCreator) {
		// With the identity mapping the existing data buffer is handed to a plain
		// BufferChunkBoolean, so no values are copied and the null flags are simply not carried
		// over.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return new BufferChunkBoolean(buffer);
		}
		// no need to use a long buffer to store the nullity
		final IChunkFactory<Boolean> creator =
				new ChunkFactory<>(
						defaultChunkCreator.getChunkAllocator(),
						defaultChunkCreator.isTransient(),
						defaultChunkCreator.getAllocationSettings(),
				(allocator, chunkSetAllocationSettings, chunkSize) ->
						allocator.allocateChunkBoolean(chunkSize, false)
				);
		// The compressed chunk holds capacity rows and receives values through the transfer below.
		IChunk<Boolean> compressed = creator.createChunk(capacity);
		// srcRows holds (fromRow, toRow) pairs, so its length divided by two is the pair count;
		// for example a length of 6 moves 3 values.
		Chunks.bind(this, compressed).transfer(srcRows, srcRows.length / 2);
		// The SparseChunk pairs the compact chunk with the given mapping, so callers keep
		// addressing rows through that mapping.
		return new SparseChunk<>(compressed, mapping);
	}

	/**
	 * Returns the code releasing the 'nulls' flag buffer.
	 * <p>
	 * Unlike {@link #destroy()}, the data buffer is not released.
	 *
	 * @return 'nulls' buffer deallocation code
	 */
	@Override
	public Runnable destroyNullFlags() {
		// Only the nulls buffer is wrapped, and nothing is freed until the returned Runnable runs;
		// this is the cleaner used when the data buffer passes to another chunk.
		return new BufferChunkAllocator.BufferDeallocator(nulls);
	}

	/**
	 * Deserialize the flags (i.e. invalidation bitmap 'nulls')
	 *
	 * @param in  what we read from.
	 * @throws IOException on read error.
	 */
	protected void readFlags(ObjectInput in) throws IOException {
		// The nulls field is replaced by a buffer read from the stream, so any buffer the
		// constructor allocated earlier is no longer referenced by this chunk.
		nulls = Buffers.readExternalLong(in);
	}

	/**
	 * Serialize the flags (i.e. invalidation bitmap 'nulls')
	 *
	 * @param out  where to write
	 * @throws IOException on write error.
	 */
	protected void writeFlags(ObjectOutput out) throws IOException {
		// The flag buffer must be written at the same point in the stream where readFlags expects
		// it.
		Buffers.writeExternal(nulls, out);
	}

	/**
	 * Java serialization calls writeReplace, so a Serializer is written to the stream instead of
	 * this chunk and its buffers.
	 */
	@SuppressWarnings("unused")
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Writes the capacity, then the null flag buffer, then one boolean per non-null row; reading
	 * rebuilds a chunk in that same order and hands it back through readResolve.
	 */
	private static class Serializer implements Externalizable {

		/**
		 * Set by the one-argument constructor when writing, and filled by readExternal when
		 * reading.
		 */
		BufferChunkBooleanNullable chunk;

		/**
		 * Empty constructor for {@link #readExternal(ObjectInput)}.
		 */
		public Serializer() {

		}

		/**
		 * Used only by writeReplace to wrap the chunk that is being serialized.
		 */
		Serializer(BufferChunkBooleanNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * After readExternal has run, readResolve makes deserialization return the rebuilt chunk
		 * instead of this wrapper.
		 */
		@SuppressWarnings("unused")
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			BufferChunkBooleanNullable chunk = this.chunk;
			// The row count written first is the chunk capacity, not a count of present rows, so
			// readExternal can size the new buffers before reading any flag.
			final int length = chunk.capacity();
			out.writeInt(length);
			// Flags are written before values so the reader knows which rows have a value before
			// reading booleans.
			chunk.writeFlags(out);
			for (int i = 0; i < length; ++i) {
				// Null rows write no boolean at all; for example capacity 4 with rows 1 and 3 null
				// writes the int, the flag buffer and only two booleans, for rows 0 and 2.
				if (!chunk.isNull(i)) {
					out.writeBoolean(chunk.readBoolean(i));
				}
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The rebuilt chunk uses the transient allocator's buffer allocator, sized from the
			// capacity that was read from the stream.
			BufferChunkBooleanNullable chunk = new BufferChunkBooleanNullable(length, Chunks.transientAllocator().getBufferAllocator());
			// Reading the flags replaces the nulls buffer, so the null pattern below comes from
			// the stream and decides which booleans follow.
			chunk.readFlags(in);
			for (int i = 0; i < length; ++i) {
				// Booleans are consumed in ascending row order and only for present rows, matching
				// writeExternal exactly; writeBoolean sets a flag that is already 1 for these
				// rows.
				if (!chunk.isNull(i)) {
					chunk.writeBoolean(i, in.readBoolean());
				}
			}
			// The chunk is stored only after all data is read, so readResolve returns it complete;
			// if reading fails partway, chunk stays unset.
			this.chunk = chunk;
		}
	}
}
