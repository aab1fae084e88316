package com.ixdaro.tech.chunks.internal.chunkset;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Set;

/**
 * Interface for hybrid chunks of fixed size. Chunk sets expose the read and write methods of the
 * table API.
 */
public interface IChunkSet extends IWritableTable, IInternalMemoryMonitored {

  /**
   * Returns the chunk set ID.
   *
   * @return the ID
   */
  public long getChunkSetId();

  /**
   * Returns the chunk for a specific column index.
   *
   * @param columnIndex the index of the column
   * @return the chunk
   */
  public IChunk<?> getColumn(int columnIndex);

  /**
   * Also bounds the destructor array built in replaceBy.
   */
  @Override
  public int getColumnCount();

  /**
   * Returns a callback to free the off-heap memory block used for storing the data.
   *
   * @return a callback to free the off-heap memory block used for storing the data
   */
  public Runnable destroy();

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set.
   *
   * @param column column to scan
   * @param value predicate to match
   * @param offset dense offset added to the row number
   * @param resultSet hashset where to add the results
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsEqualTo(
      int column,
      Object value,
      long offset,
      IChunkLong resultSet,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to keep track of the offset to
   * insert or delete.
   *
   * @param column column to scan
   * @param value predicate to match
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsEqualTo(
      int column, Object value, int start, int finish, int insertionPoint, IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to keep track of the offset to
   * insert or delete.
   *
   * @param column column to scan
   * @param value predicate to match
   * @param resultSet rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsEqualTo(
      int column, Object value, IIntIterator resultSet, int start, int finish, IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicates to a hash set.
   *
   * @param column column to scan
   * @param valuesSet predicate to match
   * @param offset dense offset added to the row number
   * @param resultSet hashset where to add the results
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInSet(
      int column,
      Set<Object> valuesSet,
      long offset,
      IChunkLong resultSet,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicates to keep track of the offset to
   * insert or delete.
   *
   * @param column column to scan
   * @param valuesSet predicate to match
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInSet(
      int column, Set<Object> valuesSet, int start, int finish, int insertionPoint, IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicates to keep track of the offset to
   * insert or delete.
   *
   * @param column column to scan
   * @param valuesSet predicate to match
   * @param resultSet rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInSet(
      int column, Set<Object> valuesSet, IIntIterator resultSet, int start, int finish, IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation
   *
   * @param column column to scan
   * @param value predicate to match
   * @param resultSet rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionEqualTo(
      int column,
      Object value,
      IChunkLong resultSet,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation
   *
   * @param column column to scan
   * @param value predicate to match
   * @param resultSet rows that matches the criteria
   * @param elementsAdded rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion point where to insert rows
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionEqualTo(
      int column,
      Object value,
      IChunkLong resultSet,
      IBitmap elementsAdded,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation
   *
   * @param column column to scan
   * @param value predicate to match
   * @param resultSet rows that matches the criteria
   * @param elementsAdded rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionEqualTo(
      int column,
      Object value,
      IIntIterator resultSet,
      IBitmap elementsAdded,
      int start,
      int finish,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation.
   *
   * @param column column to scan
   * @param valuesSet predicates to match
   * @param resultSet rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion position in the result arrays
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionInSet(
      int column,
      Set<Object> valuesSet,
      IChunkLong resultSet,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation.
   *
   * @param column column to scan
   * @param valuesSet predicates to match
   * @param resultSet rows that matches the criteria
   * @param elementsAdded rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param insertionPoint insertion point where to insert rows
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionInSet(
      int column,
      Set<Object> valuesSet,
      IChunkLong resultSet,
      IBitmap elementsAdded,
      int start,
      int finish,
      int insertionPoint,
      IBitmap freeRows);

  /**
   * Adds all rows from a column of the store that match a predicate to a hash set. These rows are
   * new result and not the ones of a previous evaluation.
   *
   * @param column column to scan
   * @param valuesSet predicates to match
   * @param resultSet rows that matches the criteria
   * @param elementsAdded rows that matches the criteria
   * @param start starting position to scan in the chunk set
   * @param finish finish position to scan in the chunk set
   * @param freeRows bitmap of rows that are free will be ignored
   */
  public void findRowsInTransactionInSet(
      int column,
      Set<Object> valuesSet,
      IIntIterator resultSet,
      IBitmap elementsAdded,
      int start,
      int finish,
      IBitmap freeRows);

  /**
   * Transfer the content of a ChunkSet if necessary and return a callback to free resources this
   * ChunkSet holds.
   *
   * <p>If the replacement is this chunk set itself, it will return an empty callback.
   *
   * @param replacement the chunk set that will replace this one
   * @return a callback to free resources
   */
  public default Runnable replaceBy(IChunkSet replacement) {
    // Identity check comes first: a chunk set replaced by itself must keep its memory, so nothing
    // is freed and the shared empty cleaner is returned.
    if (replacement == this) {
      return ActiveCollector.EMPTY_CLEANER;
    } else if (replacement.isDead()) {
      // A dead replacement holds no data to receive, so this chunk set's own destroy callback is
      // handed back whole instead of going column by column.
      return this.destroy();
    } else {
      // One callback per column of this chunk set; a column the replacement lacks is destroyed.
      Runnable[] destructors = new Runnable[this.getColumnCount()];
      for (int col = 0; col < destructors.length; ++col) {
        // Each column decides for itself whether its content moves to the replacement column, and
        // returns the callback that frees what it no longer needs.
        destructors[col] = col < replacement.getColumnCount()
            ? getColumn(col).replaceBy(replacement.getColumn(col))
            : getColumn(col).destroy();
      }
      // The per-column callbacks are combined into one, so the caller registers a single cleaner
      // for the whole chunk set.
      return ActiveCollector.merge(destructors);
    }
  }

  /**
   * Indicates whether the chunk has value.
   *
   * @return true if the chunks have no value
   */
  public default boolean isDead() {
    // Live by default; only placeholder chunk sets such as tombstones report true, and callers
    // check this before touching any data.
    return false;
  }
}
