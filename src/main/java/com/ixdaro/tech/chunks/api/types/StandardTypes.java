package com.ixdaro.tech.chunks.api.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * Holder class built around a set of collections of data types.
 */
public final class StandardTypes {
    /**
     * Private constructor: this class only holds constants and is never instantiated. The nullable
     * and array types are built from the constants declared above them, so fields must stay in
     * declaration order. Moving a nullable variant above its base would make it read a null base
     * during class initialisation. The date and time types and the array types set no default
     * value here, so their defaults come from whatever the builder assigns. The array types are
     * nullable from the start and have no separate nullable variants.
     */
    private StandardTypes() {}

    /* Standard primitives */

    /** Primitive boolean data type. */
    public static final IFieldType BOOLEAN =
            FieldType.ofBoolean(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_BOOLEAN);
    /** Primitive integer data type. */
    public static final IFieldType INTEGER =
            FieldType.ofInt(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_INT);
    /** Primitive long data type. */
    public static final IFieldType LONG =
            FieldType.ofLong(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_LONG);
    /** Primitive float data type. */
    public static final IFieldType FLOAT =
            FieldType.ofFloat(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_FLOAT);
    /** Primitive double data type. */
    public static final IFieldType DOUBLE =
            FieldType.ofDouble(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_DOUBLE);
    /** Primitive String data type. */
    public static final IFieldType STRING =
            FieldType.ofString(com.ixdaro.tech.chunks.api.types.TypeValues.GLOBAL_DEFAULT_STRING);
    /** Primitive Object data type. */
    public static final IFieldType OBJECT =
            FieldType.ofObject(TypeValues.GLOBAL_DEFAULT_OBJECT);

    /* Standard primitives nullable */

    /** Primitive nullable boolean data type. */
    public static final IFieldType NULLABLE_BOOLEAN = FieldType.setNullable(BOOLEAN);
    /** Primitive nullable integer data type. */
    public static final IFieldType NULLABLE_INTEGER = FieldType.setNullable(INTEGER);
    /** Primitive nullable long data type. */
    public static final IFieldType NULLABLE_LONG = FieldType.setNullable(LONG);
    /** Primitive nullable float data type. */
    public static final IFieldType NULLABLE_FLOAT = FieldType.setNullable(FLOAT);
    /** Primitive nullable double data type. */
    public static final IFieldType NULLABLE_DOUBLE = FieldType.setNullable(DOUBLE);
    /** Primitive nullable String data type. */
    public static final IFieldType NULLABLE_STRING = FieldType.setNullable(STRING);
    /** Primitive nullable Object data type. */
    public static final IFieldType NULLABLE_OBJECT = FieldType.setNullable(OBJECT);

    /* Standard dates and times */

    /** Primitive data on which one can use {@link LocalDate}. */
    public static final IFieldType LOCAL_DATE =
            FieldType.builder()
                    .dataClass(LocalDate.class)
                    .build();
    /** Primitive data on which one can use {@link LocalTime}. */
    public static final IFieldType LOCAL_TIME =
            FieldType.builder()
                    .dataClass(LocalTime.class)
                    .build();
    /** Primitive data on which one can use {@link LocalDateTime}. */
    public static final IFieldType LOCAL_DATE_TIME =
            FieldType.builder()
                    .dataClass(LocalDateTime.class)
                    .build();
    /** Primitive data on which one can use {@link ZonedDateTime}. */
    public static final IFieldType ZONED_DATE_TIME =
            FieldType.builder()
                    .dataClass(ZonedDateTime.class)
                    .build();
    /** Primitive data on which one can use {@link Instant}. */
    public static final IFieldType TIMESTAMP =
            FieldType.builder()
                    .dataClass(Instant.class)
                    .build();

    /* Standard dates and times nullable */

    /** Primitive nullable data on which one can use {@link LocalDate}. */
    public static final IFieldType NULLABLE_LOCAL_DATE = FieldType.setNullable(LOCAL_DATE);
    /** Primitive nullable data on which one can use {@link LocalTime}. */
    public static final IFieldType NULLABLE_LOCAL_TIME = FieldType.setNullable(LOCAL_TIME);
    /** Primitive nullable data on which one can use {@link LocalDateTime}. */
    public static final IFieldType NULLABLE_LOCAL_DATE_TIME = FieldType.setNullable(LOCAL_DATE_TIME);
    /** Primitive nullable data on which one can use {@link ZonedDateTime}. */
    public static final IFieldType NULLABLE_ZONED_DATE_TIME = FieldType.setNullable(ZONED_DATE_TIME);
    /** Primitive nullable data on which one can use {@link Instant}. */
    public static final IFieldType NULLABLE_TIMESTAMP = FieldType.setNullable(TIMESTAMP);

    /* Standard arrays */

    /** Primitive data on which one can use arrays of boolean. */
    public static final IFieldType BOOLEAN_ARRAY = FieldType.builder().dataClass(boolean[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of integer. */
    public static final IFieldType INT_ARRAY = FieldType.builder().dataClass(int[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of long. */
    public static final IFieldType LONG_ARRAY = FieldType.builder().dataClass(long[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of float. */
    public static final IFieldType FLOAT_ARRAY = FieldType.builder().dataClass(float[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of double. */
    public static final IFieldType DOUBLE_ARRAY = FieldType.builder().dataClass(double[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of String. */
    public static final IFieldType STRING_ARRAY = FieldType.builder().dataClass(String[].class).nullable(true).build();
    /** Primitive data on which one can use arrays of Object. */
    public static final IFieldType OBJECT_ARRAY = FieldType.builder().dataClass(Object[].class).nullable(true).build();
}
