package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.IByteRecord;
import com.ixdaro.tech.records.internal.IPlainToDictionarizedWritableRecordBlock;

import java.util.Map;

/**
 * Implementation of {@link WritableByteRecordBlock} writing {@link IByteRecord} in their dictionarized form.
 */
public class PlainToDictionarizedByteRecordBlock extends WritableByteRecordBlock
        implements IPlainToDictionarizedWritableRecordBlock<IByteRecord> {

    /**
     * Constructor.
     *
     * @param capacity     number of rows in the block
     * @param recordFormat format of the plain {@link IByteRecord}
     * @param dictionaries dictionaries where the dictionarized values associated with each field must be stored,
     *                     or {@code null} if a field does not need to be dictionarized.
     */
    public PlainToDictionarizedByteRecordBlock(
            int capacity,
            IRecordFormat recordFormat,
            IWritableDictionary<Object>[] dictionaries
    ) {
        // No field is treated as single valued.
        this(capacity, recordFormat, dictionaries, Map.of());
    }

    /**
     * Constructor.
     *
     * @param capacity          number of rows in the block
     * @param recordFormat      format of the plain {@link IByteRecord}.
     * @param dictionaries      dictionaries where the dictionarized values associated with each field must be stored,
     *                          or {@code null} if a field does not need to be dictionarized.
     * @param singleValueColumn for each single value field, the name of the field mapped with its individual value
     */
    public PlainToDictionarizedByteRecordBlock(
            int capacity,
            IRecordFormat recordFormat,
            IWritableDictionary<Object>[] dictionaries,
            Map<String, Object> singleValueColumn
    ) {
        super(
                capacity,
                PlainToDictionarizedRecordFormat.from(
                        recordFormat,
                        dictionaries,
                        singleValueColumn
                )
        );
    }

    /**
     * Constructor.
     *
     * @param capacity     number of rows in the block
     * @param recordFormat format of the plain {@link IByteRecord}
     * @param keyFields    the fields that are keys
     * @param dictionaries dictionaries where the dictionarized values associated with each key field must be stored,
     *                     or {@code null} if a field does not need to be dictionarized.
     */
    public PlainToDictionarizedByteRecordBlock(
            int capacity,
            IRecordFormat recordFormat,
            int[] keyFields,
            IWritableDictionary<Object>[] dictionaries
    ) {
        // Only key fields get storage; every key field must have a dictionary and a dictionarized
        // type.
        super(capacity, PlainToDictionarizedKeyRecordFormat.from(recordFormat, keyFields, dictionaries));
    }

    @Override
    public void writeRecord(int recordIndex, IByteRecord byteRecord) {
        // Rows are written through the dictionarized format's field handlers, not by copying whole
        // records.
        throw new UnsupportedOperationException("This method should not be called in this block.");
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
