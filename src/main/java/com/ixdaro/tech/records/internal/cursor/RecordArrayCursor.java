package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;

/**
 * A cursor over the records of an array.
 */
public class RecordArrayCursor extends ACursor {

	/** The format of the records. */
	protected final IRecordFormat recordFormat;

	/** The records. */
	protected final IRecordReader[] records;

	/** The index of the current record, {@link #NOT_STARTED} before the first move. */
	protected int currentRow = NOT_STARTED;

	/**
	 * @param recordFormat the format of the records
	 * @param records the records
	 */
	public RecordArrayCursor(final IRecordFormat recordFormat, final IRecordReader[] records) {
		this.recordFormat = recordFormat;
		// The array is used as given, so later changes to it are seen by the cursor.
		this.records = records;
	}

	@Override
	public boolean hasNext() {
		return this.currentRow + 1 < this.records.length;
	}

	@Override
	public boolean next() {
		if (hasNext()) {
			this.currentRow++;
			return true;
		}
		// After the end, the row stays at records.length, so hasNext stays false and getRecord
		// throws ArrayIndexOutOfBoundsException.
		this.currentRow = this.records.length;
		return false;
	}

	@Override
	public int getCurrentRow() {
		return this.currentRow;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public IRecordReader getRecord() {
		return this.records[this.currentRow];
	}

	/** Batch transfer is not supported, as by the other cursors over records: read one record at a time. */
	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] columns,
			final int maxRows) {
		// Callers must read through next and getRecord instead.
		throw new UnsupportedOperationException("This functionality has not been implemented.");
	}

	@Override
	public void close() {
		// Nothing is held.
	}

}
