package com.ixdaro.tech.chunks.internal;

/**
 * Storage whose rows can be released and then counted as reusable.
 */
public interface IHasDeletableRows {

	/**
	 * Frees the row so it can be de-allocated.
	 * @param row The row to free.
	 */
	public void freeRow(int row);

	/**
	 * @return The number of free rows that can be reused.
	 */
	public int getFreeRows();

}
