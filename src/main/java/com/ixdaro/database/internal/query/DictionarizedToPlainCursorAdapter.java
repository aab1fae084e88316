package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.impl.PlainRecordReaderFromDictionarized;

/**
 * A version of {@link ADictionaryAwareCursor} which adapts a cursor exposed by the query into
 * the final cursor to be exposed in a query result.
 *
 * <p>This version is backed by an {@link ICursor} which exposes records which may contain
 * dictionarized values. These encoded values are transparently translated by it when exposing
 * records to the user.
 */
public class DictionarizedToPlainCursorAdapter extends ADictionaryAwareCursor {

  /** Plain format of the underlying cursor. */
  protected final IRecordFormat plainFormat;

  /** Undictionarizes records from the underling cursor. */
  protected final PlainRecordReaderFromDictionarized undictionarizer;

  /**
   * Default constructor.
   *
   * @param dictionarizedCursor The underlying cursor to adapt.
   * @param dictionaries The dictionary provider to use when handling records.
   */
  public DictionarizedToPlainCursorAdapter(
          final ICursor dictionarizedCursor, final IDictionaryProvider dictionaries) {
    super(dictionarizedCursor, dictionaries);

    final IRecordFormat dictionarizedFormat = dictionarizedCursor.getRecordFormat();
    // A cursor without a record format yields a null plain format, which the undictionarizer is
    // then built with.
    this.plainFormat =
            dictionarizedFormat == null
                    ? null
                    : IRecordFormat.undictionarize(dictionarizedFormat, dictionaries);
    // One undictionarizer is reused for every record, so the reader returned by getRecord is valid
    // only until the next call.
    this.undictionarizer = new PlainRecordReaderFromDictionarized(this.plainFormat, dictionaries);	}

  @Override
  public IRecordFormat getRecordFormat() {
    return this.plainFormat;
  }

  @Override
  public IRecordReader getRecord() {
    // Binds the current underlying record before each read, so the result reflects the record at
    // the time of this call.
    this.undictionarizer.setDictionarizedRecord(this.underlying.getRecord());
    return this.undictionarizer;
  }

  @Override
  public int transfer(
          final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
          final int[] rowsBuffer,
          final int maxRows) {
    throw new UnsupportedOperationException("This functionality has not been implemented.");
  }
}
