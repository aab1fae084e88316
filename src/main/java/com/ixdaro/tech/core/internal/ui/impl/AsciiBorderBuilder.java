package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.IBorderBuilder;

/** A border builder drawing table borders with ASCII chars. */
public class AsciiBorderBuilder implements IBorderBuilder {
  /** Is there a top or a bottom border ? */
  protected boolean vertical = false;

  /** Is there a left or a right border ? */
  protected boolean horizontal = false;

  @Override
  public char get() {
    // A top or bottom border draws a vertical stroke; adding a left or right border as well turns
    // it into a crossing.
    if (this.vertical) {
      return this.horizontal ? '+' : '|';
    }
    // With no border at all, the char is a blank.
    return this.horizontal ? '-' : ' ';
  }

  @Override
  public IBorderBuilder addBorder(final Direction direction, final Style style) {
    // The style is ignored, so LIGHT, DOUBLE and HEAVY all produce the same ASCII chars.
    switch (direction) {
      case BOTTOM:
        // $FALL-THROUGH$
      case TOP:
        vertical = true;
        break;
      case LEFT:
        // $FALL-THROUGH$
      case RIGHT:
        horizontal = true;
        break;
    }
    return this;
  }
}
