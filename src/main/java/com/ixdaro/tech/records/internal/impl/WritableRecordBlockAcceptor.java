/*
 * Forwards each field write of a transfer to a writable record block at the current record index,
 * and moves that index forward by one when a transfer completes, so successive Records.transfer
 * calls fill consecutive records. Writes made before transferComplete land in the current record;
 * writes made after it land in the next one.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

import lombok.AllArgsConstructor;

/**
 * Implementation of {@link IRecordAcceptor} writing records into a {@link IWritableRecordBlock},
 * starting at a given record index.
 */
@AllArgsConstructor
public class WritableRecordBlockAcceptor implements IRecordAcceptor {

	protected final IWritableRecordBlock<? extends IRecordReader> target;
	/**
	 * Index of the record being filled; starts at the constructor value and changes only in
	 * transferComplete.
	 */
	protected int recordIndex;

	@Override
	public void transferStarted(int recordLength) {
		this.target.writeStarted(this.recordIndex);
	}

	@Override
	public void transferComplete() {
		this.target.writeComplete(this.recordIndex);
		// Incremented after writeComplete, so completion is reported for the record just written
		// and the next transfer targets the following slot.
		this.recordIndex++;
	}

	@Override
	public void write(int fieldIndex, Object o) {
		this.target.write(this.recordIndex, fieldIndex, o);
	}

	@Override
	public void writeBoolean(int fieldIndex, boolean b) {
		this.target.writeBoolean(this.recordIndex, fieldIndex, b);
	}

	@Override
	public void writeInt(int fieldIndex, int i) {
		this.target.writeInt(this.recordIndex, fieldIndex, i);
	}

	@Override
	public void writeLong(int fieldIndex, long l) {
		this.target.writeLong(this.recordIndex, fieldIndex, l);
	}

	@Override
	public void writeDouble(int fieldIndex, double d) {
		this.target.writeDouble(this.recordIndex, fieldIndex, d);
	}

	@Override
	public void writeFloat(int fieldIndex, float f) {
		this.target.writeFloat(this.recordIndex, fieldIndex, f);
	}

	@Override
	public void addLong(int position, long addedValue) {
		// Read-modify-write on the current record: a stored 5 with addedValue 3 writes 8. The
		// addition wraps silently on overflow.
		final long before = this.target.readLong(this.recordIndex, position);
		this.writeLong(position, before + addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		final int before = this.target.readInt(this.recordIndex, position);
		this.writeInt(position, before + addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		final double before = this.target.readDouble(this.recordIndex, position);
		this.writeDouble(position, before + addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		final float before = this.target.readFloat(this.recordIndex, position);
		this.writeFloat(position, before + addedValue);
	}

}
