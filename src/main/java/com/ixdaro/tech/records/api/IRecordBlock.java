package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.internal.impl.TableColumn;

import java.util.List;

/**
 * Holds of the data of a record set. Is a {@link ITypedColumnarTable}.
 * <p>
 * The {@link ITypedColumnarTable} methods are mapped as follow:
 * <ul>
 * <li> {@link #getColumnCount()} - {@link #getRecordFormat() getRecordFormat()}.{@link IRecordFormat#getFieldCount() getFieldCount()} <br/>
 * That is the number of fields in this record set. </li>
 * <li> {@link #getColumn(int)} - Returns a {@link TableColumn} on this instance for the given field.</li>
 * <li> {@link #getType(int)} -
 * {@link #getRecordFormat() getRecordFormat()}.{@link IRecordFormat#getType(int) getType(int)}<br/> That is the type
 * of the data for the given field.</li>
 * <li> {@link #getColumnIndex(String)} - {@linkplain #getRecordFormat() getRecordFormat()}.{@link IRecordFormat#getFieldIndex(String) getFieldIndex(String)}<br/>
 * That is the index of the field having this name.</li>
 * <li> {@link #getColumnNames()} - {@linkplain #getRecordFormat() getRecordFormat()}.{@link IRecordFormat#getFieldNames() getFieldNames()}<br/>
 * That is the list of all field names in the given record set.</li>
 * </ul>
 *
 * @param <RecordT> The specific type of {@link IRecordReader} this column implementation works with.
 * @see IRecordFormat for more information about the way the type, the indices and the names are mapped.
 *
 */
public interface IRecordBlock<RecordT extends IRecordReader> extends ITypedColumnarTable, Iterable<RecordT> {

    /** Value of the row index when it is not found. */
    int NO_ROW = Integer.MAX_VALUE;

    /**
     * @return the number of records <b>held</b> by this record set. It might be less than the
     * capacity.
     */
    int size();

    /**
     * @return the format of the records returned by this instance.
     */
    IRecordFormat getRecordFormat();

    /**
     * Column methods below just forward to the record format, so the table view and the format can
     * never disagree on column count, types or names.
     */
    @Override
    default int getColumnCount() {
        return this.getRecordFormat().getFieldCount();
    }

    @Override
    default int getType(int columnIndex) {
        return this.getRecordFormat().getType(columnIndex);
    }

    @Override
    default List<String> getColumnNames() {
        return this.getRecordFormat().getFieldNames();
    }

    /**
     * Forwards the lookup, so an unknown name gives the format's -1, not NO_ROW; callers must test
     * for a negative index.
     */
    @Override
    default int getColumnIndex(final String columnName) {
        return this.getRecordFormat().getFieldIndex(columnName);
    }

    /**
     * A new column view is built on each call and reads through this block, so it shows later
     * writes rather than a snapshot.
     */
    @Override
    default IArray getColumn(int columnIndex) {
        return new TableColumn(this, columnIndex);
    }

    /**
     * Redeclared without a default so that every implementation must define value equality itself
     * instead of inheriting identity from Object.
     */
    @Override
    boolean equals(final Object obj);

    /**
     * Redeclared together with equals so that implementations keep the two consistent.
     */
    @Override
    int hashCode();

    /**
     * @return <code>true</code> if the record is marked immutable. If it is, it is safe to cache it or access it
     * concurrently.
     * @see #markImmutable()
     */
    boolean isImmutable();

    /**
     * Makes the record block immutable.
     */
    void markImmutable();
}
