package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.ICell;

/** A table cell that is left-padded. */
public class LeftPaddedCell implements ICell {
	/** The cell content. */
	protected final String content;
	/** The size of the cell padding. */
	protected final int paddingLeft;
	/** The total size, padding and content. */
	protected final int width;

	/**
	 * Constructs a {@link LeftPaddedCell}.
	 *
	 * @param content cell content
	 * @param paddingLeft length of padding at left
	 * @param width total width of cell
	 */
	public LeftPaddedCell(
			final String content,
			final int paddingLeft,
			final int width) {
		// Null content is rejected here because the drawer measures and prints the content.
		if (content != null) {
			this.content = content;
		} else {
			throw new NullPointerException("A left padded cell cannot created with a null content.");
		}
		this.paddingLeft = paddingLeft;
		this.width = width;

		// A padding wider than the cell fails only when assertions are enabled.
		assert contentMaximalSize() >= 0
				: "Content maximal size is negative for " + this.toString();
	}

	@Override
	public String getContent() {
		return this.content;
	}

	@Override
	public int paddingLeft() {
		return this.paddingLeft;
	}

	@Override
	public int contentMaximalSize() {
		// For example, width 10 and padding 1 leaves 9 chars for the content.
		return this.width - this.paddingLeft;
	}

	@Override
	public int size() {
		return this.width;
	}
}
