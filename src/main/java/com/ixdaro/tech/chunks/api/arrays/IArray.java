package com.ixdaro.tech.chunks.api.arrays;

/**
 * API for a read access to a typed array cell.
 *
 * <p> Accessing an array using this interface is similar to the accessing the values of an array
 * using <code>int[] array = {...}</code> and then <code>array[i]</code>.
 * The access is read-only.
 *
 * @see IArrayCursor
 */
public interface IArray extends IPositionalReader {

	/**
	 * Creates a new {@link IReadableArrayCursor} for this array.
	 *
	 * <p> The caller is responsible to dispose the returned cursor and not pass it to another
	 * thread.
	 *
	 * @return A new value cursor.
	 */
	IReadableArrayCursor createArrayCursor();
}
