package com.ixdaro.tech.records.api;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import gnu.trove.TIntCollection;

import java.io.Externalizable;
import java.util.List;

/**
 * Format of the data used by the implementations of {@link IRecordReader}. It defines the names of the columns being
 * exposed.
 *
 */
public interface IRecordFormat extends Externalizable {

    /** @return the number of fields in the format. */
    int getFieldCount();

    /**
     * Get the name for the specified field.
     *
     * @param fieldIndex the index of the field
     * @return the name associated with the field
     */
    String getFieldName(final int fieldIndex);

    /**
     * Get the index for the specified field name.
     *
     * <p>If a field index is accessed by name regularly, calling this method to retrieve the index
     * once will improve performance compared to repeatedly calling {@link IRecordReader#read(String)}.
     *
     * @param fieldName name of the field to find
     * @return the index of the specified field or {@code -1} if no field with the given name was found
     */
    int getFieldIndex(final String fieldName);

    /**
     * @param fieldIndex the index of the field
     * @return the class used to hold the underlying raw values. This is expected not to be a dictionarized field.
     */
    Class<?> getContentClass(final int fieldIndex);

    /**
     * @param fieldIndex the index of the field
     * @return the type of data of the given field. If it is a dictionarized type, this method might return either the
     * value returned by {@link Types#dictionarize(int)} on the raw value, or the value returned by
     * {@link Types#getType(Object)} on the dictionarized value.
     */
    int getType(final int fieldIndex);

    /**
     * @param fieldIndex the index of the field
     * @return the default value for the field. If it is a dictionarized type, this method might return either the
     * raw value or the dictionarized value.
     */
    Object getDefault(final int fieldIndex);

    /**
     * @param fieldIndex the index of the field
     * @param toUse      the non <code>null</code> object to be used. If it is a dictionarized type, this method might be called either
     *                   with the raw value or the dictionarized value.
     * @return <code>true</code> if the given object might be used as the default one, <code>false</code> otherwise.
     */
    boolean useDefault(final int fieldIndex, final Object toUse);

    /**
     * @return a new mutable {@link IRecord} with the expected format.
     */
    IWritableRecord newRecord();

    /**
     * @param values the initial values of the fields in the record. Might be <code>null</code>, in which case a new raw
     *               record without content is expected.
     * @return a new {@link IRecord} with the expected format and content.
     */
    IRecord newRecord(final Object... values);

    /**
     * Places the <b>default value</b> of the field in the given record.
     * <p>
     * It is similar that doing:
     * <pre>{@code
     * toWrite.write(fieldId, rawContentDefaultValue);
     * }</pre>
     * but is made more efficient by not unnecessary reconverting the default value for dictionarized data.
     *
     * @see #getDefault(int)
     */
    void writeDefault(IWritableRecord toWrite, int fieldId);

    /**
     * Fills the (corresponding to fields identifiers) columns of the given {@link IWritableRecordBlock} starting from
     * a given row with the given number of time the field default value.
     * <p>
     * It is similar that doing:
     * <pre>{@code
     * writeIntoTable.writeStarted(startRow + l);
     * for (int i = 0; i < columnIds.length; i++) {
     * 		int columnId = columnIds[i];
     * 		writeIntoTable.write(startRow + l, columnId, rawContentDefaultValue);
     * }
     * writeIntoTable.writeComplete(startRow + l);
     * }</pre>
     * but is made more efficient by not unnecessary reconverting the default value for dictionarized data and using
     * pointer invalidation as an optimization.
     *
     * @param writeIntoTable the table to write in.
     * @param startRow       the row offset at which to start writing
     * @param columnIds      the identifiers of the columns into which to write the default values
     * @param count          the number of time the default value should be repeated. Must be >= 0.
     * @return the number of rows added.
     */
    int writeDefault(IWritableRecordBlock<?> writeIntoTable, int startRow, int[] columnIds, int count);

    /**
     * @return the names fo the fields in this format.
     */
    List<String> getFieldNames();

    /**
     * Utility method to get the list of field names in a coma separated string. The order of the names is the natural
     * order of the given list of indices.
     *
     * @param indices list of the indices to get the name of.
     * @return the list of names.
     */
    default String getFieldNames(final TIntCollection indices) {
        // Commas are put only between names, so an empty collection yields an empty string and one
        // index yields a bare name.
        final StringBuilder sb = new StringBuilder();
        indices.forEach((index) -> {
            if (!sb.isEmpty()) {
                sb.append(",");
            }
            sb.append(getFieldName(index));
            // Returning true tells the Trove procedure to keep iterating; returning false would
            // stop after the first name.
            return true;
        });
        return sb.toString();
    }

    /**
     * @return the list of the types of the non-dictionarized fields.
     */
    default int[] getNonDictionarizedTypes() {
        final int nbFields = getFieldCount();
        final int[] types = new int[nbFields];

        for (int i = 0; i < nbFields; i++) {
            final int type = getType(i);
            // Undictionarizing only dictionarized types leaves plain types as they are, so the
            // result holds raw types for every field.
            types[i] = Types.isDictionarized(type) ? Types.undictionarize(type) : type;
        }
        return types;
    }

    /**
     * Builds a new record format where every field has an undictionarized type and a raw default value.
     *
     * @param recordFormat the record format to undictionarise.
     * @param dictionaries the dictionaries corresponding to the given record format.
     * @return a non-dictionarized record format.
     */
    static IRecordFormat undictionarize(
            final IRecordFormat recordFormat,
            final IDictionaryProvider dictionaries) {
        final int fieldCount = recordFormat.getFieldCount();
        final String[] names = new String[fieldCount];
        final int[] types = new int[fieldCount];
        final Object[] defaultValues = new Object[fieldCount];
        final Class<?>[] contentCls = new Class[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            names[i] = recordFormat.getFieldName(i);
            final int previousType = recordFormat.getType(i);
            // Applied to every field without checking; this relies on undictionarize leaving plain
            // types unchanged, as getNonDictionarizedTypes does after its explicit check.
            types[i] = Types.undictionarize(previousType);
            contentCls[i] = recordFormat.getContentClass(i);
            // For a dictionarized field the default may be held as an Integer dictionary position,
            // in which case it is read back through the field's dictionary; a raw default is kept.
            // A negative position marks a default that was missing from the dictionary, so it
            // has no value to read back and becomes null.
            final Object defaultValue = recordFormat.getDefault(i);
            // Undictionnarizing the default value
            defaultValues[i] =
                    Types.isDictionarized(previousType) && defaultValue instanceof Integer position
                            ? (position < 0 ? null : dictionaries.getDictionary(i).read(position))
                            : defaultValue;
        }
        // Names and content classes are copied unchanged; only the types and default values are
        // converted.
        return new RecordFormat(names, defaultValues, contentCls, types);
    }

    /**
     * @param recordFormat the record format to dictionarize.
     * @param dictionaries the dictionaries corresponding to the given record format.
     * @return a dictionarized record format corresponding the given record format where the dictionarized fields have
     * 		a dictionarized type.
     */
    static IRecordFormat dictionarize(
            final IRecordFormat recordFormat,
            final IDictionaryProvider dictionaries) {
        final int fieldCount = recordFormat.getFieldCount();

        final String[] names = new String[fieldCount];
        final int[] types = new int[fieldCount];
        final Object[] defaultValues = new Object[fieldCount];
        final Class<?>[] contentCls = new Class[fieldCount];

        for (int i = 0; i < fieldCount; i++) {
            names[i] = recordFormat.getFieldName(i);
            contentCls[i] = recordFormat.getContentClass(i);

            // The dictionary provider is indexed by field position, so it must be aligned with
            // this format's field order.
            @SuppressWarnings("unchecked") final IDictionary<Object> dic =
                    (IDictionary<Object>) dictionaries.getDictionary(i);
            // Fields without a dictionary keep their type and default unchanged, so one format may
            // mix dictionarized and plain fields.
            if (dic != null) { // Only writing properly if there is a dictionary
                final int previousType = recordFormat.getType(i);
                types[i] = Types.dictionarize(previousType);
                final Object defaultValue = recordFormat.getDefault(i);
                // A default that is already dictionarized is kept as is; otherwise the raw default
                // is replaced by its position in the dictionary, so the result is consistent
                // whatever form the source held.
                defaultValues[i] =
                        Types.isDictionarized(previousType)
                                ? defaultValue
                                : dic.getPosition(defaultValue);
            } else {
                types[i] = recordFormat.getType(i);
                defaultValues[i] = recordFormat.getDefault(i);
            }
        }
        return new RecordFormat(names, defaultValues, contentCls, types);
    }

}
