package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughColumn;

import java.util.Collection;
import java.util.List;

/**
 * A drillthrough column holding a field of the selection of the cube: its value is read in the
 * fetched row at the index of the field.
 */
public class DrillthroughColumn implements IDrillthroughColumn {

	private static final long serialVersionUID = 2207453089154717284L;

	/** The name of the field. */
	protected final String name;

	/** The index of the field in the fetched rows, -1 if the field is not fetched. */
	protected final int index;

	/**
	 * @param name the name of the field
	 * @param index the index of the field in the fetched rows, -1 if the field is not fetched
	 */
	public DrillthroughColumn(final String name, final int index) {
		this.name = name;
		this.index = index;
	}

	/** @return the index of the field in the fetched rows, -1 if the field is not fetched */
	public int getIndex() {
		return this.index;
	}

	@Override
	public INFO getInfo() {
		return INFO.FIELD;
	}

	/**
	 * An index past the end of the row also yields null instead of throwing; for example, index 3
	 * on a row of three values returns null. The row itself must not be null.
	 */
	@Override
	public Object compute(final Object[] values) {
		// A field that is not fetched has no value.
		return this.index >= 0 && this.index < values.length ? values[this.index] : null;
	}

	@Override
	public String getColumnName() {
		return this.name;
	}

	/**
	 * The only underlying field is the column's own field. List.of throws a NullPointerException
	 * on a null name, so a column built with a null name fails here.
	 */
	@Override
	public Collection<String> getUnderlyingFields() {
		return List.of(this.name);
	}

}
