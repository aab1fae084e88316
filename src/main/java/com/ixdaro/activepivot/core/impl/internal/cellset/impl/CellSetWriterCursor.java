/*
 * Adapts a cell set writer to a cursor. The cursor remembers one location, and every write call
 * forwards its value together with that location to the writer. Callers move to a location first
 * and then write. The location stays set until the next move, so several writes can target it.
 */
package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICellSetWriterCursor;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import lombok.RequiredArgsConstructor;

/**
 * Cursor writing values at its current location into a cell set writer.
 *
 * @see ICellSetWriter
 */
@RequiredArgsConstructor
public class CellSetWriterCursor implements ICellSetWriterCursor {
	
	/**
	 * This is the only final field, so Lombok's generated constructor takes it as its sole
	 * argument.
	 */
	private final ICellSetWriter writer;
	
	/**
	 * Starts null, so writes made before the first moveToLocation pass a null location to the
	 * writer.
	 */
	private ILocation location;
	
	@Override
	public void moveToLocation(ILocation location) {
		this.location = location;
	}
	
	@Override
	public void write(Object value) {
		this.writer.write(this.location, value);
	}
	
	@Override
	public void writeNull() {
		this.writer.write(this.location, null);
	}
	
	@Override
	public void writeBoolean(boolean value) {
		this.writer.writeBoolean(this.location, value);
	}
	
	@Override
	public void writeInt(int value) {
		this.writer.writeInt(this.location, value);
	}
	
	@Override
	public void writeLong(long value) {
		this.writer.writeLong(this.location, value);
	}
	
	@Override
	public void writeFloat(float value) {
		this.writer.writeFloat(this.location, value);
	}
	
	@Override
	public void writeDouble(double value) {
		this.writer.writeDouble(this.location, value);
	}
	
	@Override
	public void writeFromCell(IReadableCell source) {
		// The source cell is given this cursor, so whatever it copies goes to the current
		// location.
		source.copyInto(this);
	}
}
