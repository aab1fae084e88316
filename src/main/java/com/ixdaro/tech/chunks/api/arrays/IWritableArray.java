package com.ixdaro.tech.chunks.api.arrays;

/**
 * An {@link IWritableArray} is an array with a read and write access.
 */
public interface IWritableArray extends IArray, IArrayWriter {

	/**
	 * Creates a new {@link IArrayCursor} for this array.
	 *
	 * The caller is responsible to dispose the returned cursor and not pass it to another
	 * thread.
	 *
	 * @return A new value cursor.
	 */
	@Override
	IArrayCursor createArrayCursor();

}
