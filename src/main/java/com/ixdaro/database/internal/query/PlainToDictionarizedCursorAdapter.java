package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecordBlock;
import com.ixdaro.tech.records.internal.impl.DictionarizedRecordReaderFromPlain;

/**
 * Wraps a plain cursor and exposes its dictionarized version.
 *
 */
public class PlainToDictionarizedCursorAdapter extends ADictionaryAwareCursor {

  /**
   * Null when the plain cursor reports no record format.
   */
  protected final IRecordFormat dictionarizedFormat;

  /**
   * Done just once to avoid allocating one for each call to read.
   */
  protected final DictionarizedRecordReaderFromPlain dictionarizer;

  /**
   * @param plainCursor  may not be null
   * @param dictionaries may not be null
   */
  public PlainToDictionarizedCursorAdapter(
      final ICursor plainCursor,
      final IDictionaryProvider dictionaries
  ) {
    // Stores plainCursor as underlying, which getRecord reads through.
    super(plainCursor, dictionaries);
    final IRecordFormat plainFormat = plainCursor.getRecordFormat();
    this.dictionarizedFormat = plainFormat == null
        ? null
        : IRecordFormat.dictionarize(plainFormat, dictionaries);
    this.dictionarizer = new DictionarizedRecordReaderFromPlain(this.dictionarizedFormat, dictionaries);
  }

  @Override
  public IRecordFormat getRecordFormat() {
    return this.dictionarizedFormat;
  }

  @Override
  public IRecordReader getRecord() {
    // The same reader is returned on every call, so a returned record is only valid until the next
    // getRecord.
    this.dictionarizer.setPlainRecord(this.underlying.getRecord());
    return this.dictionarizer;
  }

  @Override
  public int transfer(
      final IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
      final int[] rowsBuffer,
      final int maxRows
  ) {
    // Batch transfer is not supported; callers must read one record at a time.
    throw new UnsupportedOperationException("This functionality has not been implemented.");
  }

  /**
   * Convert an {@link IRecordReader} to an Object[] with human-readable values.
   * Only {@link Types#isDictionarized(int) dictionarized} fields are converted to values.
   *
   * @param recordToConvert    the record to convert
   * @param dictionaryProvider the dictionaries used to read dictionarized fields
   * @return human-readable object[]
   */
  public static Object[] toTuple(
      final IRecordReader recordToConvert,
      final IDictionaryProvider dictionaryProvider
  ) {
    final IRecordFormat format = recordToConvert.getFormat();
    final int fieldCount = format.getFieldCount();
    final Object[] tuple = new Object[fieldCount];

    for (int field = 0; field < fieldCount; field++) {
      // Null fields stay null and are not looked up in a dictionary.
      if (recordToConvert.isNull(field)) {
        tuple[field] = null;
      } else {
        final int type = format.getType(field);
        if (Types.isDictionarized(type)) {
          // The dictionary is looked up by field index, so the provider must be indexed like this
          // record format.
          final IDictionary<?> dictionary = dictionaryProvider.getDictionary(field);
          tuple[field] = dictionary.read(recordToConvert.readInt(field));
        } else {
          tuple[field] = recordToConvert.read(field);
        }
      }
    }

    return tuple;
  }

}
