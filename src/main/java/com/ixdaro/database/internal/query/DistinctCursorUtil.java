package com.ixdaro.database.internal.query;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.cursor.ITableCursor;
import com.ixdaro.tech.chunks.internal.table.TableCursor;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecord;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.cursor.RecordArrayCursor;
import com.ixdaro.tech.records.internal.impl.Records;
import com.ixdaro.tech.records.internal.impl.TableCursorToRecordCursorAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Utilities around distinct cursors. */
public class DistinctCursorUtil {

  /**
   * Private so the class is only used through its static methods.
   */
  private DistinctCursorUtil() {}

  /**
   * Transforms the given input cursor into a new cursor that iterates over the records from the
   * input cursor and guarantees that these records are not repeated.
   *
   * @param cursor some input cursor
   * @param dictionaries the dictionaries of the fields of the input cursor
   * @param resultSizeLimit the result size limit, {@code 0} for no limit
   * @return A new cursor built around the given input parameters.
   */
  public static ICursor toDistinctRecordCursor(
      ICursor cursor, List<IDictionary<?>> dictionaries, int resultSizeLimit) {
    // The dictionarized path needs every field to be dictionarized; one plain field sends the
    // whole cursor to the record-copying path.
    final IRecordFormat recordFormat = cursor.getRecordFormat();
    boolean allFieldsAreDictionarized = true;
    for (int i = 0; i < recordFormat.getFieldCount(); i++) {
      if (!Types.isDictionarized(recordFormat.getType(i))) {
        allFieldsAreDictionarized = false;
        break;
      }
    }
    if (allFieldsAreDictionarized) {
      return toDistinctDictionarizedCursor(cursor, dictionaries, resultSizeLimit);
    } else {
      // The dictionary list is passed as a provider, so field i resolves to the i-th dictionary.
      return toDistinctPlainCursor(cursor, dictionaries::get, resultSizeLimit);
    }
  }

  private static ICursor toDistinctDictionarizedCursor(
      ICursor cursor, List<IDictionary<?>> dictionaries, int resultSizeLimit) {
    final IRecordFormat format = cursor.getRecordFormat();
    final int fieldCounts = format.getFieldCount();

    // Each distinct tuple of dictionary ids gets one row here, so the dictionary itself is the
    // distinct result.
    final IntegerArrayDictionary seenRecords = new IntegerArrayDictionary();
    int[] values = new int[fieldCounts];

    if (resultSizeLimit != 0) {
      int numDistinctRecords = 0;
      // The limit is checked after next() has already moved the cursor, so one extra record may be
      // consumed but is never stored.
      while (cursor.next() && numDistinctRecords < resultSizeLimit) {
        final IRecordReader recordReader = cursor.getRecord();
        for (int i = 0; i < fieldCounts; i++) {
          values[i] = recordReader.readInt(i);
        }

        // The returned long packs the row position with flag bits, which are tested separately
        // below.
        long posWithFlags = seenRecords.mapWithFlags(values);
        // The dictionary keeps the array when the record is new, so a fresh one is needed
        final boolean isNewRecord = !Bits.isSet(posWithFlags, 17179869184L);
        if (isNewRecord) {
          values = new int[fieldCounts];
          // The record was not found, so this flag is expected to mark that it was just added.
          assert Bits.isSet(posWithFlags, 8589934592L);
          numDistinctRecords++;
        }
      }
    } else {
      // With no limit, every record is read and only the deduplication applies.
      while (cursor.next()) {
        final IRecordReader recordReader = cursor.getRecord();
        for (int i = 0; i < fieldCounts; i++) {
          values[i] = recordReader.readInt(i);
        }

        long posWithFlags = seenRecords.mapWithFlags(values);
        final boolean isNewRecord = !Bits.isSet(posWithFlags, 17179869184L);
        if (isNewRecord) {
          // Only a new tuple keeps the array, so an existing one lets the same buffer be reused.
          values = new int[fieldCounts];
        }
      }
    }

    // The stored rows hold dictionary ids; the record adapter below decodes them back to plain
    // values through the given dictionaries.
    final ITableCursor pointCursor = TableCursor.create(seenRecords);

    // The size passed is the number of distinct rows, which is capped by the limit when one is
    // set.
    return new DictionarizedToPlainCursorAdapter(
        new TableCursorToRecordCursorAdapter(format, pointCursor, seenRecords.size()),
        dictionaries::get);
  }

  /**
   * Used when at least one field is not dictionarized, so equality falls back on whole records.
   */
  private static ICursor toDistinctPlainCursor(
      ICursor cursor, IDictionaryProvider dictionaryProvider, int resultSizeLimit) {

    final Set<IRecord> distinctRecords = new HashSet<>();
    if (resultSizeLimit != 0) {
      int numDistinctRecords = 0;
      // As in the dictionarized path, the limit counts distinct records, not records read.
      while (cursor.next() && numDistinctRecords < resultSizeLimit) {
        // The reader belongs to the cursor and changes on next(), so a copy is kept in the set.
        final IRecord recordReader = Records.copy(cursor.getRecord());
        if (distinctRecords.add(recordReader)) {
          numDistinctRecords++;
        }
      }
    } else {
      while (cursor.next()) {
        final IRecord recordReader = Records.copy(cursor.getRecord());
        distinctRecords.add(recordReader);
      }
    }

    // The records are emitted in the set's iteration order, not in input order.
    return new DictionarizedToPlainCursorAdapter(
        new RecordArrayCursor(cursor.getRecordFormat(), distinctRecords.toArray(IRecord[]::new)),
        dictionaryProvider);
  }

  /**
   * Reads all the values in the cursor and returns them in a set.
   *
   * @param cursor the cursor
   * @return the distinct values of the cursor.
   */
  public static Set<Object> toSet(ICursor cursor) {
    // Only single-field cursors are accepted, because each record contributes just field 0.
    if (cursor.getRecordFormat().getFieldCount() != 1) {
      throw new IllegalArgumentException(
          "The provided cursor must be on a single field: " + cursor.getRecordFormat() + ".");
    }
    final Set<Object> distinctValues = new HashSet<>();
    cursor.forEach(rec -> distinctValues.add(rec.read(0)));
    return distinctValues;
  }
}
