/*
 * Derives a storage format from a plain record format, so that every field is held in its
 * dictionarized form. The factory copies the plain format's defaults, content classes and types.
 * It also turns the name-keyed single-value map into an index-keyed one, replacing each value with
 * its dictionary position when the field has a dictionary. The constructor then lays out a
 * primitive byte area and an object array, skipping single-value fields. Finally it gives each
 * field either a single-value handler or a dictionarized handler. The layout must be computed
 * before the handlers, which receive this format.
 */
package com.ixdaro.tech.records.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * A {@link RecordFormat} to store all plain fields in their dictionarized form.
 * <p>
 * Single value fields are not stored in the record data.
 */
public class PlainToDictionarizedRecordFormat extends RecordFormat {

    /**
     * Version of this class for serialization purpose.
     */
    private static final long serialVersionUID = 60113L;

    /**
     * Constructor used during deserialization.
     */
    public PlainToDictionarizedRecordFormat() {
        super();
    }

    /**
     * Private constructor.
     */
    private PlainToDictionarizedRecordFormat(
            List<String> fieldNames,
            Object[] defaultValues,
            Class<?>[] contentClasses,
            int[] types,
            IWritableDictionary<Object>[] dictionaries,
            Map<Integer, Object> singleValueColumn
    ) {
        // These arrays are assigned first because the layout and handler steps read types and the
        // field count.
        this.fieldNames = fieldNames;
        this.defaultValues = defaultValues;
        this.contentClasses = contentClasses;
        this.types = types;
        // Layout comes before handlers so each handler is created against a format whose field map
        // and offsets are already set.
        initializeStructureVariables(singleValueColumn);
        createFieldHandlers(dictionaries, singleValueColumn);
    }

    /**
     * Creates a {@link PlainToDictionarizedRecordFormat} from this {@link IRecordFormat}.
     *
     * @param recordFormat      the format to copy
     * @param dictionaries      dictionaries where the dictionarized values associated with each field must be stored
     * @param singleValueColumn for each single value field, the name of the field mapped with its individual value
     * @return a {@link PlainToDictionarizedRecordFormat}
     */
    public static PlainToDictionarizedRecordFormat from(
            final IRecordFormat recordFormat,
            IWritableDictionary<Object>[] dictionaries,
            Map<String, Object> singleValueColumn
    ) {
        // Index i in each copied array matches field i of the plain format.
        final Object[] defaultValues = IntStream.range(0, recordFormat.getFieldCount())
                .mapToObj(recordFormat::getDefault)
                .toArray();
        final Class<?>[] contentClasses = IntStream.range(0, recordFormat.getFieldCount())
                .mapToObj(recordFormat::getContentClass)
                .toArray(Class<?>[]::new);
        final int[] types = IntStream.range(0, recordFormat.getFieldCount())
                .map(recordFormat::getType)
                .toArray();
        // Single-value columns are resolved against the plain format and dictionaries before
        // construction, since the constructor only works with field indexes.
        return new PlainToDictionarizedRecordFormat(
                recordFormat.getFieldNames(),
                defaultValues,
                contentClasses,
                types,
                dictionaries,
                computeSingleValueColumns(singleValueColumn, recordFormat, dictionaries)
        );
    }

    /**
     * Maps each single-value column name to its field index. For a field with a dictionary, the
     * value becomes the boxed int returned by dic.map; otherwise the raw value is kept. For
     * example, field "ccy" at index 2, whose dictionary maps the value to 5, gives {2=5}. An empty
     * input map yields an empty result, so every field is stored in the record.
     */
    private static Map<Integer, Object> computeSingleValueColumns(
            Map<String, Object> singleValueColumns,
            IRecordFormat recordFormat,
            IWritableDictionary<Object>[] dictionaries
    ) {
        final Map<Integer, Object> result = new HashMap<>();
        singleValueColumns.forEach((columnName, singleValue) -> {
            final int columnIndex = recordFormat.getFieldIndex(columnName);
            final IWritableDictionary<Object> dic = dictionaries[columnIndex];
            // Boxing to Integer keeps the map uniformly Object-valued for both dictionarized and
            // raw single values.
            final Object dictionarizedSingleValue = dic != null ? Integer.valueOf(dic.map(singleValue)) : singleValue;
            result.put(columnIndex, dictionarizedSingleValue);
        });
        return result;
    }

    /**
     * Initializes the different internal structure based on the current fields.
     */
    private void initializeStructureVariables(Map<Integer, Object> singleValueColumns) {
        // Initializes this.fieldMap
        final int[] currentFieldMap = new int[getFieldCount()];
        // Single-value fields get -1, marking them as having no slot; the other entries stay 0
        // until one of the two numbering passes below overwrites them.
        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (singleValueColumns.containsKey(columnIndex)) {
                currentFieldMap[columnIndex] = -1;
            }
        }

        // Initializes this.primitiveFieldCount and this.fieldMap
        int currentPrimitiveFieldCount = 0;
        // Primitive fields receive consecutive slot numbers in field order, skipping single-value
        // fields.
        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (isStoredAsPrimitiveAndNotSingleValue(columnIndex, singleValueColumns)) {
                currentFieldMap[columnIndex] = currentPrimitiveFieldCount++;
            }
        }

        // Initializes this.primitiveFieldOffsets and this.primitiveDataSize
        final int[] currentPrimitiveFieldOffsets = new int[currentPrimitiveFieldCount];
        int currentPrimitiveDataSize = 0;
        // The counter is reset so this pass walks the same fields in the same order and fills the
        // offsets slot by slot.
        currentPrimitiveFieldCount = 0;
        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (isStoredAsPrimitiveAndNotSingleValue(columnIndex, singleValueColumns)) {
                currentPrimitiveFieldOffsets[currentPrimitiveFieldCount++] = currentPrimitiveDataSize;
                // Offsets are running sums of byte lengths: with lengths 4, 8 and 4, the offsets
                // are 0, 4 and 12, and primitiveDataSize is 16.
                currentPrimitiveDataSize += Types.getLength(types[columnIndex]);
            }
        }

        // Initializes this.objectFieldCount and this.fieldMap
        int currentObjectFieldCount = 0;
        // Object fields are numbered from 0 in their own sequence, so a fieldMap value is a slot
        // in either the primitive area or the object array, depending on the field's storage kind.
        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (isStoredAsObjectAndNotSingleValue(columnIndex, singleValueColumns)) {
                currentFieldMap[columnIndex] = currentObjectFieldCount++;
            }
        }

        // Initializes this.objectFieldIndexes
        final int[] currentObjectFieldIndexes = new int[currentObjectFieldCount];
        // Reset again to rebuild the object slots in the same order.
        currentObjectFieldCount = 0;
        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (isStoredAsObjectAndNotSingleValue(columnIndex, singleValueColumns)) {
                // objectFieldIndexes maps each object slot back to its column index.
                currentObjectFieldIndexes[currentObjectFieldCount++] = columnIndex;
            }
        }

        // The superclass fields are assigned only once all local arrays are complete.
        this.fieldMap = currentFieldMap;
        this.objectFieldIndexes = currentObjectFieldIndexes;
        this.primitiveFieldOffsets = currentPrimitiveFieldOffsets;
        this.primitiveDataSize = currentPrimitiveDataSize;
        this.objectFieldCount = currentObjectFieldCount;
        this.primitiveFieldCount = currentPrimitiveFieldCount;
        // One null bit is kept per primitive field, rounded up to whole bytes: 9 fields give (9 +
        // 7) >>> 3 = 2 bytes.
        this.nullFlagsSize = Record.nullFlagsSize(currentPrimitiveFieldCount);
    }

    private boolean isStoredAsPrimitiveAndNotSingleValue(
            int columnIndex,
            Map<Integer, Object> singleValueColumns
    ) {
        // This predicate and the object one are mutually exclusive, so each non-single-value
        // column falls into exactly one area.
        return Types.storedAsPrimitive(types[columnIndex]) && !singleValueColumns.containsKey(columnIndex);
    }

    private boolean isStoredAsObjectAndNotSingleValue(int columnIndex, Map<Integer, Object> singleValueColumns) {
        return !Types.storedAsPrimitive(types[columnIndex]) && !singleValueColumns.containsKey(columnIndex);
    }

    /**
     * Initializes the {@link IFieldHandler fieldHandlers} based on the types of the current fields.
     */
    private void createFieldHandlers(IWritableDictionary<Object>[] dictionaries, Map<Integer, Object> singleValueColumns) {
        this.fieldHandlers = new ARecordFieldHandler[getFieldCount()];

        for (int columnIndex = 0; columnIndex < getFieldCount(); columnIndex++) {
            if (singleValueColumns.containsKey(columnIndex)) {
                // The handler holds the resolved single value, which is the dictionary position
                // when the field is dictionarized.
                fieldHandlers[columnIndex] = ASingleValueFieldHandler.createSingleValueHandler(
                        this,
                        columnIndex,
                        singleValueColumns.get(columnIndex)
                );
            } else {
                // The dictionary entry is passed through as is, including null for a field that
                // the constructor documentation describes as not needing dictionarization.
                fieldHandlers[columnIndex] = DictionarizedFieldHandler.createDictionarizedHandler(
                        this,
                        columnIndex,
                        getDefault(columnIndex),
                        dictionaries[columnIndex]
                );
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing are inherited unchanged from the superclass.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
