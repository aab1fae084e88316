package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.records.api.IRecordAcceptor;
import com.ixdaro.tech.records.internal.IWritableByteRecord;

import java.io.Serializable;

import lombok.Getter;

/**
 * Basic implementation of the record.
 * <p>
 * The values are stored as a byte array.
 * The null flag values are stored each in a bit.
 * The values which cannot be stored as a byte field (for instance:
 * the String values) are stored as a generic object.
 */
public class Record extends ARecordReader implements IWritableByteRecord, Serializable {

    /**
     * Version of this class for serialization purpose.
     */
    private static final long serialVersionUID = 60113L;

    /** The format of the record. */
    @Getter
    private final RecordFormat format;

    /**
     * The data
     */
    @Getter
    private final byte[] primitiveData;

    /**
     * The null flag
     */
    @Getter
    private final byte[] nullFlags;

    /**
     * The shift to apply to efficiently divide by 8
     */
    protected static final int FLAGS_SHIFT = 3;

    /**
     * The mask to apply to efficiently modulo 8
     */
    protected static final int FLAGS_MASK = 7;

    /**
     * The object values
     */
    @Getter
    private final Object[] objectData;

    /**
     * Constructor
     *
     * @param format the record format.
     */
    Record(RecordFormat format) {
        this.format = format;

        // Null flags exist only with primitive data; a format with no primitive bytes leaves both
        // arrays null, and an object-free format leaves objectData null.
        if (this.format.primitiveDataSize != 0) {
            this.primitiveData = new byte[this.format.primitiveDataSize];
            this.nullFlags = new byte[nullFlagsSize(this.format.primitiveFieldCount)];
        } else {
            this.primitiveData = null;
            this.nullFlags = null;
        }
        if (this.format.objectFieldCount != 0) {
            this.objectData = new Object[this.format.objectFieldCount];
        } else {
            this.objectData = null;
        }
    }

    @Override
    public void transfer(final IRecordAcceptor acceptor) {
        this.format.transfer(this, acceptor);
    }

    @Override
    public void transfer(final Object[] tuple) {
        this.format.transfer(this, tuple);
    }

    @Override
    public void transferFromTable(ITable sourceTable, int sourceRowIndex, int[] columnIds) {
        this.format.fillRecordWithTableRow(this, sourceTable, sourceRowIndex, columnIds);
    }

    @Override
    public boolean isNull(final int fieldIndex) {
        // Every access goes through the format's handler for the field, which knows its slot and
        // type; a field without a handler fails here.
        return this.format.getFieldHandler(fieldIndex).isNull(this);
    }

    @Override
    public Object read(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).read(this);
    }

    @Override
    public boolean readBoolean(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readBoolean(this);
    }

    @Override
    public int readInt(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readInt(this);
    }

    @Override
    public long readLong(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readLong(this);
    }

    @Override
    public float readFloat(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readFloat(this);
    }

    @Override
    public double readDouble(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readDouble(this);
    }

    @Override
    public int readHashCode(final int fieldIndex) {
        return this.format.getFieldHandler(fieldIndex).readHashCode(this);
    }

    @Override
    public void write(final int fieldIndex, final Object value) {
        this.format.getFieldHandler(fieldIndex).write(this, value);
    }

    @Override
    public void writeBoolean(final int fieldIndex, final boolean value) {
        this.format.getFieldHandler(fieldIndex).writeBoolean(this, value);
    }

    @Override
    public void writeInt(final int fieldIndex, final int value) {
        this.format.getFieldHandler(fieldIndex).writeInt(this, value);
    }

    @Override
    public void writeLong(final int fieldIndex, final long value) {
        this.format.getFieldHandler(fieldIndex).writeLong(this, value);
    }

    @Override
    public void writeFloat(final int fieldIndex, final float value) {
        this.format.getFieldHandler(fieldIndex).writeFloat(this, value);
    }

    @Override
    public void writeDouble(final int fieldIndex, final double value) {
        this.format.getFieldHandler(fieldIndex).writeDouble(this, value);
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        // Read then write is not atomic; concurrent adds on the same record can lose updates. Int
        // and long sums wrap on overflow.
        final int before = readInt(position);
        writeInt(position, before + addedValue);
    }

    @Override
    public void addLong(final int position, final long addedValue) {
        final long before = readLong(position);
        writeLong(position, before + addedValue);
    }

    @Override
    public void addFloat(final int position, final float addedValue) {
        final float before = readFloat(position);
        writeFloat(position, before + addedValue);
    }

    @Override
    public void addDouble(final int position, final double addedValue) {
        final double before = readDouble(position);
        writeDouble(position, before + addedValue);
    }

    /**
     * Returns the number of bytes in the null flags array for a given number of data fields.
     *
     * @param primitiveFieldsCount the count of data fields to manage.
     * @return the size to have the managed data fields fit in a whole number of bytes.
     */
    static int nullFlagsSize(int primitiveFieldsCount) {
        // Rounds up to whole bytes: 0 fields give 0 bytes, 1 to 8 give 1, 9 give 2.
        return (primitiveFieldsCount + FLAGS_MASK) >>> FLAGS_SHIFT;
    }

    @Override
    public int getPrimitiveDataOffset() {
        // A standalone record owns its arrays, so every area starts at index 0.
        return 0;
    }

    @Override
    public int getNullFlagsOffset() {
        return 0;
    }

    @Override
    public int getObjectDataOffset() {
        return 0;
    }

    @Override
    public IArrayCursor createArrayCursor() {
        return new ObjectArrayCursor(this);
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
