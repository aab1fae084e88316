package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * A {@link RecordFormat} to store key plain fields in their dictionarized form.
 * <p>
 * Only the key fields are stored; the other fields have no handler.
 */
public class PlainToDictionarizedKeyRecordFormat extends RecordFormat {

    /**
     * Version of this class for serialization purpose.
     */
    private static final long serialVersionUID = 60113L;

    /**
     * Constructor used during deserialization.
     */
    public PlainToDictionarizedKeyRecordFormat() {
        super();
    }

    /**
     * Private constructor.
     *
     * @param fieldNames      the names of the fields
     * @param defaultValues   the default values associated with each field
     * @param contentClasses  the class of values of each field
     * @param types           the type of the field
     * @param keyFields       the key fields
     * @param dictionaries    dictionaries where the dictionarized values associated with each key field must be stored
     */
    private PlainToDictionarizedKeyRecordFormat(
            List<String> fieldNames,
            Object[] defaultValues,
            Class<?>[] contentClasses,
            int[] types,
            int[] keyFields,
            IWritableDictionary<Object>[] dictionaries
    ) {
        this.fieldNames = fieldNames;
        this.defaultValues = defaultValues;
        this.contentClasses = contentClasses;
        this.types = types;
        initializeStructureVariables(keyFields);
        createFieldHandlers(dictionaries);
    }

    /**
     * Creates a {@link PlainToDictionarizedKeyRecordFormat} from this {@link IRecordFormat}.
     *
     * @param recordFormat the format to copy
     * @param keyFields    the key fields in the plain format
     * @param dictionaries dictionaries where the dictionarized values associated with each key field must be stored
     * @return a {@link PlainToDictionarizedKeyRecordFormat}
     */
    public static PlainToDictionarizedKeyRecordFormat from(
            final IRecordFormat recordFormat,
            int[] keyFields,
            IWritableDictionary<Object>[] dictionaries
    ) {
        // Defaults, content classes and types are copied field by field from the plain format so
        // field indexes stay the same in both formats.
        final Object[] defaultValues = IntStream.range(0, recordFormat.getFieldCount())
                .mapToObj(recordFormat::getDefault)
                .toArray();
        final Class<?>[] contentClasses = IntStream.range(0, recordFormat.getFieldCount())
                .mapToObj(recordFormat::getContentClass)
                .toArray(Class<?>[]::new);
        final int[] types = IntStream.range(0, recordFormat.getFieldCount())
                .map(recordFormat::getType)
                .toArray();
        return new PlainToDictionarizedKeyRecordFormat(
                recordFormat.getFieldNames(),
                defaultValues,
                contentClasses,
                types,
                keyFields,
                dictionaries
        );
    }

    /**
     * Initializes the structure fields based on the current fields.
     *
     * @param keyFields    the key fields in the plain format
     */
    private void initializeStructureVariables(int[] keyFields) {
        // A value of -1 marks a non-key field with no storage; key field i maps to slot i in key
        // order, not plain field order.
        this.fieldMap = new int[this.getFieldCount()];
        Arrays.fill(this.fieldMap, -1);
        for (int i = 0; i < keyFields.length; i++) {
            final int keyFieldIndex = keyFields[i];
            // Checked only with assertions enabled; a non-dictionarized key would still get an int
            // slot.
            assert Types.isDictionarized(getType(keyFieldIndex)) : "Key field must be dictionarized: "
                    + getFieldName(keyFieldIndex);
            this.fieldMap[keyFieldIndex] = i;
        }

        // Each key field is stored as a dictionarized int
        final int intNumBytes = Types.getLength(48);
        this.primitiveFieldCount = keyFields.length;
        this.primitiveFieldOffsets = IntStream.range(0, primitiveFieldCount).map(i -> i * intNumBytes).toArray();
        this.primitiveDataSize = primitiveFieldCount * intNumBytes;
        // One null bit per key slot, rounded up to whole bytes.
        this.nullFlagsSize = Record.nullFlagsSize(primitiveFieldCount);
        // No object storage, since dictionarized keys are all stored as primitive ints.
        this.objectFieldCount = 0;
        this.objectFieldIndexes = null;
    }

    /**
     * Initializes the {@link IFieldHandler fieldHandlers} based on the types of the current fields.
     *
     * @param dictionaries dictionaries where the dictionarized values associated with each field must be stored
     */
    private void createFieldHandlers(IWritableDictionary<Object>[] dictionaries) {
        this.fieldHandlers = new ARecordFieldHandler[getFieldCount()];

        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            // Non-key fields get a null handler, so any access to them through this format fails.
            if (fieldMap[columnIndex] < 0) {
                this.fieldHandlers[columnIndex] = null;
            } else {
                final IWritableDictionary<Object> dic = dictionaries[columnIndex];
                assert dic != null : "Key field must have a dictionary: " + getFieldName(columnIndex);
                fieldHandlers[columnIndex] = DictionarizedFieldHandler.createDictionarizedHandler(
                        this,
                        columnIndex,
                        getDefault(columnIndex),
                        dic
                );
            }
        }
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
