package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.core.api.cell.IReadableCell;

/**
 * An {@link IReadableArrayCursor} is a cursor on a typed array that can be moved to another
 * cell, i.e. is {@link #moveToPosition(int)}, or read the value
 * of the current cell.
 *
 */
public interface IReadableArrayCursor extends IReadableCell{

	/**
	 * Gets the current position <code>p</code> of the cell.
	 * 
	 * @return A value equals to <code>p</code> such that {@link #moveToPosition(int)} has been called with the value
	 *         <code>p</code> and
	 *         no other {@link #moveToPosition(int)} has been called after.
	 */
	int getPosition();

	/**
	 * Sets the position of the cell.
	 *
	 * @param position the new position of the cursor
	 */
	void moveToPosition(int position);
}
