package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The content of an {@link ICursor}, held in memory.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
public final class CursorContent {

  /**
   * Drains the cursor, so it cannot be iterated again afterwards.
   */
  public static CursorContent extractFrom(final ICursor cursor) {
    final List<Object[]> records = new ArrayList<>();
    final int hashCode = collectRecordsAndComputeHashCode(cursor, records);

    final String contentAsString;
    final IRecordFormat format = cursor.getRecordFormat();
    final int fieldCount = format.getFieldCount();
    // With no fields the table printer has no columns, so only the row count is shown.
    if (fieldCount == 0) {
      contentAsString = "(" + records.size() + " EMPTY ROWS)";
    } else {
      final StringBuilder sb = new StringBuilder();
      CursorPrinter.appendCursor(format, new RecordReaderIterator(format, records), sb);
      contentAsString = sb.toString();
    }
    // The records list is wrapped read-only, but each Object[] tuple inside can still be changed.
    return new CursorContent(hashCode, Collections.unmodifiableList(records), contentAsString, format);
  }

  private static int collectRecordsAndComputeHashCode(
      final ICursor cursor, final List<Object[]> records) {
    // XOR does not depend on order, so the same records in another order give the same hash; two
    // equal records cancel each other out.
    int hashCode = 0;
    for (IRecordReader record : cursor) {
      hashCode ^= record.hashCode();
      // Each record is copied into a tuple, because a reader can be a view that moves to the next
      // row.
      final Object[] tuple = record.toTuple();
      records.add(tuple);
    }
    return hashCode;
  }

  /**
   * Iterator over the collected tuples, exposing each of them through a single shared record
   * reader.
   */
  private static class RecordReaderIterator implements Iterator<IRecordReader>, IArrayReader {
    private final List<Object[]> records;

    private final ArrayReaderToRecordReaderAdapter adapter;

    private final IRecordFormat recordFormat;

    public RecordReaderIterator(final IRecordFormat recordFormat, final List<Object[]> records) {
      this.recordFormat = recordFormat;
      this.records = records;
      this.adapter = new ArrayReaderToRecordReaderAdapter(recordFormat, this);
    }

    /**
     * Starts before the first record, so the first call to next moves to index 0.
     */
    private int recordListPosition = -1;

    @Override
    public boolean isNull(final int position) {
      return currentRecord()[position] == null;
    }

    @Override
    public Object read(final int position) {
      return currentRecord()[position];
    }

    @Override
    public boolean hasNext() {
      return recordListPosition < records.size() - 1;
    }

    @Override
    public IRecordReader next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      ++recordListPosition;
      return adapter;
    }

    /**
     * The width of a record is the field count of the format, not the number of records.
     */
    @Override
    public int size() {
      return recordFormat.getFieldCount();
    }

    private Object[] currentRecord() {
      return records.get(recordListPosition);
    }
  }

  /**
   * The XOR of the hash codes of all the records of the {@link ICursor}.
   */
  @EqualsAndHashCode.Exclude
  private final int hashCode;

  /**
   * The records of the cursor, converted into tuples.
   */
  @EqualsAndHashCode.Exclude
  private final List<Object[]> records;

  /**
   * A human-readable representation of the {@link #records}.
   */
  @EqualsAndHashCode.Exclude
  private final String content;

  /**
   * The record format describing {@link #records}.
   */
  private final IRecordFormat recordFormat;

  /**
   * Returns the number of records in this cursor.
   *
   * @return the number of records in this cursor
   */
  public int size() {
    return records.size();
  }

  @EqualsAndHashCode.Include
  private List<List<Object>> recordsAsLists() {
    final List<List<Object>> lists = new ArrayList<>(records.size());
    for (final Object[] tuple : records) {
      lists.add(Arrays.asList(tuple));
    }
    return lists;
  }
}
