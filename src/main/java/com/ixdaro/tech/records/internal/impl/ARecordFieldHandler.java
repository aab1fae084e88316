package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IByteRecordBlock;
import com.ixdaro.tech.records.internal.IWritableByteRecord;
import com.ixdaro.tech.records.private_.encoding.PrimitiveEncoding;

import jakarta.annotation.Nullable;

/**
 * Class responsible for managing a single field of a record (read and write operations).
 *
 */
public abstract class ARecordFieldHandler {

	/** Reference to the format descriptor of the record. */
	protected final RecordFormat format;

	protected ARecordFieldHandler(RecordFormat format) {
		this.format = format;
	}

	// ========= Read operations ===========

	/**
	 * Checks whether the field managed by this handler is null, on the pointed record.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return True if the field is not set on the pointed field, false otherwise.
	 */
	public boolean isNull(IByteRecord byteRecord) {
		// Each base read and write throws by default, so a subclass only overrides the accessors
		// that its storage type can serve. A call the field's type does not support fails loudly
		// instead of converting silently.
		throw new UnsupportedOperationException(
				"isNull() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Checks whether the field managed by this handler is null, on the pointed block.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return True if the field is not set on the pointed field, false otherwise.
	 * @see #isNull(IByteRecord)
	 */
	public boolean isNull(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block isNull() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the representation of the value managed by this handler on the pointed record.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The handled value, in its object representation. If the value is a primitive field, an
	 *     object equivalent is created before being returned.
	 */
	public Object read(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"read() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the representation of the value managed by this handler on the pointed block.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The handled value, in its object representation. If the value is a primitive field, an
	 *     object equivalent is created before being returned.
	 * @see #read(IByteRecord)
	 */
	public Object read(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block read() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed record, and cast it directly to a
	 * primitive boolean.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 */
	public boolean readBoolean(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readBoolean() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed block, and cast it directly to a primitive
	 * boolean.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 * @see #readBoolean(IByteRecord)
	 */
	public boolean readBoolean(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readBoolean() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed record, and cast it directly to a
	 * primitive integer.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 */
	public int readInt(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readInt() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed block, and cast it directly to a primitive
	 * integer.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 * @see #readInt(IByteRecord)
	 */
	public int readInt(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readInt() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed record, and cast it directly to a
	 * primitive long.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 */
	public long readLong(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readLong() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed block, and cast it directly to a primitive
	 * long.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 * @see #readLong(IByteRecord)
	 */
	public long readLong(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readLong() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed record, and cast it directly to a
	 * primitive float.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 */
	public float readFloat(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readFloat() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed block, and cast it directly to a primitive
	 * float.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 * @see #readFloat(IByteRecord)
	 */
	public float readFloat(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readFloat() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed record, and cast it directly to a
	 * primitive double.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 */
	public double readDouble(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readDouble() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the value managed by this handler on the pointed block, and cast it directly to a primitive
	 * double.
	 *
	 * @param block The block on which to perform the read operation.
	 * @param row The row of the field to be read.
	 * @return The pointed field. If the value is an object type field, it is automatically cast to a
	 *     primitive.
	 * @see #readDouble(IByteRecord)
	 */
	public double readDouble(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readDouble() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the hash code of the value of this handler, on the given record.
	 *
	 * @param byteRecord The record on which to read the data.
	 * @return The hash code of the pointed field.
	 * @see Object#hashCode()
	 */
	public int readHashCode(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"readHashCode() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Gets the hash code of the value of this handler, on the given block.
	 *
	 * @param block The block on which to read the data.
	 * @param row The row of the field to be read.
	 * @return The hash code of the pointed field.
	 * @see #readHashCode(IByteRecord)
	 */
	public int readHashCode(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block readHashCode() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	// ========= Write operations ==========

	/**
	 * Writes the default value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 */
	public void writeDefault(IByteRecord byteRecord) {
		throw new UnsupportedOperationException(
				"writeDefault() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the default value of this handled field in given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @see #writeDefault(IByteRecord)
	 */
	public void writeDefault(IByteRecordBlock block, int row) {
		throw new UnsupportedOperationException(
				"Block writeDefault() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 * @throws IllegalArgumentException If the value is not of the expected class.
	 */
	public void write(IByteRecord byteRecord, Object value) {
		// Subclasses that override this may narrow or convert the value. The exact behaviour
		// depends on the handler chosen by createHandler.
		throw new UnsupportedOperationException(
				"write() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @throws IllegalArgumentException If the value is not of the expected class.
	 * @see #write(IByteRecord, Object)
	 */
	public void write(IByteRecordBlock block, int row, Object value) {
		throw new UnsupportedOperationException(
				"Block write() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given boolean value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 */
	public void writeBoolean(IByteRecord byteRecord, boolean value) {
		throw new UnsupportedOperationException(
				"writeBoolean() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given boolean value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @see #writeBoolean(IByteRecord,boolean)
	 */
	public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
		throw new UnsupportedOperationException(
				"Block writeBoolean() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given integer value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 */
	public void writeInt(IByteRecord byteRecord, int value) {
		throw new UnsupportedOperationException(
				"writeInt() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given integer value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @see #writeInt(IByteRecord,int)
	 */
	public void writeInt(IByteRecordBlock block, int row, int value) {
		throw new UnsupportedOperationException(
				"Block writeInt() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given long value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 */
	public void writeLong(IByteRecord byteRecord, long value) {
		throw new UnsupportedOperationException(
				"writeLong() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given long value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @see #writeLong(IByteRecord,long)
	 */
	public void writeLong(IByteRecordBlock block, int row, long value) {
		throw new UnsupportedOperationException(
				"Block writeLong() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given float value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 */
	public void writeFloat(IByteRecord byteRecord, float value) {
		throw new UnsupportedOperationException(
				"writeFloat() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given float value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @see #writeFloat(IByteRecord,float)
	 */
	public void writeFloat(IByteRecordBlock block, int row, float value) {
		throw new UnsupportedOperationException(
				"Block writeFloat() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given double value of this handled field in the given record.
	 *
	 * @param byteRecord The record on which to apply the write operation.
	 * @param value The new value of the pointed field.
	 */
	public void writeDouble(IByteRecord byteRecord, double value) {
		throw new UnsupportedOperationException(
				"writeDouble() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	/**
	 * Writes the given double value of this handled field in the given block.
	 *
	 * @param block The block on which to apply the write operation.
	 * @param row The row of the field to be written.
	 * @param value The new value of the pointed field.
	 * @see #writeDouble(IByteRecord,double)
	 */
	public void writeDouble(IByteRecordBlock block, int row, double value) {
		throw new UnsupportedOperationException(
				"Block writeDouble() not implemented by " + this.getClass().getSimpleName() + ".");
	}

	// ========= Table operations ==========
	/**
	 * Writes the default value of the represented field, to the pointed table.
	 *
	 * @param table The receiving table.
	 * @param targetRow The row of the field to be written.
	 * @param targetColumn The column of the field to be written.
	 */
	public abstract void transferDefault(IWritableTable table, int targetRow, int targetColumn);

	/**
	 * Writes the value of this represented field, to the given array writer.
	 *
	 * @param byteRecord The record on which to perform the read operation.
	 * @param acceptor The receiving array writer.
	 * @param destinationIndex The index of the field to be written in the receiving array.
	 */
	public abstract void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex);

	/**
	 * Reads data from a source table, and writes it in the given record.
	 *
	 * @param sourceTable The source table from which the data is collected.
	 * @param columnIndex The source column index to read.
	 * @param rowIndex The source row index to read.
	 * @param destinationRecord The record in which the change takes place.
	 */
	protected abstract void transferFrom(
			ITable sourceTable, int columnIndex, int rowIndex, IWritableByteRecord destinationRecord);

	// ============ Implementations ===============================

	/**
	 * Implementation of the handler for any object type.
	 * <p>
	 * Stores the data in the corresponding position of the <code>objectData</code> array.
	 *
	 */
	private static class ObjectHandler extends ARecordFieldHandler {

		/** Position of the handled field, relative to all other static object typed fields. */
		private final int offset;

		/** Default value of this object field. The value may be null. */
		private final Object defaultValue;

		private ObjectHandler(RecordFormat format, int fieldIndex, @Nullable Object defaultValue) {
			super(format);
			// For object fields, fieldMap gives the slot among the object-typed fields of a
			// record, not the overall field index.
			this.offset = this.format.fieldMap[fieldIndex];
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public boolean isNull(IByteRecord byteRecord) {
			return read(byteRecord) == null;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			return null == this.read(block, row);
		}

		@Override
		public Object read(IByteRecord byteRecord) {
			// Record reads are relative to the record's objectDataOffset, which lets several
			// records share one objectData array.
			return byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.offset];
		}

		@Override
		public Object read(IByteRecordBlock block, int row) {
			return block.getObjectData()[this.getObjectPosition(row)];
		}

		@Override
		public boolean readBoolean(IByteRecord byteRecord) {
			// The unboxing casts require the stored object to be exactly that wrapper class. A
			// null stored value throws NullPointerException, and any other class throws
			// ClassCastException.
			return (Boolean) this.read(byteRecord);
		}

		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			return (Boolean) this.read(block, row);
		}

		@Override
		public int readInt(IByteRecord byteRecord) {
			return (Integer) this.read(byteRecord);
		}

		@Override
		public int readInt(IByteRecordBlock block, int row) {
			return (Integer) this.read(block, row);
		}

		@Override
		public long readLong(IByteRecord byteRecord) {
			return (Long) this.read(byteRecord);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return (Long) this.read(block, row);
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			return (Float) this.read(byteRecord);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return (Float) this.read(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			// Unlike the other primitive reads, which need an exact wrapper class, this accepts
			// any Number.
			return ((Number) this.read(byteRecord)).doubleValue();
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return ((Number) this.read(block, row)).doubleValue();
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			// A null field hashes to 0, matching the nullable primitive handlers.
			return this.isNull(byteRecord) ? 0 : this.read(byteRecord).hashCode();
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return this.isNull(block, row) ? 0 : this.read(block, row).hashCode();
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.write(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.write(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// No type check is done, so any object, including null, is stored as given.
			byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.offset] = value;
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			block.getObjectData()[this.getObjectPosition(row)] = value;
		}

		@Override
		public void writeBoolean(IByteRecord byteRecord, boolean value) {
			// The primitive is autoboxed and stored as its wrapper. A later readInt of a value
			// written by writeLong fails on the Integer cast.
			this.write(byteRecord, value);
		}

		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			this.write(block, row, value);
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			this.write(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.write(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			this.write(byteRecord, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			this.write(block, row, value);
		}

		@Override
		public void writeFloat(IByteRecord byteRecord, float value) {
			this.write(byteRecord, value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			this.write(block, row, value);
		}

		@Override
		public void writeDouble(IByteRecord byteRecord, double value) {
			this.write(byteRecord, value);
		}

		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			this.write(block, row, value);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.write(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.write(destinationIndex, this.read(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.write(destinationRecord, sourceTable.read(rowIndex, columnIndex));
		}

		// ========= Utility methods ===========
		/**
		 * Gets the position of this field in the <code>objectData</code> array of the given block.
		 *
		 * <pre>
		 * objectData[i, i + format.objectFieldCount, i + 2 * format.objectFieldCount, ..., i + (n-2) * format.objectFieldCount, i + (n-1) * format.objectFieldCount]
		 * </pre>
		 *
		 * with i = the offset of this handled field.
		 *
		 * @param item The current row of the operation
		 * @return The position of this field in the <code>objectData</code> array of a block.
		 */
		protected int getObjectPosition(int item) {
			// Block objects are stored row by row, with objectFieldCount slots per row. With
			// offset 1 and objectFieldCount 3, row 2 is at index 7.
			return this.offset + this.format.objectFieldCount * item;
		}
	}

	/**
	 * Implementation of the handler for any string type.
	 * <p>
	 * Stores the data like an object type, in the corresponding position of the <code>objectData</code>
	 * array.
	 *
	 */
	private static class StringFieldHandler extends ARecordFieldHandler {

		/** Position of the handled field, relative to all other static object typed fields. */
		private final int offset;

		/** Default value of this string field. The value may be null. */
		private final String defaultValue;

		private StringFieldHandler(
				RecordFormat format, int fieldIndex, @Nullable String defaultValue) {
			super(format);
			this.offset = this.format.fieldMap[fieldIndex];
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public boolean isNull(IByteRecord byteRecord) {
			return read(byteRecord) == null;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			return null == this.read(block, row);
		}

		@Override
		public String read(IByteRecord byteRecord) {
			// This cast holds as long as every write passes through checkInputType. An object put
			// into the array by other means could throw ClassCastException here.
			return (String) byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.offset];
		}

		@Override
		public String read(IByteRecordBlock block, int row) {
			return (String) block.getObjectData()[this.getObjectPosition(row)];
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return this.isNull(byteRecord) ? 0 : this.read(byteRecord).hashCode();
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return this.isNull(block, row) ? 0 : this.read(block, row).hashCode();
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.write(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.write(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// The type is checked before the array is touched, so a rejected value leaves the
			// previous content in place. null is accepted.
			this.checkInputType(value);
			byteRecord.getObjectData()[byteRecord.getObjectDataOffset() + this.offset] = value;
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.checkInputType(value);
			block.getObjectData()[this.getObjectPosition(row)] = value;
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.write(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.write(destinationIndex, this.read(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			// Table values go through write() so that non-String cells are rejected by
			// checkInputType.
			this.write(destinationRecord, sourceTable.read(rowIndex, columnIndex));
		}

		// ========= Utility methods ===========

		/**
		 * Checks that the given object is either null or a instance of a String.
		 *
		 * @param value The given object to check.
		 * @throws IllegalArgumentException If the given object is neither null nor a instance of a String.
		 */
		protected void checkInputType(Object value) throws IllegalArgumentException {
			if (null != value && !(value instanceof String)) {
				throw new IllegalArgumentException(
						"A String field only accepts value of type String. Received: "
								+ value
								+ " (type: "
								+ value.getClass().getName()
								+ ").");
			}
		}

		/**
		 * Gets the position of this field in the <code>objectData</code> array of the given block.
		 *
		 * <pre>
		 * objectData[i, i + format.objectFieldCount, i + 2 * format.objectFieldCount, ..., i + (n-2) * format.objectFieldCount, i + (n-1) * format.objectFieldCount]
		 * </pre>
		 *
		 * with i = the offset of this handled field.
		 *
		 * @param item The current row of the operation
		 * @return The position of this field in the <code>objectData</code> array of a block.
		 */
		protected int getObjectPosition(int item) {
			// This uses the same row-major layout as ObjectHandler: the offset plus
			// objectFieldCount times the row.
			return this.offset + this.format.objectFieldCount * item;
		}
	}

	/**
	 * Abstract implementation of any handler that manages a primitive field.
	 *
	 */
	private static abstract class APrimitiveHandler extends ARecordFieldHandler {

		/** Field index of the handled field. */
		protected final int fieldIndex;

		/** Primitive index of the handled field. */
		protected final int primitiveIndex;

		/** Offset of the handled field within the primitive data of a record. */
		private final int offset;

		/**
		 * primitiveIndex is this field's position among the primitive fields. It both selects the
		 * byte offset within a record's primitive data and names the bit in the null flags, so the
		 * two layouts must use the same index order.
		 */
		private APrimitiveHandler(RecordFormat format, int fieldIndex) {
			super(format);
			this.fieldIndex = fieldIndex;
			this.primitiveIndex = this.format.fieldMap[this.fieldIndex];
			this.offset = this.format.primitiveFieldOffsets[this.primitiveIndex];
		}

		/**
		 * Non-nullable primitives have no null flag. They always hold some value, if only the
		 * default.
		 */
		@Override
		public boolean isNull(IByteRecord byteRecord) {
			// field is necessarily not null
			return false;
		}

		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			// field is necessarily not null
			return false;
		}

		/**
		 * Gets the offset of the field managed by this handler, on the given record.
		 *
		 * @param byteRecord The record on which to read the data.
		 * @return The offset of the pointed field.
		 */
		protected int getOffset(IByteRecord byteRecord) {
			// Within a single record, the field sits at its fixed byte offset from the record's
			// own start in the shared primitive array.
			return this.offset + byteRecord.getPrimitiveDataOffset();
		}

		/**
		 * Gets the offset of the field managed by this handler, on the given block.
		 *
		 * @param row The row of the field to be read.
		 * @return The offset of the pointed field.
		 */
		protected int getOffset(int row) {
			// Block rows are laid out back to back, each primitiveDataSize bytes long. With offset
			// 4 and primitiveDataSize 24, row 2 is read at byte 52.
			return this.offset + row * this.format.primitiveDataSize;
		}
	}

	/**
	 * Implementation of the handler for boolean fields.
	 *
	 */
	private static class PrimitiveBooleanHandler extends APrimitiveHandler {

		/** Default value of this boolean field. The value is not null. */
		private final boolean defaultValue;

		private PrimitiveBooleanHandler(RecordFormat format, int fieldIndex, boolean defaultValue) {
			super(format, fieldIndex);
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public Boolean read(IByteRecord byteRecord) {
			return this.readBoolean(byteRecord);
		}

		@Override
		public Boolean read(IByteRecordBlock block, int row) {
			return this.readBoolean(block, row);
		}

		@Override
		public boolean readBoolean(IByteRecord byteRecord) {
			return PrimitiveEncoding.getBoolean(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getBoolean(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return PrimitiveEncoding.hashCode(this.readBoolean(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(this.readBoolean(block, row));
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.writeBoolean(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.writeBoolean(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// Casting to Boolean means a null value throws NullPointerException, because this
			// field cannot be null.
			this.writeBoolean(byteRecord, (Boolean) value);
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.writeBoolean(block, row, (Boolean) value);
		}

		@Override
		public void writeBoolean(IByteRecord byteRecord, boolean value) {
			PrimitiveEncoding.putBoolean(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			PrimitiveEncoding.putBoolean(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeBoolean(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeBoolean(destinationIndex, this.readBoolean(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.writeBoolean(destinationRecord, sourceTable.readBoolean(rowIndex, columnIndex));
		}
	}

	/**
	 * Implementation of the handler for any integer type field, including dictionarized primitives.
	 *
	 */
	protected static class PrimitiveIntHandler extends APrimitiveHandler {

		/** Default value of this integer field. The value is not null. */
		protected final int defaultValue;

		protected PrimitiveIntHandler(RecordFormat format, int fieldIndex, int defaultValue) {
			super(format, fieldIndex);
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public Integer read(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public Integer read(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public int readInt(IByteRecord byteRecord) {
			return PrimitiveEncoding.getInt(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public int readInt(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getInt(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public long readLong(IByteRecord byteRecord) {
			// The int is widened. readFloat on large ints can round; for example, 16777217 reads
			// as 16777216.0f.
			return this.readInt(byteRecord);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return PrimitiveEncoding.hashCode(this.readInt(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(this.readInt(block, row));
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.writeInt(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.writeInt(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// Any Number is accepted and narrowed with intValue(). A long above the int range
			// wraps, and fractions are truncated; for example, 3.9 is stored as 3.
			this.writeInt(byteRecord, ((Number) value).intValue());
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.writeInt(block, row, ((Number) value).intValue());
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			PrimitiveEncoding.putInt(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			PrimitiveEncoding.putInt(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeInt(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeInt(destinationIndex, this.readInt(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.writeInt(destinationRecord, sourceTable.readInt(rowIndex, columnIndex));
		}
	}

	/**
	 * Implementation of the handler for long fields.
	 *
	 */
	private static class PrimitiveLongHandler extends APrimitiveHandler {

		/** Default value of this long field. The value is not null. */
		private final long defaultValue;

		private PrimitiveLongHandler(RecordFormat format, int fieldIndex, long defaultValue) {
			super(format, fieldIndex);
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public Long read(IByteRecord byteRecord) {
			return this.readLong(byteRecord);
		}

		@Override
		public Long read(IByteRecordBlock block, int row) {
			return this.readLong(block, row);
		}

		@Override
		public long readLong(IByteRecord byteRecord) {
			return PrimitiveEncoding.getLong(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getLong(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			// Long to float conversion rounds large values.
			return this.readLong(byteRecord);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return this.readLong(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			// Values beyond 2^53 in magnitude lose precision as a double.
			return this.readLong(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readLong(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return PrimitiveEncoding.hashCode(this.readLong(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(this.readLong(block, row));
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.writeLong(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.writeLong(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// Any Number is narrowed through longValue(), so fractional parts are dropped.
			this.writeLong(byteRecord, ((Number) value).longValue());
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.writeLong(block, row, ((Number) value).longValue());
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			// An int is widened to long without loss.
			this.writeLong(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeLong(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			PrimitiveEncoding.putLong(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			PrimitiveEncoding.putLong(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeLong(destinationIndex, this.readLong(byteRecord));
		}

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeLong(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.writeLong(destinationRecord, sourceTable.readLong(rowIndex, columnIndex));
		}
	}

	/**
	 * Implementation of the handler for float fields.
	 *
	 */
	private static class PrimitiveFloatHandler extends APrimitiveHandler {

		/** Default value of this float field. The value is not null. */
		private final float defaultValue;

		private PrimitiveFloatHandler(RecordFormat format, int fieldIndex, float defaultValue) {
			super(format, fieldIndex);
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public Float read(IByteRecord byteRecord) {
			return this.readFloat(byteRecord);
		}

		@Override
		public Float read(IByteRecordBlock block, int row) {
			return this.readFloat(block, row);
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			return PrimitiveEncoding.getFloat(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getFloat(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return this.readFloat(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readFloat(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return PrimitiveEncoding.hashCode(this.readFloat(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(this.readFloat(block, row));
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.writeFloat(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.writeFloat(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// A double passed as a Number is narrowed to float and may lose precision.
			this.writeFloat(byteRecord, ((Number) value).floatValue());
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.writeFloat(block, row, ((Number) value).floatValue());
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			// Ints above 2^24 in magnitude may be rounded when stored as float.
			this.writeFloat(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeFloat(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			this.writeFloat(byteRecord, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			this.writeFloat(block, row, value);
		}

		@Override
		public void writeFloat(IByteRecord byteRecord, float value) {
			PrimitiveEncoding.putFloat(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			PrimitiveEncoding.putFloat(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeFloat(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeFloat(destinationIndex, this.readFloat(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.writeFloat(destinationRecord, sourceTable.readFloat(rowIndex, columnIndex));
		}
	}

	/**
	 * Implementation of the handler for double fields.
	 *
	 */
	private static class PrimitiveDoubleHandler extends APrimitiveHandler {

		/** Default value of this double field. The value is not null. */
		private final double defaultValue;

		private PrimitiveDoubleHandler(RecordFormat format, int fieldIndex, double defaultValue) {
			super(format, fieldIndex);
			this.defaultValue = defaultValue;
		}

		// ========= Read operations ===========

		@Override
		public Double read(IByteRecord byteRecord) {
			return this.readDouble(byteRecord);
		}

		@Override
		public Double read(IByteRecordBlock block, int row) {
			return this.readDouble(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return PrimitiveEncoding.getDouble(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.getDouble(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return PrimitiveEncoding.hashCode(this.readDouble(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return PrimitiveEncoding.hashCode(this.readDouble(block, row));
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			this.writeDouble(byteRecord, this.defaultValue);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.writeDouble(block, row, this.defaultValue);
		}

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			// Any Number is accepted and converted to double.
			this.writeDouble(byteRecord, ((Number) value).doubleValue());
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			this.writeDouble(block, row, ((Number) value).doubleValue());
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeFloat(IByteRecord byteRecord, float value) {
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeDouble(IByteRecord byteRecord, double value) {
			PrimitiveEncoding.putDouble(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			PrimitiveEncoding.putDouble(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			table.writeDouble(targetRow, targetColumn, this.defaultValue);
		}

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			acceptor.writeDouble(destinationIndex, this.readDouble(byteRecord));
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			this.writeDouble(destinationRecord, sourceTable.readDouble(rowIndex, columnIndex));
		}
	}

	/**
	 * Abstract implementation of any handler that manages a primitive nullable field.
	 * <p>
	 * For these fields, a bit is stored in the null flags array of the record, at the position of the
	 * primitive index of the field.
	 * <p>
	 * This bit indicates that the corresponding field contains valid data when it is set to
	 * <code>0</code>, and that the field is null when it is set to <code>1</code>.
	 *
	 */
	private static abstract class APrimitiveNullableHandler extends APrimitiveHandler {

		private APrimitiveNullableHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public boolean isNull(IByteRecord byteRecord) {
			// Null flags are addressed in bits. The record's flag offset is in bytes, so it is
			// shifted by 3, that is multiplied by 8, and the field's primitiveIndex is added. For
			// example, byte offset 2 and primitiveIndex 5 give bit 21.
			return RecordFormat.readFlag(
					byteRecord.getNullFlags(),
					(byteRecord.getNullFlagsOffset() << 3) + this.primitiveIndex);
		}

		/**
		 * Each block row owns nullFlagsSize bytes of flags. Row 3 with nullFlagsSize 2 therefore
		 * starts at bit 3 * 16 = 48, and the field's bit is 48 + primitiveIndex.
		 */
		@Override
		public boolean isNull(IByteRecordBlock block, int row) {
			// start of row
			int offset = row * (this.format.nullFlagsSize << 3);
			return RecordFormat.readFlag(block.getNullFlags(), offset + this.primitiveIndex);
		}

		// ========= Write operations ==========

		@Override
		public void writeDefault(IByteRecord byteRecord) {
			// writeDefault only raises the null flag and leaves the primitive bytes untouched.
			// Readers must therefore check the flag before trusting those bytes.
			this.setNullFlag(byteRecord, true);
		}

		@Override
		public void writeDefault(IByteRecordBlock block, int row) {
			this.setNullFlag(block, row, true);
		}

		// ========= Table operations ==========

		@Override
		public void transferDefault(IWritableTable table, int targetRow, int targetColumn) {
			// Null goes to the table as an Object because the field's default is always null.
			table.write(targetRow, targetColumn, null);
		}

		// ========= Utility methods ===========

		/**
		 * Rewrites the bit of this field, on the null flags array of the pointed record, to reflect if
		 * the field contains data.
		 *
		 * @param byteRecord The record on which to apply the change.
		 * @param flag New value to write.
		 */
		public void setNullFlag(IByteRecord byteRecord, boolean flag) {
			RecordFormat.writeFlag(
					byteRecord.getNullFlags(),
					(byteRecord.getNullFlagsOffset() << 3) + this.primitiveIndex,
					flag);
		}

		/**
		 * Rewrites the bit of this field, on the null flags array of the pointed block, to reflect if
		 * the field contains data.
		 *
		 * @param block The block on which to apply the change.
		 * @param row The row of the field to be written.
		 * @param flag New value to write.
		 */
		public void setNullFlag(IByteRecordBlock block, int row, boolean flag) {
			// start of row
			int offset = row * (this.format.nullFlagsSize << 3);
			// This must use the same row arithmetic as isNull(block, row). If the two drift apart,
			// a write sets one bit while reads test another.
			RecordFormat.writeFlag(block.getNullFlags(), offset + this.primitiveIndex, flag);
		}

		/**
		 * Ensures that the given record contains data, for this field.
		 *
		 * @param byteRecord The record tested by the operation.
		 * @throws NullPointerException If the current field is null for the pointed record.
		 */
		protected void assertNotNull(IByteRecord byteRecord) {
			// The primitive accessors refuse null fields by throwing here, so a stale value is
			// never returned. read() and readHashCode() test the flag first and return null or 0
			// instead.
			if (this.isNull(byteRecord)) {
				String fieldName = this.format.getFieldName(this.fieldIndex);
				throw new NullPointerException(
						"Could not read primitive type from field "
								+ fieldName
								+ ", of record "
								+ byteRecord
								+ ", field is null.");
			}
		}

		/**
		 * Ensures that the given block contains data, for this field.
		 *
		 * @param block The block tested by the operation.
		 * @param row The row of the field to be tested.
		 * @throws NullPointerException If the current field is null for the pointed block.
		 */
		protected void assertNotNull(IByteRecordBlock block, int row) {
			if (this.isNull(block, row)) {
				String fieldName = this.format.getFieldName(this.fieldIndex);
				throw new NullPointerException(
						"Could not read primitive type from field "
								+ fieldName
								+ ", of block "
								+ block
								+ ", field is null.");
			}
		}
	}

	/**
	 * Implementation of the handler for nullable boolean fields.
	 *
	 */
	private static class PrimitiveNullableBooleanHandler extends APrimitiveNullableHandler {

		private PrimitiveNullableBooleanHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public Boolean read(IByteRecord byteRecord) {
			// The flag is tested here so that a null field reads as null instead of tripping the
			// NullPointerException in readBoolean.
			return super.isNull(byteRecord) ? null : this.readBoolean(byteRecord);
		}

		@Override
		public Boolean read(IByteRecordBlock block, int row) {
			// The block read tests the flag once and then reads the bytes directly, skipping the
			// second check that readBoolean would make.
			return super.isNull(block, row) ? null
					: PrimitiveEncoding.getBoolean(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			// A null field hashes to 0. Otherwise the stored boolean is hashed through the same
			// helper as the non-nullable handler.
			return super.isNull(byteRecord) ? 0 : PrimitiveEncoding.hashCode(this.readBoolean(byteRecord));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return super.isNull(block, row) ? 0 : PrimitiveEncoding.hashCode(this.readBoolean(block, row));
		}

		@Override
		public boolean readBoolean(IByteRecord byteRecord) {
			this.assertNotNull(byteRecord);
			return PrimitiveEncoding.getBoolean(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public boolean readBoolean(IByteRecordBlock block, int row) {
			this.assertNotNull(block, row);
			return PrimitiveEncoding.getBoolean(block.getPrimitiveData(), this.getOffset(row));
		}

		// ========= Write operations ==========

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			if (value == null) {
				super.setNullFlag(byteRecord, true);
			} else {
				this.writeBoolean(byteRecord, (Boolean) value);
			}
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if (null == value) {
				super.setNullFlag(block, row, true);
			} else {
				this.writeBoolean(block, row, (Boolean) value);
			}
		}

		@Override
		public void writeBoolean(IByteRecord byteRecord, boolean value) {
			// The flag is cleared before the value is stored, so any write of a primitive turns a
			// null field into a valid one.
			super.setNullFlag(byteRecord, false);
			PrimitiveEncoding.putBoolean(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeBoolean(IByteRecordBlock block, int row, boolean value) {
			super.setNullFlag(block, row, false);
			PrimitiveEncoding.putBoolean(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			// A null field is sent as an Object null, because the primitive writer has no way to
			// express absence.
			if (super.isNull(byteRecord)) {
				acceptor.write(destinationIndex, null);
			} else {
				acceptor.writeBoolean(destinationIndex, this.readBoolean(byteRecord));
			}
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			// Source nullness is checked first, because reading a primitive from a null cell would
			// give no way to tell null apart from a real value.
			if (sourceTable.isNull(rowIndex, columnIndex)) {
				this.write(destinationRecord, null);
			} else {
				this.writeBoolean(destinationRecord, sourceTable.readBoolean(rowIndex, columnIndex));
			}
		}
	}

	/**
	 * Implementation of the handler for nullable int fields.
	 *
	 */
	private static class PrimitiveNullableIntHandler extends APrimitiveNullableHandler {

		private PrimitiveNullableIntHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public Integer read(IByteRecord byteRecord) {
			// This returns null for a null field instead of letting readInt throw.
			return super.isNull(byteRecord) ? null : this.readInt(byteRecord);
		}

		@Override
		public Integer read(IByteRecordBlock block, int row) {
			return super.isNull(block, row) ? null
					: PrimitiveEncoding.getInt(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public int readInt(IByteRecord byteRecord) {
			this.assertNotNull(byteRecord);
			return PrimitiveEncoding.getInt(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public int readInt(IByteRecordBlock block, int row) {
			this.assertNotNull(block, row);
			return PrimitiveEncoding.getInt(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public long readLong(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return this.readInt(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readInt(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			// The bytes are read directly instead of through readInt, which avoids repeating the
			// null check already made by isNull. A null field hashes to 0.
			return super.isNull(byteRecord)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getInt(byteRecord.getPrimitiveData(), this.getOffset(byteRecord)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return super.isNull(block, row)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getInt(block.getPrimitiveData(), this.getOffset(row)));
		}

		// ========= Write operations ==========

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			if (value == null) {
				super.setNullFlag(byteRecord, true);
			} else {
				this.writeInt(byteRecord, ((Number) value).intValue());
			}
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if (null == value) {
				super.setNullFlag(block, row, true);
			} else {
				this.writeInt(block, row, ((Number) value).intValue());
			}
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			// Clearing the flag first keeps the nullable int field consistent, even when a value
			// is written over a field that was null.
			super.setNullFlag(byteRecord, false);
			PrimitiveEncoding.putInt(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			super.setNullFlag(block, row, false);
			PrimitiveEncoding.putInt(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			if (super.isNull(byteRecord)) {
				acceptor.write(destinationIndex, null);
			} else {
				acceptor.writeInt(destinationIndex, this.readInt(byteRecord));
			}
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			if (sourceTable.isNull(rowIndex, columnIndex)) {
				this.write(destinationRecord, null);
			} else {
				this.writeInt(destinationRecord, sourceTable.readInt(rowIndex, columnIndex));
			}
		}
	}

	/**
	 * Implementation of the handler for nullable long fields.
	 *
	 */
	private static class PrimitiveNullableLongHandler extends APrimitiveNullableHandler {

		private PrimitiveNullableLongHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public Long read(IByteRecord byteRecord) {
			// This returns null for a null field before readLong's assertion can throw.
			return super.isNull(byteRecord) ? null : this.readLong(byteRecord);
		}

		@Override
		public Long read(IByteRecordBlock block, int row) {
			return super.isNull(block, row) ? null
					: PrimitiveEncoding.getLong(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public long readLong(IByteRecord byteRecord) {
			this.assertNotNull(byteRecord);
			return PrimitiveEncoding.getLong(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public long readLong(IByteRecordBlock block, int row) {
			this.assertNotNull(block, row);
			return PrimitiveEncoding.getLong(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			return this.readLong(byteRecord);
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			return this.readLong(block, row);
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return this.readLong(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readLong(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return super.isNull(byteRecord)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getLong(byteRecord.getPrimitiveData(), this.getOffset(byteRecord)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return super.isNull(block, row)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getLong(block.getPrimitiveData(), this.getOffset(row)));
		}

		// ========= Write operations ==========

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			if (value == null) {
				super.setNullFlag(byteRecord, true);
			} else {
				this.writeLong(byteRecord, ((Number) value).longValue());
			}
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if (null == value) {
				super.setNullFlag(block, row, true);
			} else {
				this.writeLong(block, row, ((Number) value).longValue());
			}
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			// An int is widened to long and routed through writeLong, so the null flag is cleared
			// there as well.
			this.writeLong(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeLong(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			// Every nullable long write ends up here, so this is the single place where the flag
			// is cleared for this type.
			super.setNullFlag(byteRecord, false);
			PrimitiveEncoding.putLong(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			super.setNullFlag(block, row, false);
			PrimitiveEncoding.putLong(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			if (super.isNull(byteRecord)) {
				acceptor.write(destinationIndex, null);
			} else {
				acceptor.writeLong(destinationIndex, this.readLong(byteRecord));
			}
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			if (sourceTable.isNull(rowIndex, columnIndex)) {
				this.write(destinationRecord, null);
			} else {
				this.writeLong(destinationRecord, sourceTable.readLong(rowIndex, columnIndex));
			}
		}
	}

	/**
	 * Implementation of the handler for nullable float fields.
	 *
	 */
	private static class PrimitiveNullableFloatHandler extends APrimitiveNullableHandler {

		private PrimitiveNullableFloatHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public Float read(IByteRecord byteRecord) {
			// This returns null for a null field before readFloat's assertion can throw.
			return super.isNull(byteRecord) ? null : this.readFloat(byteRecord);
		}

		@Override
		public Float read(IByteRecordBlock block, int row) {
			return super.isNull(block, row) ? null
					: PrimitiveEncoding.getFloat(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public float readFloat(IByteRecord byteRecord) {
			this.assertNotNull(byteRecord);
			return PrimitiveEncoding.getFloat(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public float readFloat(IByteRecordBlock block, int row) {
			this.assertNotNull(block, row);
			return PrimitiveEncoding.getFloat(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			return this.readFloat(byteRecord);
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			return this.readFloat(block, row);
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return super.isNull(byteRecord)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getFloat(byteRecord.getPrimitiveData(), this.getOffset(byteRecord)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return super.isNull(block, row)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getFloat(block.getPrimitiveData(), this.getOffset(row)));
		}

		// ========= Write operations ==========

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			if (value == null) {
				super.setNullFlag(byteRecord, true);
			} else {
				this.writeFloat(byteRecord, ((Number) value).floatValue());
			}
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if (null == value) {
				super.setNullFlag(block, row, true);
			} else {
				this.writeFloat(block, row, ((Number) value).floatValue());
			}
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			// An int is converted to float before being stored. Ints above 2^24 in magnitude can
			// lose precision; for example, 16777217 is stored as 16777216.0f.
			this.writeFloat(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeFloat(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			// A long is converted to float before being stored. Large values are rounded to the
			// nearest representable float.
			this.writeFloat(byteRecord, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			this.writeFloat(block, row, value);
		}

		@Override
		public void writeFloat(IByteRecord byteRecord, float value) {
			// Clearing the flag before storing keeps a null-then-written float field readable
			// afterwards.
			super.setNullFlag(byteRecord, false);
			PrimitiveEncoding.putFloat(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			super.setNullFlag(block, row, false);
			PrimitiveEncoding.putFloat(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			if (super.isNull(byteRecord)) {
				acceptor.write(destinationIndex, null);
			} else {
				acceptor.writeFloat(destinationIndex, this.readFloat(byteRecord));
			}
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			if (sourceTable.isNull(rowIndex, columnIndex)) {
				this.write(destinationRecord, null);
			} else {
				this.writeFloat(destinationRecord, sourceTable.readFloat(rowIndex, columnIndex));
			}
		}
	}

	/**
	 * Implementation of the handler for nullable double fields.
	 *
	 */
	private static class PrimitiveNullableDoubleHandler extends APrimitiveNullableHandler {

		private PrimitiveNullableDoubleHandler(RecordFormat format, int fieldIndex) {
			super(format, fieldIndex);
		}

		// ========= Read operations ===========

		@Override
		public Double read(IByteRecord byteRecord) {
			// This returns null for a null field before readDouble's assertion can throw.
			return super.isNull(byteRecord) ? null : this.readDouble(byteRecord);
		}

		@Override
		public Double read(IByteRecordBlock block, int row) {
			return super.isNull(block, row) ? null
					: PrimitiveEncoding.getDouble(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public double readDouble(IByteRecord byteRecord) {
			// The assertion makes a null field throw with the field name instead of returning
			// whatever bytes are stored.
			this.assertNotNull(byteRecord);
			return PrimitiveEncoding.getDouble(byteRecord.getPrimitiveData(), this.getOffset(byteRecord));
		}

		@Override
		public double readDouble(IByteRecordBlock block, int row) {
			this.assertNotNull(block, row);
			return PrimitiveEncoding.getDouble(block.getPrimitiveData(), this.getOffset(row));
		}

		@Override
		public int readHashCode(IByteRecord byteRecord) {
			return super.isNull(byteRecord)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getDouble(byteRecord.getPrimitiveData(), this.getOffset(byteRecord)));
		}

		@Override
		public int readHashCode(IByteRecordBlock block, int row) {
			return super.isNull(block, row)
					? 0
					: PrimitiveEncoding.hashCode(
							PrimitiveEncoding.getDouble(block.getPrimitiveData(), this.getOffset(row)));
		}

		// ========= Write operations ==========

		@Override
		public void write(IByteRecord byteRecord, Object value) {
			if (value == null) {
				super.setNullFlag(byteRecord, true);
			} else {
				this.writeDouble(byteRecord, ((Number) value).doubleValue());
			}
		}

		@Override
		public void write(IByteRecordBlock block, int row, Object value) {
			if (null == value) {
				super.setNullFlag(block, row, true);
			} else {
				this.writeDouble(block, row, ((Number) value).doubleValue());
			}
		}

		@Override
		public void writeInt(IByteRecord byteRecord, int value) {
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeInt(IByteRecordBlock block, int row, int value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeLong(IByteRecord byteRecord, long value) {
			// A long is widened to double before being stored. Values above 2^53 in magnitude can
			// be rounded.
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeLong(IByteRecordBlock block, int row, long value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeFloat(IByteRecord byteRecord, float value) {
			this.writeDouble(byteRecord, value);
		}

		@Override
		public void writeFloat(IByteRecordBlock block, int row, float value) {
			this.writeDouble(block, row, value);
		}

		@Override
		public void writeDouble(IByteRecord byteRecord, double value) {
			// Every nullable double write funnels through here, so the null flag is cleared
			// exactly once per write.
			super.setNullFlag(byteRecord, false);
			PrimitiveEncoding.putDouble(byteRecord.getPrimitiveData(), this.getOffset(byteRecord), value);
		}

		@Override
		public void writeDouble(IByteRecordBlock block, int row, double value) {
			super.setNullFlag(block, row, false);
			PrimitiveEncoding.putDouble(block.getPrimitiveData(), this.getOffset(row), value);
		}

		// ========= Table operations ==========

		@Override
		public void transfer(IByteRecord byteRecord, IArrayWriter acceptor, int destinationIndex) {
			if (super.isNull(byteRecord)) {
				acceptor.write(destinationIndex, null);
			} else {
				acceptor.writeDouble(destinationIndex, this.readDouble(byteRecord));
			}
		}

		@Override
		protected void transferFrom(
				ITable sourceTable,
				int columnIndex,
				int rowIndex,
				IWritableByteRecord destinationRecord) {
			if (sourceTable.isNull(rowIndex, columnIndex)) {
				this.write(destinationRecord, null);
			} else {
				this.writeDouble(destinationRecord, sourceTable.readDouble(rowIndex, columnIndex));
			}
		}
	}

	// ========= Factory ===========

	/**
	 * Factory method responsible for creating the appropriate type of handler, relative to the type of
	 * the field to be handled.
	 *
	 * @param format The record format that owns the field.
	 * @param fieldIndex The handled field index.
	 * @param defaultValue The default value of this field.
	 * @return The corresponding handler to execute operations on the pointed field.
	 */
	protected static ARecordFieldHandler createHandler(
			RecordFormat format, int fieldIndex, @Nullable Object defaultValue) {
		// The physical type codes matched below (0, 48, 64, 80, 96, 128, 144) must stay in step
		// with the comment under this line and with the values returned by Types.getPhysicalType.
		// A dictionarized type is only accepted when it is physically stored as an int, because it
		// is always served by a PrimitiveIntHandler.
		int type = format.getType(fieldIndex);
		// physical types: 0 boolean, 48 int, 64 long, 80 float, 96 double, 128 object, 144 string
		assert !Types.isDictionarized(type) || Types.getPhysicalType(type) == 48
				: "Type is dictionarized but is not stored as an int: " + Types.toString(type);
		if (Types.isNullable(type)) {
			if (Types.isDictionarized(type)) {
				// Dictionary fields can't be null
				assert (defaultValue instanceof Integer intDefaultValue && intDefaultValue == 0)
						: "Type " + Types.toString(type) + " should have 0 as default value: " + defaultValue;
				// A nullable dictionarized field gets a non-nullable int handler with default 0.
				// No null flag is kept for it, so isNull always returns false and writing a null
				// Object throws a NullPointerException on the Number cast.
				return new PrimitiveIntHandler(format, fieldIndex, 0);
			} else {
				// Nullable non-dictionarized fields carry no default of their own. Their
				// writeDefault sets the null flag, or stores null for object and string fields, so
				// any non-null default would be ignored.
				assert defaultValue == null
						: "Type " + Types.toString(type) + " should have null as default value: " + defaultValue;
				return switch (Types.getPhysicalType(type)) {
				case 0 -> new PrimitiveNullableBooleanHandler(format, fieldIndex);
				case 48 -> new PrimitiveNullableIntHandler(format, fieldIndex);
				case 64 -> new PrimitiveNullableLongHandler(format, fieldIndex);
				case 80 -> new PrimitiveNullableFloatHandler(format, fieldIndex);
				case 96 -> new PrimitiveNullableDoubleHandler(format, fieldIndex);
				case 128 -> new ObjectHandler(format, fieldIndex, null);
				case 144 -> new StringFieldHandler(format, fieldIndex, null);
				// Reaching this branch means the format declares a physical type that has no
				// handler. Failing at creation time keeps a bad type from surfacing later as a
				// wrong read.
				default ->
					throw new IllegalStateException("Unknown data type at record index "
							+ fieldIndex
							+ " (type="
							+ Types.toString(type)
							+ ").");
				};
			}
		}
		// else not nullable
		assert defaultValue != null
				: "Type " + Types.toString(type) + " should not have null as default value";

		// From here on the field is not nullable. The default value is unboxed through a cast, so
		// a default of the wrong wrapper class, such as an Integer for a long field, throws
		// ClassCastException here rather than being widened.
		return switch (Types.getPhysicalType(type)) {
		case 0 -> new PrimitiveBooleanHandler(format, fieldIndex, (Boolean) defaultValue);
		case 48 -> new PrimitiveIntHandler(format, fieldIndex, (Integer) defaultValue);
		case 64 -> new PrimitiveLongHandler(format, fieldIndex, (Long) defaultValue);
		case 80 -> new PrimitiveFloatHandler(format, fieldIndex, (Float) defaultValue);
		case 96 -> new PrimitiveDoubleHandler(format, fieldIndex, (Double) defaultValue);
		// Object fields keep the default by reference. Every record that receives writeDefault
		// shares that same instance.
		case 128 -> new ObjectHandler(format, fieldIndex, defaultValue);
		case 144 -> new StringFieldHandler(format, fieldIndex, (String) defaultValue);
		default ->
			throw new IllegalStateException("Unknown data type at record index "
					+ fieldIndex
					+ " (type="
					+ Types.toString(type)
					+ ").");
		};
	}
}
