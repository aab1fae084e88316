package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriterCursor;

/**
 * Base buffered cell set writer whose cursors write into this writer.
 *
 * @see IBufferedCellSetWriter
 */
public abstract class ABufferedCellSetWriter implements IBufferedCellSetWriter {

	@Override
	public ICellSetWriterCursor createCursor() {
		// Each cursor holds its own location and writes straight into this writer. Several cursors
		// can share it.
		return new CellSetWriterCursor(this);
	}
}
