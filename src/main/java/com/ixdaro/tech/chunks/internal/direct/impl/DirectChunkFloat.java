package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Off-heap chunk of primitive floats read and written through UNSAFE at the native address held by
 * the parent class; it has no null marker, so every position holds a float.
 */
public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat , Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	protected static final int ELEMENT_SIZE_ORDER = 2;

	/**
	 * Constructor.
	 * 
	 * @param chunkSize the size of the chunk
	 */
	public DirectChunkFloat(int chunkSize, INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Compute the required allocation size in bytes.
	 * 
	 * @param chunkSize the size of the chunk
	 * @return the size to allocate
	 */
	public static int computeSize(int chunkSize) {
		// Shifting by ELEMENT_SIZE_ORDER multiplies by 4, e.g. 1000 floats need 4000 bytes; a
		// chunkSize at or above 2^29 wraps to zero or a negative int, which the check below
		// rejects.
		final int chunkSizeInBytes = chunkSize << ELEMENT_SIZE_ORDER;

		// This also rejects a chunkSize of zero or a negative one, so a chunk always owns at least
		// one element.
		if (chunkSizeInBytes <= 0) {
			throw new IllegalArgumentException("Overflow: the input chunkSize should be smaller than MAX_INT / 4. Got "
					+ chunkSize + ".");
		}

		return chunkSizeInBytes;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(int position) {
		// Floats are stored raw with no null bitmap, so no position is ever reported as null.
		return false;
	}

	@Override
	public int capacity() {
		// The inverse of computeSize: the byte size divided by 4, e.g. 4000 bytes hold 1000
		// floats.
		return size >>> ELEMENT_SIZE_ORDER;
	}

	@Override
	public Float read(int position) {
		return readFloat(position);
	}

	@Override
	public float readFloat(int position) {
		assert 0 <= position && position < capacity();
		// Elements are 4 bytes wide, so position i sits at byte offset i << 2, e.g. position 10 at
		// address + 40; the cast to long keeps the shift from overflowing int before it is added
		// to the native address.
		return UNSAFE.getFloat(address + ((long) position << ELEMENT_SIZE_ORDER));
	}

	@Override
	public double readDouble(int position) {
		return readFloat(position);
	}

	@Override
	public void write(int position, Object value) {
		// A non-Float value throws ClassCastException and a null throws NullPointerException on
		// unboxing.
		writeFloat(position, (Float) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// Ints and longs are widened to float, so large values can lose precision, e.g. 16777217
		// is stored as 16777216.
		writeFloat(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		writeFloat(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		assert 0 <= position && position < capacity();
		// No bounds check runs when assertions are disabled, so callers must keep position within
		// capacity() or the write lands outside this chunk's memory.
		UNSAFE.putFloat(address + ((long) position << ELEMENT_SIZE_ORDER), value);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		// Read then write, with nothing held across the two steps, so concurrent adds to the same
		// position can lose an update.
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds pairs laid out as (from, to), so it must have at least 2 * numRows
		// entries; j steps two per row.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeFloat(to, destinationColumn, readFloat(from));
		}
	}

	@Override
	public void fill(float value) {
		// Positive zero is all zero bits, so a byte-wise initialize gives the same result as the
		// loop, faster. Negative zero also compares equal here and is stored as positive zero.
		if (value == 0.0f) {
			initialize((byte) 0);
		} else {
			final int capacity = capacity();
			for (int i = 0; i < capacity; i++) {
				writeFloat(i, value);
			}
		}
	}

	@Override
	public boolean equals(int position, float value) {
		// Uses the float == operator, so NaN never matches, even itself, and 0.0f matches -0.0f.
		return value == readFloat(position);
	}

	// writes to result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsEqualTo(final Object value,
			final long epoch,
			final IChunkLong version, // of logical chunk range
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}

		final float match = (Float) value;
		int chunkRow = 0; // the starting virtual row

		// A value that inRange rules out cannot be in this chunk, so the scan is skipped entirely.
		if (!inRange(match)) {
			return;
		}

		//Row is visible only if it was added, i.e., added < epoch, and
		//not deleted, i.e., ~epoch > deleted

		final long negEpoch = ~epoch;

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added < epoch, and
				//not deleted, i.e., ~epoch > deleted
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// The limit counts rows already in result, not only the ones this call adds, so a
			// result already holding limit rows still gets one more before the break.
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {

				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added < epoch, and
				//not deleted, i.e., ~epoch > deleted
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsEqualTo(final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}

		final float match = (Float) value;
		int chunkRow = 0; // the starting virtual row

		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (equals(localRow, match)) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsEqualTo(final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}

		final float match = (Float) value;
		final int capacity = getPhysicalSize(mapping);

		if (!inRange(match)) {
			return;
		}

		int chunkRow;

		if (limit != 0) {

			int resultSize = result.cardinality();

			// peek() is used before next() so that a row beyond this chunk is left in the iterator
			// for the next chunk to consume; rows must be sorted ascending for this stop test to
			// hold.
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next(); // take the global row from
				// the iterator

				if (equals(localRow, match)) {
					result.set(globalRow);

					// Same total-count rule as the other variants: the row is set first, then the
					// loop stops once cardinality reaches limit.
					if (resultSize + 1 >= limit) { // limit reached
						break;
					}

					resultSize++;
				}
			}
		} else { // no limit
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next(); // take the global row from
				// the iterator

				if (equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInSet(final Set<Object> values,
			final long epoch,
			final IChunkLong version, // of logical chunk range
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		// Nulls and values that inRange rules out are dropped before the scan; if none remain,
		// nothing can match, and the method returns early.
		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0; // the starting virtual row

		//Row is visible only if it was added, i.e., added < epoch, and
		//not deleted, i.e., ~epoch > deleted

		final long negEpoch = ~epoch;

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added < epoch, and
				//not deleted, i.e., ~epoch > deleted
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					// The Trove set hashes float bits, so NaN can match a stored NaN here, unlike
					// equals, while 0.0f and -0.0f are distinct keys.
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {

				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added < epoch, and
				//not deleted, i.e., ~epoch > deleted
				if (rowVersion >= 0 || negEpoch > rowVersion) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInSet(final Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add((Float)value);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0; // the starting virtual row

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readFloat(localRow))) {
					result.set(chunkBase + chunkRow);
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int localRow = localRow(chunkRow, mapping);
				if (match.contains(readFloat(localRow))) {
					result.set(chunkBase + chunkRow);
					if (++resultSize >= limit) {
						break;
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInSet(final Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add((Float)value);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		int chunkRow;

		if (limit != 0) {

			int resultSize = result.cardinality();

			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next(); // take the global row from
				// the iterator

				if (match.contains(readFloat(localRow))) {
					result.set(globalRow);

					if (resultSize + 1 >= limit) { // limit reached
						break;
					}

					resultSize++;
				}
			}
		} else { // no limit
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next(); // take the global row from
				// the iterator

				if (match.contains(readFloat(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	// Find rows in transaction writes in result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsInTransactionEqualTo(final Object value,
			final IChunkLong version, // of logical chunk range
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}

		final float match = (Float) value;
		int chunkRow = 0; // the starting virtual row

		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);

				//Transaction row is visible only if it was added, i.e., added >= 0
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {

				final long rowVersion = version.readLong(chunkRow);

				//Transaction row is visible only if it was added, i.e., added >= 0
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// Find rows in transaction writes in result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsInTransactionEqualTo(final Object value,
			final IChunkLong version, // of logical chunk range
			final IBitmap currentDeletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}
		
		final float match = (Float) value;
		int chunkRow = 0; // the starting virtual row

		if (!inRange(match)) {
			return;
		}

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added >= 0 and
				//not deleted in the current transaction, i.e., not if present in currentDeletions
				if (rowVersion >= 0 && !currentDeletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added >= 0 and
				//not deleted in the current transaction, i.e., not if present in currentDeletions
				if (rowVersion >= 0 && !currentDeletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (equals(localRow, match)) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// Find rows in transaction writes in result the list of rows in chunk
	// described by mapping with value equal to value.
	@Override
	public void findRowsInTransactionEqualTo(final Object value,
			final IIntIterator filter,
			final IBitmap currentDeletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		if (value == null) {
			// filtering value can not be null
			return;
		}

		final float match = (Float) value;
		final int capacity = getPhysicalSize(mapping);

		if (!inRange(match)) {
			return;
		}

		int chunkRow;

		if (limit != 0) {

			int resultSize = result.cardinality();

			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				
				//Row is visible only not deleted in the current transaction, i.e., not if present in currentDeletions 
				if (!currentDeletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);

					if (resultSize + 1 >= limit) { // limit reached
						break;
					}

					resultSize++;
				}
			}
		} else { // no limit
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();
				
				//Row is visible only not deleted in the current transaction, i.e., not if present in currentDeletions 
				if (!currentDeletions.get(globalRow) && equals(localRow, match)) {
					result.set(globalRow);
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values,
			final IChunkLong version, // of logical chunk range
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0; // the starting virtual row

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final long rowVersion = version.readLong(chunkRow);

				//Transaction row is visible only if it was added, i.e., added >= 0
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {

				final long rowVersion = version.readLong(chunkRow);

				//Transaction row is visible only if it was added, i.e., added >= 0
				if (rowVersion >= 0) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values,
			final IChunkLong version,
			final IBitmap currentDeletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		int chunkRow = 0; // the starting virtual row

		if (limit == 0) {
			// No row limit
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added >= 0 and
				//not deleted in the current transaction, i.e., not if present in currentDeletions
				if (rowVersion >= 0 && !currentDeletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(globalRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			for (; chunkRow < chunkLimit; chunkRow++) {
				final int globalRow = chunkBase + chunkRow;
				final long rowVersion = version.readLong(chunkRow);

				//Row is visible only if it was added, i.e., added >= 0 and
				//not deleted in the current transaction, i.e., not if present in currentDeletions
				if (rowVersion >= 0 && !currentDeletions.get(globalRow)) {
					final int localRow = localRow(chunkRow, mapping);
					if (match.contains(readFloat(localRow))) {
						result.set(globalRow);
						if (++resultSize >= limit) {
							break;
						}
					}
				}
			}
		}
	}

	// writes to result the list of rows in chunk
	// described by mapping with value in set.
	@Override
	public void findRowsInTransactionInSet(final Set<Object> values,
			final IIntIterator filter,
			final IBitmap currentDeletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {

		final TFloatHashSet match = new TFloatHashSet(values.size());

		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					// A null element never reaches this cast; each remaining element must be a
					// Float or it throws ClassCastException.
					match.add((float)value);
				}
			}
		}

		if (match.isEmpty()) {
			return;
		}

		final int capacity = getPhysicalSize(mapping);

		int chunkRow;

		if (limit != 0) {

			int resultSize = result.cardinality();

			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();

				//Row is visible only not deleted in the current transaction, i.e., not if present in currentDeletions 
				if (!currentDeletions.get(globalRow) && match.contains(readFloat(localRow))) {
					result.set(globalRow);

					if (resultSize + 1 >= limit) { // limit reached
						break;
					}
					resultSize += 1;
				}
			}
		} else { // no limit
			while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
				final int localRow = localRow(chunkRow, mapping);
				final int globalRow = filter.next();

				//Row is visible only not deleted in the current transaction, i.e., not if present in currentDeletions 
				if (!currentDeletions.get(globalRow) && match.contains(readFloat(localRow))) {
					result.set(globalRow);
				}
			}
		}
	}

	@Override
	public IChunk<Float> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize,
			IChunkFactory<Float> defaultChunkCreator) {
		return ChunkCompressionUtil.compressChunkFloat(this, mapping, arrayMapping, newChunkSize,
				defaultChunkCreator);
	}
	
	/**
	 * Java serialization writes a Serializer instead of this object, because the float data lives
	 * in native memory, which default serialization would not copy.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}
	
	private static class Serializer implements Externalizable {
		
		DirectChunkFloat chunk;
		
		public Serializer() {
			//for serialization only
		}
		
		Serializer(DirectChunkFloat chunk) {
			this.chunk = chunk;
		}
		
		/**
		 * On read, the Serializer swaps itself for the chunk rebuilt in readExternal.
		 */
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkFloat chunk = this.chunk;
			final int length = chunk.capacity();
			// The stream format is the element count followed by that many floats, which
			// readExternal reads back in the same order.
			out.writeInt(length);
			
			for (int i = 0; i < length; i++) {
				out.writeFloat(chunk.readFloat(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final int length = in.readInt();
			// The copy gets fresh native memory from the shared allocator; a corrupt or negative
			// length fails in computeSize before any element is read.
			final DirectChunkFloat chunk = new DirectChunkFloat(length, Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < length; i++) {
				chunk.writeFloat(i, in.readFloat());
			}
			this.chunk = chunk;
		}
	}
}
