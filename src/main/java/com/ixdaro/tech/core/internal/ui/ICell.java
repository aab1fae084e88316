package com.ixdaro.tech.core.internal.ui;

/** Interface for classes representing a table cell. */
public interface ICell {
  /**
   * Retrieves the content
   *
   * @return The cell content.
   */
  String getContent();

  /**
   * Retrieves the available size within the cell for output content.
   *
   * @return The available size within the cell for output content.
   */
  int contentMaximalSize();

  /**
   * Retrieves the size to the left of the content.
   *
   * @return The size to the left of the content.
   */
  int paddingLeft();

  /**
   * Retrieves The complete size of the cell.
   *
   * @return The complete size of the cell.
   */
  int size();
}
