package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.arrays.IArray;

/**
 * {@link IArray} that also stores decorated data.
 * 
 *
 * @param <D> The type of the decoration.
 */
public interface IDecoratedArray<D> extends IArray {

	/**
	 * Sets the decorated value of the given row.
	 * 
	 * @param row
	 *            The row to set the decorated value.
	 * @param decoration
	 *            The new decorated value.
	 */
	public void setDecoratedValue(final int row, final D decoration);

	/**
	 * @param row
	 *            The row to get the decorated value.
	 * @return The decorated value at the given row.
	 */
	public D getDecoratedValue(final int row);

}
