/*
 * Holds one drillthrough result row as an array of cell values plus an ordinal; equals and
 * hashCode look only at the cells, so two rows with equal content but different ordinals count as
 * equal.
 */
package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;

import java.util.Arrays;

/**
 * Standard implementation of a drillthrough row.
 */
public class DrillthroughRow implements IDrillthroughRow {

	protected int ordinal = 0;
	protected Object[] content;

	public DrillthroughRow() {
		super();
	}

	public DrillthroughRow(final Object[] row) {
		this(row, 0);
	}

	public DrillthroughRow(final Object[] row, final int ordinal) {
		super();
		// Keeps the caller's array itself, and getContent hands that same array back, so later
		// changes to it show in the row.
		this.content = row;
		this.ordinal = ordinal;
	}

	@Override
	public Object[] getContent() {
		return this.content;
	}

	@Override
	public int getOrdinal() {
		return this.ordinal;
	}

	public void setContent(final Object[] content) {
		this.content = content;
	}

	public void setOrdinal(final int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String toString() {
		// deepToString prints nested arrays in full, while equals compares elements shallowly with
		// Arrays.equals.
		return Arrays.deepToString(this.content);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.content);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DrillthroughRow other = (DrillthroughRow) obj;
		if (!Arrays.equals(this.content, other.content)) {
			return false;
		}
		return true;
	}

}
