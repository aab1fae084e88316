package com.ixdaro.tech.chunks.internal.column;

import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;

/**
 * {@link ITableCursor} for {@link ICompositeColumn}, implementing {@link IWritableBuffer}. It
 * allows user to both read and write composite data.
 *
 *
 */
public interface ICompositeColumnCursor extends IWritableBuffer, ITableCursor {

	public void resetValues(int offset);

	@Override
	default IReleasableVector readVector(int offset) {
		// The cast assumes read returns a releasable vector at this offset; any other value makes
		// it throw a ClassCastException.
		return (IReleasableVector) read(offset);
	}

}
