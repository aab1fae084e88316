package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.utils.ICursorConverter;
import com.ixdaro.tech.records.api.ICursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.RequiredArgsConstructor;

/**
 * Iterable over the rows of a cursor, each converted by a {@link ICursorConverter} as it is read.
 * The cursor is read once: a second iteration continues where the first stopped.
 *
 * @param <T> the type of a converted row
 */
@RequiredArgsConstructor
public class CursorWrapper<T> implements Iterable<T> {

	/** The cursor to read. */
	private final ICursor cursor;

	/** Converts the current row of the cursor. */
	private final ICursorConverter<T> converter;

	@Override
	public Iterator<T> iterator() {
		return new Iterator<>() {

			@Override
			public boolean hasNext() {
				// Only asks the cursor: hasNext() never moves it, only next() does.
				return CursorWrapper.this.cursor.hasNext();
			}

			@Override
			public T next() {
				if (!CursorWrapper.this.cursor.next()) {
					throw new NoSuchElementException();
				}
				// The converter reads the cursor's current row, so the converted value is built
				// before the cursor moves again.
				return CursorWrapper.this.converter.mapRow(CursorWrapper.this.cursor);
			}
		};
	}
}
