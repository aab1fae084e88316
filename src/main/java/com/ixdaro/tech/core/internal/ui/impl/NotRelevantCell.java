package com.ixdaro.tech.core.internal.ui.impl;

/** A cell dedicated to table with results for NotRelevant Kind. */
public class NotRelevantCell extends LeftPaddedCell {

	/**
	 * Constructor.
	 *
	 * @param width column width
	 */
	public NotRelevantCell(final int width) {
		// The content is "NR", after one padding space.
		super("NR", 1, width);
	}
}
