package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import java.util.Iterator;

/**
 * Dummy implementation of {@link IRecordBlock} which is simply a view on another {@link IRecordBlock}.
 * This can be used to write an {@link IRecordBlock} in another from a specific offset using {@link #setOffset(int)}.
 */
public class OffsetRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> implements IWritableRecordBlock<RecordT> {

	/**
	 * The delegate for this {@link IRecordBlock}
	 */
	protected final IWritableRecordBlock<RecordT> underlying;

	/**
	 * The offset applied to the underlying {@link #underlying block}
	 */
	protected int offset;

	/**
	 * Constructor.
	 *
	 * @param underlying
	 * 		The delegate for this {@link IRecordBlock}
	 */
	public OffsetRecordBlock(IWritableRecordBlock<RecordT> underlying) {
		this.underlying = underlying;
	}

	/**
	 * Change the offset at which the writes are done in the underlying block. By default, it is {@code 0}.
	 *
	 * @param offset
	 * 		The offset applied to the underlying {@link #underlying block}
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public int size() {
		// Size has no meaning for this view because only the offset is known, not where the view
		// ends.
		throw new UnsupportedOperationException("Size is not very well defined in this case ...");
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.underlying.getRecordFormat();
	}

	@Override
	public Iterator<RecordT> iterator() {
		// Iteration covers the whole underlying block from its start and ignores the offset.
		return this.underlying.iterator();

	}

	@Override
	public void ensureCapacity(int capacity) {
		// The offset is added so that a view index of capacity - 1 still lands inside the
		// underlying block.
		this.underlying.ensureCapacity(capacity + this.offset);
	}

	@Override
	public int getCapacity() {
		// The offset is subtracted so that this matches the capacity that ensureCapacity requests,
		// so the two are inverses.
		return this.underlying.getCapacity() - this.offset;
	}

	@Override
	public int getColumnCount() {
		return this.underlying.getColumnCount();
	}

	@Override
	public void clear() {
		// Clearing affects the entire underlying block, including rows before the offset.
		this.underlying.clear();
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		// Every record index is shifted by the offset while field indices are left unchanged. With
		// an offset of 10, record 2 reaches underlying row 12.
		this.underlying.copy(sourceRecord, sourceFields, recordIndex + this.offset, toFields);
	}

	@Override
	public void writeStarted(int recordIndex) {
		this.underlying.writeStarted(recordIndex + this.offset);
	}

	@Override
	public void writeComplete(int recordIndex) {
		this.underlying.writeComplete(recordIndex + this.offset);
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object value) {
		this.underlying.write(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int value) {
		this.underlying.writeInt(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double value) {
		this.underlying.writeDouble(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
		this.underlying.writeBoolean(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.underlying.writeLong(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.underlying.writeFloat(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.underlying.isNull(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return this.underlying.read(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.underlying.readBoolean(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.underlying.readInt(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.underlying.readLong(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.underlying.readDouble(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.underlying.readFloat(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
