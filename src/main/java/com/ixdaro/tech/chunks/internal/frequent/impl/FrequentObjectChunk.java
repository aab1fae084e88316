package com.ixdaro.tech.chunks.internal.frequent.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * A chunk of objects compressed around its most frequent value: see {@link AFrequentValueChunk}.
 *
 * @param <K> the type of the values of the chunk
 */
public class FrequentObjectChunk<K> extends AFrequentValueChunk<K> {

	private static final long serialVersionUID = 60100L;

	/**
	 * @param capacity the number of rows of the chunk
	 * @param underlying the rows whose value is not the frequent value
	 * @param frequentValue the value of the other rows
	 * @param mapping the row of the underlying chunk of each row it holds
	 */
	public FrequentObjectChunk(
			final int capacity,
			final IChunk<K> underlying,
			final K frequentValue,
			final IRowMapping mapping) {
		super(capacity, underlying, frequentValue, mapping);
	}

	@Override
	public int getBindingType() {
		// The binding type is the underlying chunk's, since it holds every stored value.
		return this.underlying.getBindingType();
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public void copyInto(final int row, final ICellWriter writeCell) {
		// read resolves frequent rows too, so every row yields a value, possibly null.
		writeCell.write(read(row));
	}

	@Override
	public void writeFromCell(final int row, final IReadableCell cell) {
		// Goes through write, so a row outside the mapping accepts only the frequent value and
		// throws otherwise.
		write(row, cell.read());
	}

}
