package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IWritableByteRecordBlock;
import com.ixdaro.tech.records.internal.block.ARecordBlock;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of the blocks of byte records of a fixed capacity.
 *
 * <p>The rows are stored as a {@link Record} is, row after row: the primitive fields in one byte
 * array, their null flags in another, and the other fields in an object array. The values are read
 * and written through the field handlers of the {@link RecordFormat}.
 */
public abstract class AFixedCapacityWritableByteRecordBlock extends ARecordBlock<IByteRecord>
		implements IWritableByteRecordBlock {

	/** The number of rows the block can hold. */
	protected final int capacity;

	/** The format of the records, null for a block of no field. */
	protected final RecordFormat format;

	/** The primitive fields, {@link RecordFormat#primitiveDataSize} bytes per row. */
	protected final byte[] primitiveData;

	/** The null flags of the primitive fields, {@link RecordFormat#nullFlagsSize} bytes per row. */
	protected final byte[] nullFlags;

	/** The other fields, {@link RecordFormat#objectFieldCount} per row. */
	protected final Object[] objectData;

	/**
	 * @param capacity the number of rows the block can hold
	 * @param format the format of the records, a {@link RecordFormat}, or null for no field
	 */
	protected AFixedCapacityWritableByteRecordBlock(final int capacity, final IRecordFormat format) {
		this.capacity = capacity;
		// A non-null format must be a RecordFormat, or the cast throws ClassCastException.
		this.format = (RecordFormat) format;
		if (this.format == null) {
			// With no format the arrays are empty, whatever the capacity.
			this.primitiveData = new byte[0];
			this.nullFlags = new byte[0];
			this.objectData = new Object[0];
		} else {
			// Each array holds one fixed-size slice per row: for example, 100 rows of 12 primitive
			// bytes take 1200 bytes.
			this.primitiveData = new byte[capacity * this.format.primitiveDataSize];
			this.nullFlags = new byte[capacity * this.format.nullFlagsSize];
			this.objectData = new Object[capacity * this.format.objectFieldCount];
		}
	}

	/**
	 * Copies a whole record into a row.
	 *
	 * @param recordIndex the row
	 * @param byteRecord a record of the format of this block
	 */
	public void writeRecord(final int recordIndex, final IByteRecord byteRecord) {
		final int primitiveDataSize = this.format.primitiveDataSize;
		// The null flags cover only the primitive fields, so they are copied only when the format
		// has some.
		if (primitiveDataSize > 0) {
			// Row r starts at byte r * primitiveDataSize. With 12 bytes per row, row 3 starts at
			// byte 36, and the record is read from its own offset.
			System.arraycopy(byteRecord.getPrimitiveData(), byteRecord.getPrimitiveDataOffset(),
					this.primitiveData, recordIndex * primitiveDataSize, primitiveDataSize);
			final int nullFlagsSize = this.format.nullFlagsSize;
			System.arraycopy(byteRecord.getNullFlags(), byteRecord.getNullFlagsOffset(),
					this.nullFlags, recordIndex * nullFlagsSize, nullFlagsSize);
		}
		final int objectFieldCount = this.format.objectFieldCount;
		if (objectFieldCount > 0) {
			System.arraycopy(byteRecord.getObjectData(), byteRecord.getObjectDataOffset(),
					this.objectData, recordIndex * objectFieldCount, objectFieldCount);
		}
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}

	/** The capacity of the block is fixed: it cannot grow. */
	@Override
	public void ensureCapacity(final int capacity) {
		// Requests up to the fixed capacity do nothing, and nothing is ever allocated here.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException(
					"A block of fixed capacity " + this.capacity + " cannot hold " + capacity + " records.");
		}
	}

	/** Resets every value of the block. */
	@Override
	public void clear() {
		// The arrays are reset in place rather than replaced, because getters and BlockRecord
		// views hold these same arrays.
		Arrays.fill(this.primitiveData, (byte) 0);
		Arrays.fill(this.nullFlags, (byte) 0);
		// Clearing the object slots also drops the references they held.
		Arrays.fill(this.objectData, null);
	}

	@Override
	public byte[] getPrimitiveData() {
		// The backing array is returned, not a copy, so writing into it writes into the block.
		return this.primitiveData;
	}

	@Override
	public byte[] getNullFlags() {
		return this.nullFlags;
	}

	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	private ARecordFieldHandler handler(final int column) {
		return this.format.getFieldHandler(column);
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return handler(column).isNull(this, row);
	}

	@Override
	public Object read(final int row, final int column) {
		return handler(column).read(this, row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return handler(column).readBoolean(this, row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return handler(column).readInt(this, row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return handler(column).readLong(this, row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return handler(column).readFloat(this, row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return handler(column).readDouble(this, row);
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		handler(column).write(this, row, value);
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		handler(column).writeBoolean(this, row, value);
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		handler(column).writeInt(this, row, value);
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		handler(column).writeLong(this, row, value);
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		handler(column).writeFloat(this, row, value);
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		handler(column).writeDouble(this, row, value);
	}

	@Override
	public void writeDefault(final int row, final int column) {
		handler(column).writeDefault(this, row);
	}

	/**
	 * Copies fields of a record into a row: the field {@code valueIds[i]} of the record goes to the
	 * column {@code tableColumns[i]}; a null array stands for all the fields in their order.
	 */
	@Override
	public void copy(final IRecordReader value, final int[] valueIds, final int position, final int[] tableColumns) {
		// A null valueIds takes every field of the value in order. A null tableColumns writes each
		// field to the column of the same index.
		final int count = valueIds != null ? valueIds.length : value.getFormat().getFieldCount();
		for (int i = 0; i < count; i++) {
			final int field = valueIds != null ? valueIds[i] : i;
			// With valueIds {2, 0} and tableColumns {5, 1}, field 2 goes to column 5 and field 0
			// goes to column 1.
			final int column = tableColumns != null ? tableColumns[i] : field;
			// Each field goes through read and write as an Object, so primitive values are boxed
			// along the way.
			write(position, column, value.read(field));
		}
	}

	@Override
	public Iterator<IByteRecord> iterator() {
		return new Iterator<>() {

			private int row = 0;

			@Override
			public boolean hasNext() {
				// Iteration stops at size(), not at capacity, so rows past size() are never
				// visited.
				return this.row < size();
			}

			@Override
			public IByteRecord next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Each call returns a new view on the row, not a copy, so its values change if the
				// row is written later.
				return new BlockRecord(this.row++);
			}
		};
	}

	/** A row of the block, seen as a record. */
	protected class BlockRecord extends ARecordReader implements IByteRecord {

		/** The row. */
		protected final int row;

		/** @param row the row */
		protected BlockRecord(final int row) {
			this.row = row;
		}

		@Override
		public IRecordFormat getFormat() {
			return AFixedCapacityWritableByteRecordBlock.this.format;
		}

		@Override
		public byte[] getPrimitiveData() {
			return AFixedCapacityWritableByteRecordBlock.this.primitiveData;
		}

		@Override
		public int getPrimitiveDataOffset() {
			// This offset is in the shared array: row 3 with 12 primitive bytes per row starts at
			// byte 36.
			return this.row * AFixedCapacityWritableByteRecordBlock.this.format.primitiveDataSize;
		}

		@Override
		public byte[] getNullFlags() {
			return AFixedCapacityWritableByteRecordBlock.this.nullFlags;
		}

		@Override
		public int getNullFlagsOffset() {
			return this.row * AFixedCapacityWritableByteRecordBlock.this.format.nullFlagsSize;
		}

		@Override
		public Object[] getObjectData() {
			return AFixedCapacityWritableByteRecordBlock.this.objectData;
		}

		@Override
		public int getObjectDataOffset() {
			return this.row * AFixedCapacityWritableByteRecordBlock.this.format.objectFieldCount;
		}

		@Override
		public boolean isNull(final int fieldIndex) {
			// The handlers come from the block's format, so this record always has the block's
			// layout.
			return handler(fieldIndex).isNull(this);
		}

		@Override
		public Object read(final int fieldIndex) {
			return handler(fieldIndex).read(this);
		}

		@Override
		public boolean readBoolean(final int fieldIndex) {
			return handler(fieldIndex).readBoolean(this);
		}

		@Override
		public int readInt(final int fieldIndex) {
			return handler(fieldIndex).readInt(this);
		}

		@Override
		public long readLong(final int fieldIndex) {
			return handler(fieldIndex).readLong(this);
		}

		@Override
		public float readFloat(final int fieldIndex) {
			return handler(fieldIndex).readFloat(this);
		}

		@Override
		public double readDouble(final int fieldIndex) {
			return handler(fieldIndex).readDouble(this);
		}
	}

}
