package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.cursor.ACursor;

import lombok.Getter;

/**
 * Adapts an {@link ITableCursor} into an {@link ICursor}.
 *
 * <p>Reading values from the {@link ICursor} should only be done using {@link
 * ICursor#getRecord()}.
 */
public final class TableCursorToRecordCursorAdapter extends ACursor {

	/** The format to read the data. */
	@Getter
	private final IRecordFormat recordFormat;

	/** The cursor from which to read data. */
	private final ITableCursor cursor;

	/** Number of rows of this table cursor. */
	private final int size;

	/** The index of the current row wrapped. */
	private int currentRow = -1;

	/**
	 * The {@link IRecordReader} used by this cursor, reading from {@link #cursor}.
	 */
	private final IRecordReader recordReader;

	/**
	 * Creates a {@link TableCursorToRecordCursorAdapter}.
	 *
	 * @param recordFormat the format of the records iterated
	 * @param cursor the cursor from which to read data
	 * @param size the number of rows of the cursor
	 */
	public TableCursorToRecordCursorAdapter(
			IRecordFormat recordFormat, ITableCursor cursor, int size) {
		this.recordFormat = recordFormat;
		this.cursor = cursor;
		this.size = size;
		this.recordReader = new ArrayReaderToRecordReaderAdapter(this.recordFormat, cursor);
	}

	/** {@inheritDoc} */
	@Override
	public IRecordReader getRecord() {
		return this.recordReader;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		// currentRow starts at -1, so with size 3 this is true three times, for rows 0, 1 and 2.
		return this.currentRow + 1 < this.size;
	}

	/** {@inheritDoc} */
	@Override
	public boolean next() {
		// The row is moved even when past the end, so after a failed next() getCurrentRow()
		// returns size, not the last valid row.
		this.currentRow++;
		if (this.currentRow < this.size) {
			// The shared recordReader reads through the cursor, so moving the cursor changes what
			// getRecord() returns; callers must not keep it across next().
			this.cursor.moveToRow(this.currentRow);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCurrentRow() {
		return this.currentRow;
	}

	/** {@inheritDoc} */
	@Override
	public int transfer(
			IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			int[] rowsBuffer,
			final int maxRows) {
		// Batch transfer is not available here; rows are read one at a time through next() and
		// getRecord().
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Nothing to do here.
	}

}
