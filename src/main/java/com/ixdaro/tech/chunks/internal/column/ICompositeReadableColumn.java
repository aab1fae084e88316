package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

/**
 * Readable composite column, that proposes a factory for cursors.
 *
 *
 */
public interface ICompositeReadableColumn {

	/**
	 * Create a cursor that can read the composite data
	 *
	 * @return Composite cursor reading composite data
	 */
	public ITableCursor createCursor();

}
