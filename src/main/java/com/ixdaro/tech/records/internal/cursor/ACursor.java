package com.ixdaro.tech.records.internal.cursor;

import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Base of the cursors: iterating a cursor moves it to each next record and gives that record.
 * The record given is the one {@link #getRecord()} returns, valid until the next move.
 */
public abstract class ACursor implements ICursor {

	@Override
	public Iterator<IRecordReader> iterator() {
		return new Iterator<>() {

			@Override
			public boolean hasNext() {
				return ACursor.this.hasNext();
			}

			@Override
			public IRecordReader next() {
				// The cursor is moved before getRecord is read, so the record returned is the one
				// just reached. A failed move throws, as Iterator requires.
				if (!ACursor.this.next()) {
					throw new NoSuchElementException("The cursor has no more record.");
				}
				return getRecord();
			}
		};
	}

}
