/*
 * Presents an underlying record reader under a different record format by translating each mapped
 * field index through an index array before delegating. setUnderlying must be called before any
 * read, hash or null check, since those dereference the underlying reader. The underlying reader
 * can be swapped between uses while the format and mapping stay fixed, and setUnderlying returns
 * the mapper for chaining. Both transfer methods throw instead of copying data.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IRecordMapper;

/**
 * Implementation of {@link IRecordMapper}.
 */
public class RecordReaderMapper extends ARecordReader implements IRecordMapper {

	/**
	 * Not final, so the same mapper can be re-pointed at successive readers; it stays null until
	 * setUnderlying is called.
	 */
	private IRecordReader underlying;

	private final IRecordFormat format;

	/**
	 * mapping[i] is the underlying position for mapped field i; a negative entry marks a field
	 * with no source. With mapping {2, -1, 0}, read(0) reads underlying field 2.
	 */
	private final int[] mapping;

	/**
	 * Constructor.
	 *
	 * @param format  Format of the produced records.
	 * @param mapping Dictionary allowing to find the underlying table positions given a mapped
	 *                position.
	 */
	public RecordReaderMapper(IRecordFormat format, int[] mapping) {
		// The array is kept by reference, so later changes by the caller change how fields are
		// resolved.
		this.mapping = mapping;
		this.format = format;
	}

	/**
	 * Updates the underlying {@link IRecordReader} from which we shall retrieve the values.
	 *
	 * @param underlying the new underlying.
	 *
	 * @return The record reader (chainable call).
	 */
	@Override
	public IRecordMapper setUnderlying(IRecordReader underlying) {
		// Nothing checks that the new reader has enough fields for the positions in the mapping.
		this.underlying = underlying;
		return this;
	}

	@Override
	public void transfer(Object[] tuple) {
		throw new UnsupportedOperationException(
				"TODO if really needed, currently there is no use case.");
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		throw new UnsupportedOperationException(
				"TODO if really needed, currently there is no use case.");
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(int fieldIndex) {
		// Every typed read follows this pattern, so callers should only read fields whose mapping
		// entry is non-negative; toString is the only place that skips them.
		return this.underlying.read(this.mapping[fieldIndex]);
	}

	@Override
	public boolean readBoolean(int fieldIndex) {
		return this.underlying.readBoolean(this.mapping[fieldIndex]);
	}

	@Override
	public int readInt(int fieldIndex) {
		return this.underlying.readInt(this.mapping[fieldIndex]);
	}

	@Override
	public long readLong(int fieldIndex) {
		return this.underlying.readLong(this.mapping[fieldIndex]);
	}

	@Override
	public float readFloat(int fieldIndex) {
		return this.underlying.readFloat(this.mapping[fieldIndex]);
	}

	@Override
	public double readDouble(int fieldIndex) {
		return this.underlying.readDouble(this.mapping[fieldIndex]);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		return this.underlying.readHashCode(this.mapping[fieldIndex]);
	}

	@Override
	public boolean isNull(int fieldIndex) {
		return this.underlying.isNull(this.mapping[fieldIndex]);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		// A mapper with no underlying reader prints a placeholder instead of failing on the first
		// read.
		if (null == this.underlying) {
			return "[underlying=null]";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append('[');
			// With mapping {2, -1, 0} and underlying values "a", "b", "c", this prints "[c,_, a]".
			// An unmapped field after the first uses "," with no space.
			for (int i = 0; i < this.mapping.length; i++) {
				if (i > 0) {
					if (this.mapping[i] < 0) {
						builder.append(",_");
					} else {
						builder.append(", ").append(this.read(i));
					}
				} else {
					if (this.mapping[i] < 0) {
						builder.append("_");
					} else {
						builder.append(this.read(i));
					}
				}
			}
			builder.append(']');
			return builder.toString();
		}
	}
}
