package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Mapping used to link the rows of two chunks.
 * 
 *
 */
public interface IRowMapping extends IInternalMemoryMonitored {
	
	/**
	 * Sentinel returned by get when a row has no mapping; valid rows are never negative.
	 */
	public static final int NO_ROW = -1;
	
	/**
	 * Returns the position of the row mapped to the given row.
	 * 
	 * @param row
	 *            the row to get the mapping
	 * @return the mapped row or {@link IRowMapping#NO_ROW} if there is no mapped value for this row
	 */
	public int get(final int row);

	/**
	 * Returns the position of the row mapped to the given row or the default value if there is no mapped value for this row.
	 * 
	 * @param row
	 *            the row to get the mapping
	 * @param defaultRow
	 *            The default row to return if there is no mapping for the given row.
	 * @return the mapped row or defaultRow if there is no mapped value for this row
	 */
	public int getOrDefault(final int row, int defaultRow);
	
	/**
	 * @return The size of this mapping (in terms of number of rows).
	 */
	public int size();

	/**
	 * Destroys the mapping and free the associated resources.
	 * 
	 * @return <code>null</code> if the mapping was already destroyed or the runnable to call to free the resources.
	 */
	public Runnable destroy();
	
	/**
	 * A mapping that can also be filled in, one row pair at a time.
	 */
	public static interface IWritableRowMapping extends IRowMapping {
		
		/**
		 * Adds a mapping between row and mappedRow.
		 * 
		 * @param row
		 *            the base row
		 * @param mappedRow
		 *            the mapped row
		 */
		public void map(final int row, final int mappedRow);
	}
}
