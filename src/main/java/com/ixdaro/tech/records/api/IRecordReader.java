package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.records.internal.impl.Records;

import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * A record of data seen as an ordered sequence of field values. One should be able to {@linkplain #read(int) read}
 * those values mapped to some {@linkplain #getFormat() format}.
 *
 */
public interface IRecordReader extends IArrayReader {

    /**
     * @return the format of the values returned by {@link #read(int)}.
     */
    IRecordFormat getFormat();

    @Override
    default int size() {
        // The size of a reader is its field count, not a row count.
        return getFormat().getFieldCount();
    }

    /**
     * @param fieldIndex the index of the field whose hash to get
     * @return the hash code of the field using {@link Objects#hashCode(Object)}
     */
    default int readHashCode(final int fieldIndex) {
        // Objects.hashCode maps a null field value to 0 instead of throwing.
        return Objects.hashCode(read(fieldIndex));
    }

    /**
     * Reads the value of the field with the given name.
     *
     * @param fieldName name of the field to read.
     * @return the value in this reader for the given field.
     * @throws IllegalArgumentException if the format has no field with the given name.
     * @see IRecordFormat#getFieldIndex(String)
     */
    default Object read(final String fieldName) {
        // The name lookup runs on every call; callers reading by name often should fetch the index
        // once and call read(int).
        final int fieldIndex = getFormat().getFieldIndex(fieldName);
        // A missing field is reported as an exception here instead of passing -1 on to read(int);
        // the message lists the available field names.
        if (fieldIndex < 0) {
            throw new IllegalArgumentException("Record "
                    + this
                    + " does not have a field named '"
                    + fieldName
                    + "'. Available fields are "
                    + getFormat().getFieldNames()
                    + ".");
        }
        return this.read(fieldIndex);
    }

    /**
     * Transfers the field values from this reader into the given acceptor.
     *
     * @param acceptor the {@link IRecordAcceptor} accepting the values.
     */
    default void transfer(final IRecordAcceptor acceptor) {
        Records.transfer(this, acceptor);
    }

    /**
     * Copies the values from this reader into the given buffer.
     *
     * @param buffer write field values into this buffer
     */
    default void transfer(final Object[] buffer) {
        final IRecordFormat format = getFormat();
        final int fieldCount = format.getFieldCount();

        for (int i = 0; i < fieldCount; i++) {
            // The buffer must hold at least getFieldCount() entries; a shorter array makes this
            // throw, and extra entries are left untouched.
            buffer[i] = read(i);
        }
    }

    /**
     * Converts this object into a plain tuple. The created array always has the size returned from
     * {@link #getFormat()} and {@link IRecordFormat#getFieldCount()}.
     *
     * @return a plain object array containing all the field values using the field order from
     * the attached {@link IRecordFormat}.
     */
    default Object[] toTuple() {
        final IRecordFormat format = getFormat();
        final int fieldCount = format.getFieldCount();
        // Sized exactly to the field count, so the array holds every field and nothing more.
        final Object[] values = new Object[fieldCount];
        this.transfer(values);
        return values;
    }

    /**
     * Creates a copy of this record.
     *
     * @return a copy of this record.
     */
    default IRecordReader copy() {
        return Records.copy(this);
    }

    /**
     * @return a list of all values in this reader, in field order.
     */
    default List<Object> toList() {
        final IRecordFormat format = getFormat();
        final int fieldCount = format.getFieldCount();
        // Stream.toList gives an unmodifiable list, so callers cannot change it in place.
        return IntStream.range(0, fieldCount).mapToObj(this::read).toList();
    }
}
