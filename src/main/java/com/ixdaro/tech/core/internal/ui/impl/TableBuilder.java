package com.ixdaro.tech.core.internal.ui.impl;

import com.ixdaro.tech.core.internal.ui.ICell;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Utility to build text tables. */
@SuppressWarnings("hiding")
public class TableBuilder implements ITableBuilder {

  /** The list of lines. */
  protected final List<List<? extends ICell>> lines = new LinkedList<>();

  /** The column widths. */
  protected int[] widths;

  /** The total table width. */
  protected int totalWidth;

  /** The line between cells. */
  protected static final List<ICell> LINE_BETWEEN_CELLS = null;

  /** Empty line. */
  protected static final List<ICell> EMPTY_LINE = Collections.emptyList();

  /** Padding inside a cell. */
  protected static final int PADDING = 1;

  /** Word separators, used to split words correctly. */
  private String[] separators = new String[] {" "};

  /** Sign used to cut words if not able to split words via the separators. */
  private String cutSign = "-";

  @Override
  public void startTable(final int[] widths) {
    if (widths == null || widths.length == 0) {
      throw new IllegalArgumentException("Trying to start table with no columns.");
    }
    this.lines.clear();
    this.widths = widths;
    // The total starts at width count minus 1, which reserves one separator char between each pair
    // of columns. Widths of {5, 7} give 1 + 12 = 13.
    this.totalWidth = widths.length - 1;
    for (final int width : this.widths) {
      this.totalWidth += width;
    }
  }

  @Override
  public void addCenteredCell(final String content) {
    // One padding char is kept on each side of the spanning cell.
    final int maxSize = this.totalWidth - 2 * PADDING;

    // Split content
    if (content.length() > maxSize) {
      final List<String> parts = splitContent(content, maxSize);
      for (final String part : parts) {
        // Each split part becomes its own single-cell line that spans the whole table.
        this.lines.add(Collections.singletonList(new CenteredCell(part, this.totalWidth)));
      }
    } else {
      this.lines.add(Collections.singletonList(new CenteredCell(content, this.totalWidth)));
    }
  }

  /**
   * Split a content according max size of a cell.
   *
   * @param content content to be split
   * @param cellSize max size of a cell
   * @return Split content. It will create words according separators and cut them according to sign
   */
  protected List<String> splitContent(final String content, final int cellSize) {
    // The capacity divisor is kept at least 1, so small sizes reach the check that follows.
    final List<String> parts = new ArrayList<>(content.length() / Math.max(cellSize, 1) + 1);

    // Cell size is too small, just return the (potentially cut) string
    if (cellSize <= this.cutSign.length()) {
      parts.add(content);
      return parts;
    }

    int contentIndex = 0;
    // The loop runs while the remaining text does not fit in one cell.
    while (contentIndex + cellSize < content.length()) {
      // Get the best place to cut
      int splitIndex = -1;
      String usedSeparator = null;
      for (final String separator : this.separators) {
        // The search starts at the last index inside the current window. The separator with the
        // latest match wins, and it stays on the end of the current part.
        final int index = content.lastIndexOf(separator, contentIndex + cellSize - 1);
        // A match before contentIndex belongs to text already emitted, so it is ignored.
        if (index >= contentIndex && index > splitIndex) {
          splitIndex = index;
          usedSeparator = separator;
        }
      }

      final int contentEndIndex;
      if (splitIndex >= 0) {
        // Place to cut found
        contentEndIndex = splitIndex + usedSeparator.length();
        parts.add(content.substring(contentIndex, contentEndIndex));
      } else {
        // No place found, add the cut sign to the line
        contentEndIndex = contentIndex + cellSize - this.cutSign.length();
        parts.add(content.substring(contentIndex, contentEndIndex) + this.cutSign);
      }

      contentIndex = contentEndIndex;
    }

    // Add the rest of the string
    if (contentIndex < content.length()) {
      parts.add(content.substring(contentIndex));
    }

    return parts;
  }

  @Override
  public void addCells(final Orientation orientation, final Object... names) {

    // There should be at most one name per column
    if (names.length > this.widths.length) {
      throw new IllegalArgumentException(
          "names lengths (" + names.length + ") is too great (should be at most " + this.widths.length + ").");
    }

    // Get the width for cells and adapt the width for the last header if needed
    final int[] widthsCopy = Arrays.copyOf(this.widths, names.length);
    // With fewer names than columns, the last named cell spans the remaining columns and their
    // separators. Zero names with remaining columns give index -1.
    for (int i = names.length; i < this.widths.length; ++i) {
      widthsCopy[names.length - 1] += this.widths[i] + PADDING;
    }

    int nbOfParts = 0;
    final List<List<String>> namesParts = new ArrayList<>(names.length);

    // Split names according column widths
    for (int nameIndex = 0; nameIndex < names.length; ++nameIndex) {
      // A null name is rendered as the text "null".
      final String content = names[nameIndex] != null ? names[nameIndex].toString() : "null";
      final int maxSize = widthsCopy[nameIndex] - 2 * PADDING;

      final List<String> parts;
      // Split content
      if (content.length() > maxSize) {
        parts = splitContent(content, maxSize);
      } else {
        parts = new ArrayList<>(1);
        parts.add(content);
      }

      namesParts.add(parts);
      nbOfParts += parts.size();
    }

    // Lines are emitted until every column runs out of parts. Shorter columns are filled with
    // empty cells, so the row stays aligned.
    while (nbOfParts > 0) {
      final List<ICell> line = new LinkedList<>();

      // Build cell according to previously split names
      for (int nameIndex = 0; nameIndex < names.length; ++nameIndex) {

        final String content;
        if (namesParts.get(nameIndex).isEmpty()) {
          // This column has no more parts
          content = "";
        } else {
          // List.removeFirst needs Java 21 or later.
          content = namesParts.get(nameIndex).removeFirst();
          nbOfParts--;
        }

        final int width = widthsCopy[nameIndex];

        final ICell result = createCell(content, width, orientation);

        line.add(result);
      }

      this.lines.add(line);
    }
  }

  /**
   * Returns cell according to a specific orientation.
   *
   * @param content cell content
   * @param width cell width
   * @param orientation cell content orientation
   * @return the new cell
   */
  private ICell createCell(
      final String content,
      final int width,
      final ITableBuilder.Orientation orientation) {
    // Cell that contain content and has a set width.
    final ICell cell;

    switch (orientation) {
      case LEFT:
        cell = new LeftPaddedCell(content, PADDING, width);
        break;
      case RIGHT:
        cell = new RightPaddedCell(content, PADDING, width);
        break;
      case CENTER:
        // $FALL-THROUGH$
      default:
        cell = new CenteredCell(content, width);
    }

    return cell;
  }

  @Override
  public void addLineSeparator() {
    // A null entry is the separator marker. TableDrawer compares it by identity, so it must stay
    // distinct from any real line.
    this.lines.add(LINE_BETWEEN_CELLS);
  }

  @Override
  public void endTableAndAppend(final StringBuilder sb) {
    sb.append(System.lineSeparator());
    TableDrawer.appendTable(sb, this);
  }

  @Override
  public void setWordSeparators(final String... separators) {
    // The array is copied so that later changes by the caller do not affect splitting. A null
    // array throws NullPointerException.
    this.separators = Arrays.copyOf(separators, separators.length);
  }

  @Override
  public void setWordCut(final String cutSign) throws IllegalArgumentException {
    if (cutSign == null) {
      throw new IllegalArgumentException("Sign cannot be null");
    }

    this.cutSign = cutSign;
  }
}
