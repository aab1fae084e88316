package com.ixdaro.tech.core.internal.ui;

/** Utility to build text tables. */
public interface ITableBuilder {
  /** Table cell content orientation. */
  enum Orientation {
    /** Cells orientation aligned by the left. */
    LEFT,
    /** Cells orientation aligned by the center. */
    CENTER,
    /** Cells orientation aligned by the right. */
    RIGHT
  }

  /**
   * Begins a Table.
   *
   * @param widths An array of encoding the relative widths of different columns.
   * @throws IllegalArgumentException if the given widths array is <code>null</code> or empty.
   */
  void startTable(int[] widths);

  /**
   * Adds centered cell.
   *
   * @param content content of the cell
   */
  void addCenteredCell(String content);

  /**
   * Adds a list of cells.
   *
   * @param orientation orientation of the cells
   * @param names names of the cells
   */
  void addCells(Orientation orientation, Object... names);

  /** Adds line separator. */
  void addLineSeparator();

  /**
   * Sets the separators at which content too long for a cell is preferably split into words.
   *
   * @param separators to be used while cutting words.
   */
  void setWordSeparators(final String... separators);

  /**
   * Sets the sign appended to a word cut where no separator could be used.
   *
   * @param sign new word cut sign
   */
  void setWordCut(final String sign);

  /**
   * Methods to be called after the table is created and before for appending.
   *
   * @param sb the {@link StringBuilder} to which the table is appended
   */
  void endTableAndAppend(StringBuilder sb);
}
