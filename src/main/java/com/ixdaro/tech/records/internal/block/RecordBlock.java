package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * {@link IWritableRecordBlock} whose underlying block is a {@link List list} of {@link IWritableRecord}.
 */
public class RecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	/**
	 * The delegate for this {@link IWritableRecordBlock}
	 */
	protected final List<IWritableRecord> records;

	/**
	 * The format of this {@link IWritableRecordBlock}
	 */
	protected final IRecordFormat recordFormat;

	/**
	 * Constructor.
	 *
	 * @param recordFormat
	 * 		The format of this {@link IRecordBlock}
	 */
	public RecordBlock(IRecordFormat recordFormat) {
		this.recordFormat = recordFormat;
		this.records = new ArrayList<>();
	}

	/**
	 * Constructor using an existing list of records
	 *
	 * @param recordFormat
	 * 		The format of this {@link IRecordBlock}
	 * @param records
	 * 		The delegate for this {@link IWritableRecordBlock}
	 */
	public RecordBlock(IRecordFormat recordFormat, List<IWritableRecord> records) {
		this.recordFormat = recordFormat;
		this.records = records;
	}

	/**
	 * Constructor
	 *
	 * @param recordFormat
	 * 		the format of the records
	 * @param capacity
	 * 		the init capacity
	 */
	public RecordBlock(IRecordFormat recordFormat, int capacity) {
		this.recordFormat = recordFormat;
		this.records = new ArrayList<>(capacity);
	}

	public IWritableRecord swap(int recordIndex, IWritableRecord writableRecord) {
		// This replaces the record in place and returns the previous one. The index must already
		// exist.
		return this.records.set(recordIndex, writableRecord);
	}

	@Override
	public int size() {
		return this.records.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public void ensureCapacity(int capacity) {
		// This fills the list with new empty records up to the requested capacity, so capacity and
		// size stay equal. It never shrinks.
		for (int i = this.records.size(); i < capacity; i++) {
			this.records.add(this.recordFormat.newRecord());
		}
	}

	@Override
	public int getCapacity() {
		return this.records.size();
	}

	@Override
	public void clear() {
		// Clearing empties the list, so later writes need ensureCapacity first.
		this.records.clear();
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		assert sourceFields == null || sourceFields.length == toFields.length;
		final int numFields = toFields.length;
		// The target record must already exist, because nothing is appended here.
		final IWritableRecord toRecord = this.records.get(recordIndex);
		for (int i = 0; i < numFields; i++) {
			Records.copy(sourceRecord, toRecord, sourceFields == null ? i : sourceFields[i], toFields[i]);
		}
	}

	@Override
	public void writeStarted(int recordIndex) {
		// no-op
	}

	@Override
	public void writeComplete(int recordIndex) {
		// no-op
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object value) {
		this.records.get(recordIndex).write(fieldIndex, value);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int value) {
		this.records.get(recordIndex).writeInt(fieldIndex, value);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double value) {
		this.records.get(recordIndex).writeDouble(fieldIndex, value);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
		this.records.get(recordIndex).writeBoolean(fieldIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.records.get(recordIndex).writeLong(fieldIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.records.get(recordIndex).writeFloat(fieldIndex, value);
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).isNull(fieldIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).read(fieldIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).readBoolean(fieldIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).readInt(fieldIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).readLong(fieldIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).readDouble(fieldIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).readFloat(fieldIndex);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Returns the {@link IWritableRecord record} at the specified position in this list.
	 *
	 * @param recordIndex
	 * 		the index of the record to return
	 *
	 * @return the record at the specified position in this list
	 */
	public IRecordReader getRecord(int recordIndex) {
		return this.records.get(recordIndex);
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		final Iterator<IWritableRecord> baseIt = this.records.iterator();
		// The wrapper narrows the element type to IRecordReader while still delegating removal to
		// the list.
		return new Iterator<IRecordReader>() {
			@Override
			public boolean hasNext() {
				return baseIt.hasNext();
			}

			@Override
			public IRecordReader next() {
				return baseIt.next();
			}

			@Override
			public void remove() {
				// Removing through the iterator deletes from the backing list, which shifts every
				// later record index.
				baseIt.remove();

			}
		};
	}

}
