package com.ixdaro.activepivot.sql.internal;

import java.util.List;
import java.util.Optional;

import org.apache.calcite.rel.type.RelDataType;

/**
 * Contains metadata about a field from a query.
 *
 * @param fieldName
 *            field name
 * @param dataType
 *            field type
 * @param fieldOrigin
 *            Field path in the schema hierarchy.
 *            <p>
 *            Can be empty.
 * @param fieldNumber
 *            Index of the field in the read table,
 *            <i>i.e.</i> its column number.
 */
public record FieldDescription(
        String fieldName,
        RelDataType dataType,
        List<String> fieldOrigin,
        Optional<Short> fieldNumber) {

    /**
     * Constructor with an empty {@link #fieldOrigin} and no {@link #fieldNumber}.
     */
    public FieldDescription(final String fieldName, final RelDataType dataType) {
        // Field origin and field number are both left empty, as for a computed column.
        this(fieldName, dataType, List.of(), Optional.empty());
    }

    /**
     * Create an identical {@link FieldDescription}
     * but with the given data type.
     */
    public FieldDescription cast(final RelDataType dataType) {
        // Only the type changes; name, origin and number are carried over unchanged.
        return new FieldDescription(this.fieldName, dataType, this.fieldOrigin, this.fieldNumber);
    }
}
