package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.RequiredArgsConstructor;

/**
 * {@link ITableCursor} implementation which undictionarizes columns from its underlying cursor, if
 * necessary.
 *
 * <p>Values of dictionarized columns are read into a {@link MultiTypeCell} buffer. Cursor methods
 * are called with column indexes.
 *
 * <p>An instance of this class is <b>not</b> thread-safe.
 */
@NotThreadSafe
public final class DictionarizedToPlainTableCursorAdapter implements ITableCursor {

  /** Wrapped cursor that returns dictionarized values. */
  private final ITableCursor underlyingCursor;

  /**
   * Readers for the columns. A different implementation is chosen depending on whether the
   * column is plain or dictionarized.
   */
  private final List<IReadableCell> columnReaders;

  /** Used to retrieve undictionarized values. */
  private final MultiTypeCell buffer = MultiTypeCell.empty();

  private DictionarizedToPlainTableCursorAdapter(
      final ITableCursor underlyingCursor, final List<? extends IDictionary<?>> columnDictionaries) {
    this.underlyingCursor = underlyingCursor;
    // One reader per column in dictionary-list order, so column indexes of this cursor match those
    // of the underlying cursor.
    this.columnReaders =
        StreamUtil.ofIndexes(columnDictionaries)
            .mapToObj(
                i -> {
                  final IDictionary<?> dictionary = columnDictionaries.get(i);
                  // A null dictionary marks a plain column whose values pass through unchanged.
                  return dictionary == null
                      ? new PlainReader(i)
                      : new DictionarizedReader(i, dictionary);
                })
            .toList();
  }

  /**
   * @param underlyingCursor The cursor to wrap.
   * @param columnDictionaries Dictionaries to determine if and how values are encoded for each
   *     column (<b>never</b> {@code null}, entries may be {@code null}).
   */
  public static DictionarizedToPlainTableCursorAdapter create(
      final ITableCursor underlyingCursor, final List<? extends IDictionary<?>> columnDictionaries) {
    return new DictionarizedToPlainTableCursorAdapter(underlyingCursor, columnDictionaries);
  }

  @Override
  public final int size() {
    return this.underlyingCursor.size();
  }

  @Override
  public final void moveToRow(final int position) {
    // Readers fetch lazily from the underlying cursor, so moving it moves every column at once.
    this.underlyingCursor.moveToRow(position);
  }

  @Override
  public final boolean isNull(final int columnIndex) {
    return this.columnReaders.get(columnIndex).isNull();
  }

  @Override
  public final Object read(final int columnIndex) {
    return this.columnReaders.get(columnIndex).read();
  }

  @Override
  public final boolean readBoolean(final int columnIndex) {
    return this.columnReaders.get(columnIndex).readBoolean();
  }

  @Override
  public final int readInt(final int columnIndex) {
    return this.columnReaders.get(columnIndex).readInt();
  }

  @Override
  public final long readLong(final int columnIndex) {
    return this.columnReaders.get(columnIndex).readLong();
  }

  @Override
  public final float readFloat(final int columnIndex) {
    return this.columnReaders.get(columnIndex).readFloat();
  }

  @Override
  public final double readDouble(final int columnIndex) {
    return this.columnReaders.get(columnIndex).readDouble();
  }

  /** Wrapper that adapts reads on a plain column. */
  @RequiredArgsConstructor
  private class PlainReader implements IReadableCell {

    /** Index of the column in the underlying cursor. */
    private final int columnPosition;

    @Override
    public boolean isNull() {
      return underlyingCursor.isNull(this.columnPosition);
    }

    @Override
    public Object read() {
      return underlyingCursor.read(this.columnPosition);
    }

    @Override
    public boolean readBoolean() {
      return underlyingCursor.readBoolean(this.columnPosition);
    }

    @Override
    public int readInt() {
      return underlyingCursor.readInt(this.columnPosition);
    }

    @Override
    public long readLong() {
      return underlyingCursor.readLong(this.columnPosition);
    }

    @Override
    public float readFloat() {
      return underlyingCursor.readFloat(this.columnPosition);
    }

    @Override
    public double readDouble() {
      return underlyingCursor.readDouble(this.columnPosition);
    }

    @Override
    public void copyInto(final ICellWriter destination) {
      throw new UnsupportedOperationException();
    }
  }

  /** Wrapper that adapts reads on a dictionarized column. */
  @RequiredArgsConstructor
  private class DictionarizedReader implements IReadableCell {

    /** Index of the column in the underlying cursor. */
    private final int columnPosition;

    /** Dictionary associated to the column. */
    private final IDictionary<?> dictionary;

    @Override
    public boolean isNull() {
      // A non-nullable dictionary never reports null, which skips the lookup; otherwise the
      // decoded value decides.
      return this.dictionary.isNullable() && readValue().isNull();
    }

    @Override
    public Object read() {
      return readValue().read();
    }

    @Override
    public boolean readBoolean() {
      return readValue().readBoolean();
    }

    @Override
    public int readInt() {
      return readValue().readInt();
    }

    @Override
    public long readLong() {
      return readValue().readLong();
    }

    @Override
    public float readFloat() {
      return readValue().readFloat();
    }

    @Override
    public double readDouble() {
      return readValue().readDouble();
    }

    @Override
    public void copyInto(final ICellWriter destination) {
      readValue().copyInto(destination);
    }

    /** @return The undictionarized value which is read. */
    private IReadableCell readValue() {
      // Every call decodes again into the one shared buffer, so a cell returned earlier is
      // overwritten by the next read of any dictionarized column.
      this.dictionary.copyInto(
          underlyingCursor.readInt(this.columnPosition), DictionarizedToPlainTableCursorAdapter.this.buffer);
      return DictionarizedToPlainTableCursorAdapter.this.buffer;
    }
  }
}
