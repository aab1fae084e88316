/*
 * Adapts a list of record readers into a read-only record block. Each row and column read fetches
 * the record at the row index from the list and reads the column from it. The format comes from
 * the first record or from the constructor.
 */
package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dummy implementation of {@link IRecordBlock} which is simply a delegate for {@link List<IRecordReader>}.
 */
public class DummyRecordBlock implements IRecordBlock<IRecordReader> {

	/**
	 * The delegate for this {@link IRecordBlock}
	 */
	protected final List<? extends IRecordReader> records;

	/**
	 * The format of this {@link IRecordBlock}
	 */
	protected final IRecordFormat format;

	/**
	 * Constructor.
	 *
	 * @param records
	 * 		The delegate for this {@link IRecordBlock}
	 */
	public DummyRecordBlock(List<? extends IRecordReader> records) {
		this.records = records;
		IRecordFormat recordFormat;
		// On an empty list, get(0) throws; the exception is caught and printed, and the format
		// stays null.
		try {
			recordFormat = records.get(0).getFormat();
		} catch (Exception e) {
			e.printStackTrace();
			recordFormat = null;
		}
		this.format = recordFormat;
	}

	/**
	 * Constructor.
	 *
	 * @param format
	 * 		The format of this {@link IRecordBlock}
	 */
	public DummyRecordBlock(IRecordFormat format) {
		this.format = format;
		// A new empty list, so this block reports size 0 and holds no records.
		this.records = new ArrayList<>();
	}

	@Override
	public int size() {
		return this.records.size();
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// The cast only changes the declared element type from the wildcard; the list's own
		// iterator is returned, remove behaviour included.
		final Iterator<IRecordReader> iterator = (Iterator<IRecordReader>) this.records.iterator();
		return iterator;

	}

	@Override
	public boolean isNull(int row, int column) {
		// Row indexes go straight to List.get, so an out-of-range row throws
		// IndexOutOfBoundsException.
		return this.records.get(row).isNull(column);
	}

	@Override
	public Object read(int row, int column) {
		return this.records.get(row).read(column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return this.records.get(row).readBoolean(column);
	}

	@Override
	public int readInt(int row, int column) {
		return this.records.get(row).readInt(column);
	}

	@Override
	public long readLong(int row, int column) {
		return this.records.get(row).readLong(column);
	}

	@Override
	public double readDouble(int row, int column) {
		return this.records.get(row).readDouble(column);
	}

	@Override
	public float readFloat(int row, int column) {
		return this.records.get(row).readFloat(column);
	}


	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public boolean isImmutable() {
		// Immutability is not tracked here; both this and markImmutable always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void markImmutable() {
		throw new UnsupportedOperationException();
	}

}
