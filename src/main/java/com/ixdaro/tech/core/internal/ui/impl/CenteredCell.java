package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.ICell;

/** A cell centered by padding the left. */
public class CenteredCell implements ICell {
  /** The cell content. */
  protected final String content;
  /** The total size, padding and content. */
  protected final int width;

  /**
   * Constructor.
   *
   * @param content the content of the cell
   * @param width the width of the cell (content size + padding)
   * @throws IllegalArgumentException if the width is negative
   */
  public CenteredCell(final String content, final int width) {
    this.content = content;
    this.width = width;

    // The fields are assigned before this check, but a negative width still stops construction.
    if (width < 0) {
      throw new IllegalArgumentException("CenteredCell width should be a positive integer.");
    }

    // When the content is longer than the width, the padding is 0 and this value is the full
    // width.
    assert contentMaximalSize() >= 0
        : "Content maximal size is negative for " + this.toString();
  }

  @Override
  public String getContent() {

    return this.content;
  }

  @Override
  public int paddingLeft() {

    // For example, width 10 and content length 4 gives (10 - 4) / 2 = 3. Content longer than the
    // width gives no padding.
    return Math.max(0, (this.width - this.content.length()) / 2);
  }

  @Override
  public int contentMaximalSize() {
    // For example, width 10 and padding 3 leaves 7 chars.
    return this.width - paddingLeft();
  }

  @Override
  public int size() {
    return this.width;
  }
}
