/*
 * Stores one column's cells for a fixed number of rows as references in a single K array, and a
 * null slot is the only marker of a null cell. Typed reads unbox through Boolean or Number, and
 * typed writes autobox, so every value lives on the heap as an object. The find methods scan rows
 * either by position up to chunkLimit or through a global-row filter iterator. They translate each
 * chunk row to a storage slot with localRow, may skip rows by version or by a deletions bitmap,
 * and set matching global rows in a result bitmap. A positive limit stops a scan once the result
 * bitmap reaches that many bits, counting bits set before the call. Cleanup goes through a
 * runnable that holds only a weak reference, so the chunk can be collected before the cleaner
 * runs.
 */
package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlockVector;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * ChunkObject stores the cell values as Object[] in memory
 *
 * @param <K> type of the objects stored
 */
public class ChunkObject<K> extends AChunk<K>
		implements IChunkNullable<K>, Serializable {
	private static final long serialVersionUID = 4369823048304684430L;
	/**
	 * Backing storage whose length is fixed at construction and reported by capacity. A slot
	 * holding null is how a null cell is recorded, so there are no separate null flags.
	 */
	protected final K[] objects;

	/**
	 * Constructor.
	 *
	 * @param chunkSize
	 * 		the chunkSize
	 */
	public ChunkObject(int chunkSize) {
		super();
		// The array's runtime type is Object[] whatever K is, so the unchecked cast only holds
		// inside generic code; casting it to a concrete array type such as String[] would throw
		// ClassCastException. All slots start as null, and a negative chunkSize throws
		// NegativeArraySizeException.
		this.objects = (K[]) new Object[chunkSize]; // $COLUMNS-OFF$
	}

	@Override
	public int getBindingType() {
		return 128;
	}

	@Override
	public boolean isNull(final int position) {
		// Nullness is read straight from the slot. No separate null-flag structure exists, which
		// is why destroyNullFlags has nothing to clean.
		return null == objects[position];
	}

	@Override
	public int capacity() {
		return objects.length;
	}

	@Override
	public K read(final int position) {
		// Returns the stored reference itself, or null for a null cell.
		return objects[position];
	}

	@Override
	public boolean isDead() {
		// This class never reports itself as dead.
		return false;
	}

	@Override
	public boolean isPrimitive() {
		// Values are kept as object references even when written through writeInt or writeDouble,
		// so the chunk reports itself as non-primitive.
		return false;
	}

	@Override
	public boolean readBoolean(final int position) {
		// Unboxes the stored reference. A null slot throws NullPointerException, and a value that
		// is not a Boolean throws ClassCastException.
		return (Boolean) read(position);
	}

	@Override
	public int readInt(final int position) {
		// Any Number is accepted and converted by intValue, so a stored Long 4294967297 reads back
		// as 1 and a Double 2.9 reads back as 2.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		// Same unboxing rule as readInt: a null slot throws NullPointerException and a non-Number
		// throws ClassCastException.
		return ((Number) read(position)).longValue();
	}

	@Override
	public double readDouble(final int position) {
		// Goes through doubleValue, so a stored Long larger than 2^53 may come back rounded.
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		// Passes the stored reference, null included, to the cell writer unchanged.
		cell.write(read(position));
	}

	@Override
	public void write(final int position, final Object value) {
		// The cast to K is unchecked and erased, so nothing is type-checked here. A value of the
		// wrong type only fails later, when a typed reader casts it.
		objects[position] = (K) value;
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		// Autoboxes the primitive and stores the wrapper, so a value written with writeInt comes
		// back from read as an Integer.
		write(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		// Stores whatever the cell returns; a null from the cell makes the slot a null cell.
		write(position, cell.read());
	}

	@Override
	public void transfer(
		final IWritableTable destination,
		final int destinationColumn,
		final int[] rowsMapping,
		final int numRows
	) {
		// rowsMapping holds interleaved pairs of source slot then destination row, so it needs at
		// least 2 * numRows entries. For example, rowsMapping {3, 0, 5, 1} with numRows 2 copies
		// slot 3 to destination row 0 and slot 5 to destination row 1 in destinationColumn. Source
		// indices index objects directly, without going through localRow.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.write(to, destinationColumn, read(from));
		}
	}


	@Override
	public void reset() {
		// Sets every slot to null but keeps the array and its capacity, so the chunk can be reused
		// with all cells null.
		Arrays.fill(objects, null);
	}

	@Override
	public Runnable destroy() {
		// Delegates to the static helper so that the returned runnable holds no reference to this
		// chunk.
		return destroyer(this);
	}

	/**
	 * Creates a memory cleaner for the given {@link ChunkObject}.
	 * <p>
	 * The main use of this method is to avoid taking a strong reference on the given {@link ChunkObject}.
	 *
	 * @param cm the object to free the memory of.
	 * @return The data cleaner
	 */
	static Runnable destroyer(ChunkObject<?> cm) {
		// Only the array is weakly referenced, not the chunk. If the array has already been
		// collected when the cleaner runs, get returns null and the cleaner does nothing.
		final WeakReference<?> objs = new WeakReference<>(cm.objects);
		return () -> {
			Object o;
			if ((o = objs.get()) != null) {
				// Clears the slots in place, so the referenced values are no longer reachable
				// through this array even if something else still holds the array.
				Arrays.fill((Object[]) o, null);
			}
		};
	}

	@Override
	public Runnable destroyNullFlags() {
		// Null cells are plain null slots in objects, so there are no separate flags to free and
		// the shared no-op cleaner is returned.
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public IChunk<K> compress(
		final IRowMapping mapping,
		final int[] arrayMapping,
		final int newChunkSize,
		final IChunkFactory<K> defaultChunkCreator
	) {
		// All the work, including building the new chunk from the mapping and the factory, is
		// delegated to ChunkCompressionUtil.
		return ChunkCompressionUtil.compressChunkObject(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<K> compressAsNotNullable(
		final IRowMapping mapping,
		int[] arrayMapping,
		final int newChunkSize,
		final IChunkFactory<K> chunkCreator
	) {
		// Returns this same chunk unchanged and ignores the mapping, array mapping, new size and
		// factory. Callers get no smaller chunk from this call.
		return this;
	}

	/**
	 * Compare the content of this chunk at given position with the tested value.
	 *
	 * @param position    Position of value to compare
	 * @param testedValue Value to be compared
	 * @return <code>true</code> if values are equals, <code>false</code> otherwise.
	 */
	public boolean equals(final int position, final K testedValue) {
		final K storedValue = objects[position];
		// A null tested value matches only a null slot. Otherwise testedValue.equals decides, so
		// the equals of the tested value's class is the one used, not that of the stored value.
		return testedValue == null ? storedValue == null : testedValue.equals(storedValue);
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// header of the class
		long footprint = 16L;

		footprint += 8L;

		// field 'objects'
		footprint += 16L;
		// Each slot counts as 8 bytes whatever it references. For a length of 256 the total is 16
		// + 8 + 16 + 2048 = 2088 bytes.
		footprint += (long) (8 * objects.length);

		return footprint;
	}


	/**
	 * Finds rows whose cell equals value, or is null when value is null, among rows that pass the
	 * epoch version test.
	 */
	@Override
	public void findRowsEqualTo(
		final Object value,
		final long epoch,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		// The scan covers chunk rows 0 to chunkLimit - 1. version is indexed by chunk row, while
		// stored values are read at the slot that localRow gives for that row and mapping. A match
		// sets bit chunkBase + chunkRow in result.
		int chunkRow = 0;
		// A row passes when its version is non-negative, or when it is negative and strictly below
		// ~epoch. For epoch 5, ~epoch is -6, so versions 0, 9 and -7 pass while -6 and -3 are
		// skipped.
		long neg = ~epoch;
		// A limit of 0 means no cap. The four branches differ only in whether the cap is checked
		// and whether a value or null is sought.
		if (limit == 0) {
			// A non-null value matches only non-null slots equal to it. A null value takes the
			// else branch and matches only null slots.
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The cap counts bits already in result before this call. With 3 bits set and a limit
			// of 5, at most 2 rows are added, and the method returns on the second, leaving later
			// rows unexamined.
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same search as the epoch overload, but every row from 0 to chunkLimit - 1 is considered,
	 * with no version test.
	 */
	@Override
	public void findRowsEqualTo(
		final Object value,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// As in the epoch overload, the cap includes bits that result already held.
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filter-driven equality search. Only rows produced by the filter are examined, and no version
	 * test is applied.
	 */
	@Override
	public void findRowsEqualTo(
		final Object value,
		final IIntIterator filter,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		// The filter yields global row ids; subtracting chunkBase gives the chunk row.
		// getPhysicalSize for the mapping gives the bound beyond which a row no longer belongs to
		// this chunk.
		int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (value != null) {
				K match = (K) value;
				while (filter.hasNext()) {
					// peek comes before next so that a row past this chunk stays in the iterator
					// for whoever reads it next. With chunkBase 1024 and a physical size of 256, a
					// peeked row 1300 gives chunk row 276, so the loop breaks without consuming
					// it.
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					// The row is consumed only once it is known to be in range, and that global id
					// is the bit set in result.
					int globalRow = filter.next();
					if (!this.isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// The cap again counts bits set before the call; reaching it returns with the
			// remaining filter rows unconsumed.
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!this.isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (this.isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Finds rows whose cell is in values, among rows that pass the same epoch version test as
	 * findRowsEqualTo.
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
		final IBitmap result
	) {
		// The requested values are split once into a hash set of the non-null values that inRange
		// accepts, plus a flag for whether null was requested. Values that inRange rejects are
		// dropped before any row is read.
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// If nothing is left to match, no row can qualify, so result is left untouched.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		// Same rule as in findRowsEqualTo: a negative version must be strictly below ~epoch to
		// pass.
		long neg = ~epoch;
		if (limit == 0) {
			// Without null, a row matches when its slot is non-null and the set contains it. When
			// null was requested, a null slot also matches, so the test switches to
			// null-or-contained.
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						// Membership relies on the stored value's hashCode and equals agreeing
						// with those of the values placed in the set.
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The limit counts bits already in result, as in the equality search.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || neg > rowVersion) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Set search over rows 0 to chunkLimit - 1 with no version test; the set and null flag are
	 * built the same way as in the epoch overload.
	 */
	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (!this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int localRow = localRow(chunkRow, mapping);
					if (this.isNull(localRow) || match.contains(read(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Filter-driven set search with no version test, built on the same value set and null flag.
	 */
	@Override
	public void findRowsInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}

		// Bounds the filter the same way as the filter-driven equality search: peek, stop at the
		// first row past the physical size, then consume.
		int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (this.isNull(localRow) || match.contains(read(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Transactional equality search. A row is considered only when its version is non-negative;
	 * every negative version is skipped, and epoch plays no part here.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
		final Object value,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds a deletions bitmap indexed by global row. Rows set in it are skipped before their slot
	 * is read.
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
		final IBitmap result
	) {
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					// The global row is computed once and used both for the deletions lookup and
					// as the bit set in result.
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Filter-driven transactional equality search. No version is read here; only the deletions
	 * bitmap is checked, against the global id returned by next.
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
		int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (value != null) {
				K match = (K) value;
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					// The deletions test comes first, so deleted rows are rejected without reading
					// their slot.
					if (!deletions.get(globalRow) && !this.isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			// The cap counts bits present before the call, so a result already at the limit still
			// gets one more bit before the return.
			int resultSize = result.cardinality();
			if (value != null) {
				K match = (K) value;
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && this.isNull(localRow)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Transactional set search that keeps only rows with a non-negative version, using the same
	 * value set and null flag as findRowsInSet.
	 */
	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IChunkLong version,
		final int chunkBase,
		final int chunkLimit,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					if (version.readLong(chunkRow) >= 0) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same as the previous set search, but rows marked in deletions at their global row are also
	 * skipped.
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
		final IBitmap result
	) {
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (!this.isNull(localRow) && match.contains(read(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; chunkRow++) {
					int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						int localRow = localRow(chunkRow, mapping);
						if (this.isNull(localRow) || match.contains(read(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Filter-driven transactional set search, bounded by the physical size and filtered by
	 * deletions, with no version test.
	 */
	@Override
	public void findRowsInTransactionInSet(
		final Set<Object> values,
		final IIntIterator filter,
		final IBitmap deletions,
		final int chunkBase,
		final IRowMapping mapping,
		final int limit,
		final IBitmap result
	) {
		HashSet<K> match = new HashSet<>(values.size());
		boolean containsNull = false;
		for (Object value : values) {
			if (value != null) {
				K val = (K) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int capacity = getPhysicalSize(mapping);
		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					// The parentheses apply the deletions test to both the null case and the
					// membership case; without them a deleted null row would match.
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(read(localRow)))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && !this.isNull(localRow) && match.contains(read(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				while (filter.hasNext()) {
					int chunkRow = filter.peek() - chunkBase;
					if (chunkRow >= capacity) {
						break;
					}
					int localRow = localRow(chunkRow, mapping);
					int globalRow = filter.next();
					if (!deletions.get(globalRow) && (this.isNull(localRow) || match.contains(read(localRow)))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Reports per-block children for stored block vectors when there are any, and otherwise falls
	 * back to the generic chunk statistic.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		if (this.objects != null) {
			AMemoryStatisticBuilder<ChunkStatistic> mb = new ChunkStatistic.Builder()
				.withName("Chunk")
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity());

			// Each stored value that is an IBlockVector whose block id the collector allows
			// contributes that block's statistic as a child named VectorBlock. Other values add
			// nothing.
			for (K obj : objects) {
				if ((obj instanceof IBlockVector<?>) &&
					(blockIdsCollector.canVisit(((IBlockVector<?>) obj).getBlock().getId()))) {
					AMemoryStatistic blockStat = AMemoryStatistic.checkType(
						((IBlockVector<?>) obj).getBlock().getMemoryStatistic(blockIdsCollector));
					mb.withChild(blockStat.setName("VectorBlock"));
				}
			}

			AMemoryStatistic s = mb.withCreatorClasses(getClass()).build();
			// The chunk-specific statistic is returned only if at least one block child was added;
			// otherwise the parent class's statistic is used.
			if (s.getChildren() != null && !s.getChildren().isEmpty()) {
				return s;
			}
		}

		return super.getMemoryStatistic(blockIdsCollector);
	}

	@Override
	public long getOffHeapMemoryUsed() {
		// Everything the chunk holds is in the on-heap array, so no off-heap memory is reported.
		return 0L;
	}
}
