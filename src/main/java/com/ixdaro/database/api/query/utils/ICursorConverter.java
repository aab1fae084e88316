package com.ixdaro.database.api.query.utils;

import com.ixdaro.database.internal.query.CursorWrapper;
import com.ixdaro.tech.records.api.ICursor;

/**
 * Interface for mapping a cursor row to another type of object.
 *
 * @param <T> the other type
 */
@FunctionalInterface
public interface ICursorConverter<T> {

	/**
	 * Maps a cursor row to an object of type {@code T}.
	 *
	 * @param cursor the cursor to map
	 *
	 * @return the converted row
	 */
	T mapRow(final ICursor cursor);

	/**
	 * Creates a new {@link CursorWrapper} that converts each cursor row with the given converter.
	 *
	 * @param cursor the cursor to convert
	 * @param converter the converter applied to each row
	 *
	 * @return the converted cursor
	 */
	static <T> Iterable<T> convertCursor(final ICursor cursor, final ICursorConverter<T> converter) {
		// Each row is converted by the given converter as it is iterated, so the cursor is read
		// through this wrapper rather than all at once.
		return new CursorWrapper<>(cursor, converter);
	}
}
