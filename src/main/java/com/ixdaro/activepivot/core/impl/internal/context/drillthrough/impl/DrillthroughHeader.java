package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;

/**
 * Standard implementation of the header of a drillthrough column.
 */
public class DrillthroughHeader implements IDrillthroughHeader {

	private static final long serialVersionUID = -6417340939470581532L;

	/** The name of the column. */
	protected final String name;

	/** The caption of the column. */
	protected final String caption;

	/** Whether the column is visible. */
	protected final boolean visible;

	/** The type of the values of the column. */
	protected final String type;

	/** The column. */
	protected final IDrillthroughColumn column;

	/**
	 * @param name the name of the column
	 * @param caption the caption of the column
	 * @param visible whether the column is visible
	 * @param type the type of the values of the column
	 * @param column the column
	 */
	public DrillthroughHeader(
			final String name,
			final String caption,
			final boolean visible,
			final String type,
			final IDrillthroughColumn column) {
		// No argument is checked, so a null name, type or column is stored and returned as is by
		// the getters.
		this.name = name;
		this.caption = caption;
		this.visible = visible;
		this.type = type;
		this.column = column;
	}

	/**
	 * This is the header's own name, which may differ from the column name of the column it
	 * carries.
	 */
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IDrillthroughColumn getColumn() {
		return this.column;
	}

	@Override
	public String getCaption() {
		return this.caption;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public String getType() {
		return this.type;
	}

}
