package com.ixdaro.tech.core.internal.ui;

/** The inteface for builders dedicated to drawing table borders. */
public interface IBorderBuilder {

  /** Border directions. */
  enum Direction {
    /** Left border. */
    LEFT,
    /** Right border. */
    RIGHT,
    /** Top border. */
    TOP,
    /** Bottom border. */
    BOTTOM,
  }

  /** Border drawing style. */
  enum Style {
    /** No border. */
    NONE,
    /** Light border. */
    LIGHT,
    /** Double width border. */
    DOUBLE,
    /** Heavy border. */
    HEAVY
  }

  /**
   * Retrieve the border char to draw.
   *
   * @return The border char to draw.
   */
  char get();

  /**
   * Adds a border.
   *
   * @param direction The position of the border.
   * @param style The drawing style of the border.
   * @return this.
   */
  IBorderBuilder addBorder(Direction direction, Style style);
}
