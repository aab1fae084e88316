package com.ixdaro.tech.core.internal.ui.impl;

/** A table cell that is right-padded. */
public class RightPaddedCell extends LeftPaddedCell {

  /**
   * Constructs the cell.
   *
   * @param content cell content
   * @param paddingRight - after the cell's content
   * @param width total width of content and padding
   */
  public RightPaddedCell(final String content, final int paddingRight, final int width) {
    // The field named paddingLeft holds the right padding for this subclass.
    super(content, paddingRight, width);
  }

  @Override
  public int paddingLeft() {
    // The left padding fills whatever the content and the right padding leave. For example, 10 - 1
    // - 4 = 5. Content that is too long makes this negative, and then no spaces are drawn.
    return this.width - this.paddingLeft - this.content.length();
  }

  @Override
  public int size() {
    return this.width;
  }
}
