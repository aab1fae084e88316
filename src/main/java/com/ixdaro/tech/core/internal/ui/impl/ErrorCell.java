package com.ixdaro.tech.core.internal.ui.impl;

/** A cell dedicated to table with results for errors. */
public class ErrorCell extends LeftPaddedCell {

	/**
	 * Constructor.
	 *
	 * @param width column width
	 */
	public ErrorCell(final int width) {
		// The content is the single char "x", after one padding space.
		super("x", 1, width);
	}
}
