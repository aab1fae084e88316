/*
 * Adapts a positional array reader to the record-reader interface. Each null check and typed read
 * passes the field index straight through as the array position. The record format is only
 * returned to callers and used to bound the field loop in transfer. Hashing and transfer both go
 * through the boxed generic read.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * A {@link com.ixdaro.tech.records.api.IRecordReader} implementation that reads its fields
 * from an {@link IPositionalReader}.
 */
public class RecordReaderFromArrayReader extends ARecordReader {

	/**
	 * Position i of this reader is field i of the record; indexes are not translated.
	 */
	private final IPositionalReader arrayReader;

	private final IRecordFormat recordFormat;

	public RecordReaderFromArrayReader(
			final IPositionalReader arrayReader, final IRecordFormat recordFormat) {
		this.arrayReader = arrayReader;
		this.recordFormat = recordFormat;
	}

	@Override
	public boolean isNull(final int position) {
		return this.arrayReader.isNull(position);
	}

	@Override
	public Object read(final int position) {
		return this.arrayReader.read(position);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.arrayReader.readBoolean(position);
	}

	@Override
	public int readInt(final int position) {
		return this.arrayReader.readInt(position);
	}

	@Override
	public long readLong(final int position) {
		return this.arrayReader.readLong(position);
	}

	@Override
	public double readDouble(final int position) {
		return this.arrayReader.readDouble(position);
	}

	@Override
	public float readFloat(final int position) {
		return this.arrayReader.readFloat(position);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.recordFormat;
	}

	/**
	 * The hash is taken from the boxed value, so a primitive field hashes like its wrapper: an int
	 * field holding 5 gives Integer.hashCode, which is 5.
	 */
	@Override
	public int readHashCode(final int fieldIndex) {
		// A null value hashes to 0.
		return java.util.Objects.hashCode(this.read(fieldIndex));
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		// The field count comes from the format, not the array. The acceptor gets one write per
		// field, in index order, with primitives boxed by read.
		for (int i = 0; i < this.recordFormat.getFieldCount(); i++) {
			acceptor.write(i, this.read(i));
		}
	}

	@Override
	public boolean equals(final Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
