package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Objects;

/**
 * Base of the record blocks: a block can be marked immutable, and two blocks are equal when they
 * have the same format and the same values, row by row.
 *
 * @param <RecordT> the type of the records of the block
 */
public abstract class ARecordBlock<RecordT extends IRecordReader> implements IRecordBlock<RecordT> {

	/** Whether the block was marked immutable. */
	protected volatile boolean immutable = false;

	@Override
	public boolean isImmutable() {
		// Volatile, so a block marked on one thread reads as immutable on others.
		return this.immutable;
	}

	@Override
	public void markImmutable() {
		// One-way: nothing here clears the mark.
		this.immutable = true;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any IRecordBlock can be equal. Immutability is not compared.
		if (!(obj instanceof IRecordBlock<?> other)
				|| other.size() != size()
				|| !other.getRecordFormat().equals(getRecordFormat())) {
			return false;
		}
		final int columns = getColumnCount();
		for (int row = 0; row < size(); row++) {
			for (int column = 0; column < columns; column++) {
				if (!Objects.equals(read(row, column), other.read(row, column))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int columns = getColumnCount();
		int result = 1;
		for (int row = 0; row < size(); row++) {
			for (int column = 0; column < columns; column++) {
				// Only the cells count, so equal blocks hash alike. One row of 1 and null gives
				// (31 + 1) * 31 + 0 = 992.
				result = 31 * result + Objects.hashCode(read(row, column));
			}
		}
		return result;
	}

}
