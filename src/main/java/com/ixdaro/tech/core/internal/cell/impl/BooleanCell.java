/*
 * Holds one boolean and a null flag. read returns null while the flag is set, readBoolean ignores
 * the flag, write accepts null or Boolean, and copyInto forwards either writeNull or writeBoolean.
 */
package com.ixdaro.tech.core.internal.cell.impl;

import com.ixdaro.tech.core.api.cell.ICellWriter;

import jakarta.annotation.Nullable;

import java.util.Objects;

/** A writable cell that contains a boolean. */
public final class BooleanCell extends AWritableCell {

	private boolean value;

	private BooleanCell(boolean value, boolean isNull) {
		this.value = value;
		this.isNull = isNull;
	}

	/** @return an empty boolean cell. */
	public static BooleanCell empty() {
		return new BooleanCell(false, true);
	}

	/**
	 * @param value the boolean contained in the cell.
	 * @return the cell containing the boolean.
	 */
	public static BooleanCell of(boolean value) {
		return new BooleanCell(value, false);
	}

	@Nullable
	@Override
	public Boolean read() {
		if (isNull()) {
			return null;
		} else {
			return this.value;
		}
	}

	@Override
	public boolean readBoolean() {
		// Ignores the null flag, so an empty cell reads false here.
		return this.value;
	}

	@Override
	public void write(Object value) {
		if (Objects.isNull(value)) {
			// Only the flag changes, and value keeps its previous contents.
			this.isNull = true;
		} else if (value instanceof Boolean booleanValue) {
			writeBoolean(booleanValue);
		} else {
			throwError(
					"Cannot write boolean value: " + value + " in a " + this.getClass().getSimpleName());
		}
	}

	@Override
	public void writeBoolean(boolean value) {
		this.value = value;
		// Clearing the flag is what makes a cell emptied by write(null) readable again.
		this.isNull = false;
	}

	@Override
	public void copyInto(ICellWriter destination) {
		if (isNull) {
			destination.writeNull();
		} else {
			destination.writeBoolean(readBoolean());
		}
	}
}
