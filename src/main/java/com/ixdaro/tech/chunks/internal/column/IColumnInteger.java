/*
 * Supplies int columns with a default cursor factory that wraps the column itself in an
 * IntegerArrayCursor.
 */
package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.IntegerArrayCursor;

/**
 * Column of int.
 */
public interface IColumnInteger extends IColumn<Integer> {

	@Override
	default IArrayCursor createArrayCursor() {
		return new IntegerArrayCursor(this);
	}

}
