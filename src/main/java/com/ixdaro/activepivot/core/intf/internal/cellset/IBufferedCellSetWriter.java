package com.ixdaro.activepivot.core.intf.internal.cellset;

/** An {@link ICellSetWriter} that buffers its writes: they reach the cell set on {@link #flush()}. */
public interface IBufferedCellSetWriter extends ICellSetWriter {

	/** Writes the buffered values into the cell set. */
	void flush();

}
