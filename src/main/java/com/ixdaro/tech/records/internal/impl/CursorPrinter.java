package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Pretty format of a {@link ICursor} result with delegation to the {@link TableBuilder}.
 *
 * @see TableBuilder
 */
public final class CursorPrinter {

  /** Private constructor. */
  private CursorPrinter() {
    super();
  }

  private static final Logger LOGGER = TechLoggerConstants.RECORDS_LOGGER;
  /**
   * Messages go to both the records logger and a logger named after this class, through
   * LoggerSwitcher.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(CursorPrinter.class.getName());

  /**
   * Logs a table built with a {@link TableBuilder} to display the content of the cursor.
   *
   * @param cursor The cursor to print
   * @see TableBuilder
   */
  public static void printCursor(ICursor cursor) {

    StringBuilder stringBuilder = new StringBuilder();

    appendCursor(cursor, stringBuilder);

    // The supplier defers building the message string until the log call evaluates it.
    LoggerSwitcher.info(OLD_LOGGER, LOGGER, stringBuilder::toString);
  }

  /**
   * Print cursor to a given string builder. Useful for storing the content of a cursor
   * in a string, or test it.
   *
   * @param cursor        to be appended
   * @param stringBuilder to append the cursor to
   */
  public static void appendCursor(ICursor cursor, StringBuilder stringBuilder) {
    final IRecordFormat format = cursor.getRecordFormat();
    final Iterator<IRecordReader> iterator = cursor.iterator();
    appendCursor(format, iterator, stringBuilder);
  }

  /**
   * Appends a cursor to a string builder.
   * @param format the format of the cursor records
   * @param records the iterator of the cursor records
   * @param stringBuilder the builder to which the formatted cursor should be added
   */
  public static void appendCursor(IRecordFormat format, Iterator<IRecordReader> records, StringBuilder stringBuilder) {
    final ITableBuilder tb = new TableBuilder();

    // A null format still yields a one-cell table instead of an exception.
    if (format == null) {
      tb.startTable(new int[]{40});
      tb.addCenteredCell("Cursor with no format");
    } else {
      // Every column gets the same fixed width of 15, whatever the field name or value length.
      final int fieldWidth = 15;
      int columnsCount = format.getFieldCount();

      // Calculating widths.
      final int[] widths = new int[columnsCount];
      Arrays.fill(widths, fieldWidth);

      tb.startTable(widths);
      tb.addCenteredCell("Cursor content");
      tb.addLineSeparator();

      // Fields names and types.
      Object[] names = new Object[columnsCount];
      Object[] types = new Object[columnsCount];

      for (int i = 0; i < columnsCount; i++) {
        names[i] = format.getFieldName(i);
        // The second argument is lowercaseDic, so dictionarized fields show as a lower-case d.
        types[i] = buildFieldMeta(format.getType(i), true);
      }

      tb.addCells(ITableBuilder.Orientation.LEFT, names);
      tb.addCells(ITableBuilder.Orientation.LEFT, types);
      tb.addLineSeparator();

      // Fields content
      while (records.hasNext()) {
        IRecordReader recordReader = records.next();
        Object[] content = new Object[columnsCount];
        for (int i = 0; i < columnsCount; i++) {
          // Nulls are checked before read so they print as the text "null" in the cell.
          if (recordReader.isNull(i)) {
            content[i] = "null";
          } else {
            content[i] = recordReader.read(i);
          }
        }
        tb.addCells(ITableBuilder.Orientation.LEFT, content);
      }
    }

    tb.endTableAndAppend(stringBuilder);
  }

  /**
   * Reformats a type as a string with the following format.
   *
   * <ul>
   *   <li>first section contains the name of the content type
   *   <li>second [] section contains coded info about the type.
   *   <li>A character in the section means the following:
   *       <ul>
   *         <li><b>D</b> Dictionnarised
   *         <li><b>A</b> Array
   *         <li><b>N</b> Null accepted
   *       </ul>
   * </ul>
   *
   * @param type the field type
   * @param isDictionarized whether the field is dictionarized
   * @return a string representation of the type
   */
  public static String buildFieldMeta(IFieldType type, boolean isDictionarized) {
    final StringBuilder sb = new StringBuilder();

    // With this overload the D flag depends only on the argument, not on the type itself.
    final String strType = type.getContentType().name();
    sb.append(strType)
      .append(" [")
      .append(isDictionarized ? "D" : "")
      .append(type.isArray() ? "A" : "")
      .append(type.isNullable() ? "N" : "")
      .append("]");
    return sb.toString();
  }

  /**
   * Reformats a type as a string with the following format.
   *
   * <ul>
   *   <li>first section contains one of the types in {@link Types}
   *   <li>second [] section contains coded info about the type.
   *   <li>A character in the section means the following:
   *       <ul>
   *         <li><b>D</b> Dictionnarised
   *         <li><b>A</b> Array
   *         <li><b>N</b> Null accepted
   *       </ul>
   * </ul>
   *
   * @param type Int representation of the type
   * @return a string representation of the type
   */
  public static String buildFieldMeta(int type) {
    return buildFieldMeta(type, false);
  }

  /**
   * Reformats a type as a string with the following format.
   *
   * <ul>
   *   <li>first section contains one of the types in {@link Types}
   *   <li>second [] section contains coded info about the type.
   *   <li>A character in the section means the following:
   *       <ul>
   *         <li><b>D</b> (or <b>d</b> if {@code lowercaseDic}) Dictionnarised
   *         <li><b>A</b> Array
   *         <li><b>N</b> Null accepted
   *       </ul>
   * </ul>
   *
   * @param type Int representation of the type
   * @param lowercaseDic whether the dictionarized flag is written in lower case
   * @return a string representation of the type
   */
  public static String buildFieldMeta(int type, boolean lowercaseDic) {
    final StringBuilder sb = new StringBuilder();

    // Flags come in the fixed order D, A, N; a nullable int array would be shown as its content
    // type followed by " [AN]".
    final String strType = Types.getContentTypeString(type);
    sb.append(strType)
      .append(" [")
      .append(Types.isDictionarized(type) ? (lowercaseDic ? "d" : "D") : "")
      .append(Types.isArray(type) ? "A" : "")
      .append(Types.isNullable(type) ? "N" : "")
      .append("]");
    return sb.toString();
  }
}
