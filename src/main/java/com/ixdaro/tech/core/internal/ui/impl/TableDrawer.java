package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.IBorderBuilder;
import com.ixdaro.tech.core.internal.ui.ICell;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

/** Utility to draw text tables build with ITableBuilder. */
public class TableDrawer {

  /** Highest border style. */
  protected static final IBorderBuilder.Style TABLE_BORDER_STYLE = IBorderBuilder.Style.DOUBLE;

  /** The char separating two adjoining cells of a row. */
  protected static char CELL_SEPARATOR =
      createBorderBuilder() //
          .addBorder(IBorderBuilder.Direction.TOP, IBorderBuilder.Style.LIGHT) //
          .addBorder(IBorderBuilder.Direction.BOTTOM, IBorderBuilder.Style.LIGHT) //
          .get();

  /** The char drawn at the left and right borders of a row. */
  protected static char BORDER_CELL_SEPARATOR =
      createBorderBuilder() //
          .addBorder(IBorderBuilder.Direction.TOP, TABLE_BORDER_STYLE) //
          .addBorder(IBorderBuilder.Direction.BOTTOM, TABLE_BORDER_STYLE) //
          .get();

  /** Constructor. */
  private TableDrawer() {
    // not instantiable
  }

  /**
   * Creates a new {@link IBorderBuilder}.
   *
   * @return the border builder
   */
  protected static IBorderBuilder createBorderBuilder() {
    return new AsciiBorderBuilder();
  }

  /**
   * Creates a print stream with autoflush by line.
   *
   * @param underlying output stream to use
   * @return java print stream
   */
  public static PrintStream createPrintStream(final OutputStream underlying) {
    return new PrintStream(underlying, true);
  }

  /**
   * Appends the table to a {@link StringBuilder}.
   *
   * @param sb the {@link StringBuilder} to which the table is appended
   * @param table the table to append
   */
  protected static void appendTable(final StringBuilder sb, final TableBuilder table) {
    // The empty line, in the role of the previous line, makes the first border line use the outer
    // table style.
    List<? extends ICell> previousLine = TableBuilder.EMPTY_LINE;
    List<? extends ICell> nextLine;
    // A border line is drawn before the first row and after each separator marker. Consecutive
    // rows without a marker get no line between them.
    boolean drawLine = true;
    for (final List<? extends ICell> line : table.lines) {
      // Identity comparison with the null marker matches only separator entries.
      if (line == TableBuilder.LINE_BETWEEN_CELLS) {
        drawLine = true;
        continue;
      }
      if (drawLine) {
        appendLineBetweenCells(sb, true, previousLine, line);
        appendNewLine(sb);
      }
      drawLine = false;
      appendCells(sb, true, line);
      appendNewLine(sb);
      previousLine = line;
    }
    nextLine = TableBuilder.EMPTY_LINE;
    // The closing border follows the last row. An empty table yields a single-char line.
    appendLineBetweenCells(sb, true, previousLine, nextLine);
  }

  /**
   * Appends a list of cells to a {@link StringBuilder}.
   *
   * @param sb the {@link StringBuilder} to fill
   * @param borders if the column should contain borders
   * @param cells the cells to append
   */
  protected static void appendCells(
      final StringBuilder sb, final boolean borders, final Collection<? extends ICell> cells) {
    String toAppend;
    boolean first = true;
    for (final ICell cell : cells) {
      if (borders) {
        sb.append(first ? BORDER_CELL_SEPARATOR : CELL_SEPARATOR);
      }
      first = false;

      // A negative padding draws nothing, because the loop does not run.
      repeatSpace(sb, cell.paddingLeft());

      toAppend = cell.getContent();
      if (toAppend == null) {
        throw new NullPointerException("Cell content should not be null");
      }

      if (toAppend.length() > cell.contentMaximalSize()) {
        // Over-long content is cut to the maximal size.
        toAppend = toAppend.substring(0, cell.contentMaximalSize());
      }

      sb.append(toAppend);

      // The trailing spaces complete the cell to its full size. The total drawn is exactly size()
      // when the content fits and the padding is not negative.
      repeatSpace(sb, cell.size() - cell.paddingLeft() - toAppend.length());
    }
    if (borders) {
      sb.append(BORDER_CELL_SEPARATOR);
    }
  }

  /**
   * Appends value times the space char.
   *
   * @param sb the builder to append to
   * @param count number of times to repeat
   */
  private static void repeatSpace(final StringBuilder sb, final int count) {
    for (int i = 0; i < count; ++i) {
      sb.append(" ");
    }
  }

  /**
   * Appends horizontal line between cells depending on the values in the cell above and the values
   * in the cell below.
   *
   * @param sb the {@link StringBuilder} to fill
   * @param border if the column should contain borders
   * @param above cells above
   * @param below cells below
   */
  protected static void appendLineBetweenCells(
      final StringBuilder sb,
      final boolean border,
      final Collection<? extends ICell> above,
      final Collection<? extends ICell> below) {

    // Compute width for both sides (if the columns have the same size it should be the same)
    // Note that adjoining columns are separated by a single-character border.
    final int borderWidth = border ? 1 : 0;
    int widthAbove = borderWidth;
    for (final ICell ca : above) {
      widthAbove += ca.size() + borderWidth;
    }
    int widthBelow = borderWidth;
    for (final ICell cb : below) {
      widthBelow += cb.size() + borderWidth;
    }
    // When the rows above and below differ in width, the border line covers the wider one.
    final int width = Math.max(widthAbove, widthBelow);

    final IBorderBuilder[] borders = new IBorderBuilder[width];
    for (int i = 0; i < width; ++i) {
      borders[i] = createBorderBuilder();
    }

    // Default style between cells
    final IBorderBuilder.Style style =
        above.isEmpty() || below.isEmpty() ? TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT;
    // Every char except the last gets a left neighbor, and every char except the first gets a
    // right one, so interior chars draw as '-'.
    for (int i = 1; i < width; ++i) {
      borders[i].addBorder(IBorderBuilder.Direction.LEFT, style);
      borders[width - i - 1].addBorder(IBorderBuilder.Direction.RIGHT, style);
    }

    if (border) {
      handleBorders(borders, above, below);
    }

    for (final IBorderBuilder b : borders) {
      sb.append(b.get());
    }
  }

  /**
   * Puts the appropriate border.
   *
   * @param borders the builders to fill
   * @param above cells above
   * @param below cells below
   */
  private static void handleBorders(
      final IBorderBuilder[] borders,
      final Collection<? extends ICell> above,
      final Collection<? extends ICell> below) {

    int currentPos = 0;
    for (final ICell ca : above) {
      borders[currentPos]
          .addBorder(
              IBorderBuilder.Direction.TOP,
              currentPos == 0 ? TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT);
      // Each step jumps past the cell and its separator, so that every column boundary gets a
      // vertical mark, which the ASCII builder draws as '+'.
      currentPos += ca.size() + 1;
    }
    if (!above.isEmpty()) {
      // After the loop, currentPos is the closing border position, which equals widthAbove - 1.
      borders[currentPos].addBorder(IBorderBuilder.Direction.TOP, TABLE_BORDER_STYLE);
    }

    currentPos = 0;
    for (final ICell cb : below) {
      borders[currentPos]
          .addBorder(
              IBorderBuilder.Direction.BOTTOM,
              currentPos == 0 ? TABLE_BORDER_STYLE : IBorderBuilder.Style.LIGHT);
      currentPos += cb.size() + 1;
    }
    if (!below.isEmpty()) {
      borders[currentPos].addBorder(IBorderBuilder.Direction.BOTTOM, TABLE_BORDER_STYLE);
    }
  }

  /**
   * Appends a new line to a {@link StringBuilder}.
   *
   * @param sb the {@link StringBuilder} to fill
   */
  private static void appendNewLine(final StringBuilder sb) {
    sb.append(System.lineSeparator());
  }
}
