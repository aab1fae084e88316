package com.ixdaro.database.internal.query;

import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.internal.cursor.ACursor;

/**
 * A cursor over another cursor, whose records it translates with the dictionaries of the fields
 * (from dictionarized to plain values, or the reverse). It moves with the underlying cursor; the
 * subclasses give its format and records.
 */
public abstract class ADictionaryAwareCursor extends ACursor {

  /** The cursor whose records are translated. */
  protected final ICursor underlying;

  /** The dictionaries of the fields. */
  protected final IDictionaryProvider dictionaries;

  /**
   * @param underlying the cursor to adapt, may not be null
   * @param dictionaries the dictionaries of the fields, may not be null
   */
  protected ADictionaryAwareCursor(final ICursor underlying, final IDictionaryProvider dictionaries) {
    this.underlying = underlying;
    this.dictionaries = dictionaries;
  }

  @Override
  public boolean hasNext() {
    // Moves only by delegating, so the row numbers are those of the underlying cursor.
    return this.underlying.hasNext();
  }

  @Override
  public boolean next() {
    return this.underlying.next();
  }

  @Override
  public int getCurrentRow() {
    return this.underlying.getCurrentRow();
  }

  @Override
  public void close() {
    // Closing this cursor closes the underlying one; callers close only this cursor.
    this.underlying.close();
  }
}
