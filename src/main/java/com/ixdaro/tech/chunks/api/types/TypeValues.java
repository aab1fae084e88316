package com.ixdaro.tech.chunks.api.types;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * Set of default values.
 */
public final class TypeValues {

    /** Global default value for boolean type. */
    public static final boolean GLOBAL_DEFAULT_BOOLEAN = false;
    /** Global default value for integer type. */
    public static final int GLOBAL_DEFAULT_INT = 0;
    /** Global default value for long type. */
    public static final long GLOBAL_DEFAULT_LONG = (long) 0;
    /** Global default value for float type. */
    public static final float GLOBAL_DEFAULT_FLOAT = (float) 0.0;
    /** Global default value for double type. */
    public static final double GLOBAL_DEFAULT_DOUBLE = 0.0;
    /** Global default value for String type. */
    public static final String GLOBAL_DEFAULT_STRING = "N/A";
    /** Global default value for Object type. */
    public static final Object GLOBAL_DEFAULT_OBJECT = "N/A";
    /** Global default value for {@link LocalDate}. */
    public static final LocalDate GLOBAL_DEFAULT_LOCAL_DATE = LocalDate.EPOCH;
    /** Global default value for {@link LocalTime}. */
    public static final LocalTime GLOBAL_DEFAULT_LOCAL_TIME = LocalTime.MIDNIGHT;
    /** Global default value for {@link LocalDateTime}. */
    public static final LocalDateTime GLOBAL_DEFAULT_LOCAL_DATETIME = LocalDateTime.of(GLOBAL_DEFAULT_LOCAL_DATE, GLOBAL_DEFAULT_LOCAL_TIME);
    /** Global default value for {@link ZonedDateTime}. */
    public static final ZonedDateTime GLOBAL_DEFAULT_ZONED_DATE_TIME = GLOBAL_DEFAULT_LOCAL_DATETIME.atZone(ZoneOffset.UTC.normalized());
    /** Global default value for {@link Instant}. */
    public static final Instant GLOBAL_DEFAULT_TIMESTAMP = Instant.EPOCH;
    /** Global default value for all array types. */
    private static final Object GLOBAL_DEFAULT_ARRAY_VALUE = null;

    /**
     * Ties the key class and its default to the same type parameter, so a mismatched pair such as
     * Integer.class with a long value fails to compile. The map built from these entries still
     * stores the values as plain Object.
     */
    private static <T> Map.Entry<Class<T>, T> typeEntry(Class<T> clazz, T defaultValue) {
        return Map.entry(clazz, defaultValue);
    }

    /**
     * A map linking a data class to its associated global default value.
     * <pre><code>
     * <b>Note!</b> The global default value is a ballpark value that will have no particular meaning
     * within your application, it is thus recommended to use the default value with caution.
     *
     * When trying to retrieve a global default value, the method will look
     * for the type's class inside this map. If the class is missing from the map:
     *      - If the type is of object class or a subclass from object,
     *          then the value will be {@link #GLOBAL_DEFAULT_OBJECT};
     *      - If the type is of array,
     *          then the value will be {@link #GLOBAL_DEFAULT_ARRAY_VALUE}.
     * </code></pre>
     */
    private static final Map<Class<?>, Object> CLASS_TO_DEFAULT_VALUE = Map.ofEntries(
            typeEntry(Boolean.class, GLOBAL_DEFAULT_BOOLEAN),
            typeEntry(boolean.class, GLOBAL_DEFAULT_BOOLEAN),
            typeEntry(Byte.class, (byte) 0),
            typeEntry(byte.class, (byte) 0),
            typeEntry(Short.class, (short) 0),
            typeEntry(short.class, (short) 0),
            typeEntry(Integer.class, GLOBAL_DEFAULT_INT),
            typeEntry(int.class, GLOBAL_DEFAULT_INT),
            typeEntry(Long.class, GLOBAL_DEFAULT_LONG),
            typeEntry(long.class, GLOBAL_DEFAULT_LONG),
            typeEntry(Float.class, GLOBAL_DEFAULT_FLOAT),
            typeEntry(float.class, GLOBAL_DEFAULT_FLOAT),
            typeEntry(Double.class, GLOBAL_DEFAULT_DOUBLE),
            typeEntry(double.class, GLOBAL_DEFAULT_DOUBLE),
            typeEntry(String.class, GLOBAL_DEFAULT_STRING),
            typeEntry(Object.class, GLOBAL_DEFAULT_OBJECT),
            typeEntry(LocalDate.class, GLOBAL_DEFAULT_LOCAL_DATE),
            typeEntry(LocalTime.class, GLOBAL_DEFAULT_LOCAL_TIME),
            typeEntry(LocalDateTime.class, GLOBAL_DEFAULT_LOCAL_DATETIME),
            typeEntry(ZonedDateTime.class, GLOBAL_DEFAULT_ZONED_DATE_TIME),
            typeEntry(Instant.class, GLOBAL_DEFAULT_TIMESTAMP)
    );

    /**
     * Private constructor: this class only holds constants and lookups and is never instantiated.
     */
    private TypeValues() {
    }

    /**
     * Gets a default global value.
     *
     * @param dataType the data type's value
     * @return the default global value
     * @see TypeValues#getGlobalDefaultValue(IFieldType)
     * @see TypeValues#getGlobalDefaultValue(Class)
     * @see TypeValues#CLASS_TO_DEFAULT_VALUE
     */
    public static Object getGlobalDefaultValue(int dataType) {
        // This overload goes by content type, not data class. Every array content type resolves to
        // null, and BOOLEAN resolves to false. Because the switch names every content type and has
        // no default branch, a new constant added to ContentType stops this from compiling until
        // it is handled here.
        ContentType contentType = ContentType.fromType(dataType);
        return switch (contentType) {
            case BOOLEAN -> GLOBAL_DEFAULT_BOOLEAN;
            case INTEGER -> GLOBAL_DEFAULT_INT;
            case LONG -> GLOBAL_DEFAULT_LONG;
            case FLOAT -> GLOBAL_DEFAULT_FLOAT;
            case DOUBLE -> GLOBAL_DEFAULT_DOUBLE;
            case STRING -> GLOBAL_DEFAULT_STRING;
            case OBJECT -> GLOBAL_DEFAULT_OBJECT;
            case BOOLEAN_ARRAY, INTEGER_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY, STRING_ARRAY, OBJECT_ARRAY -> GLOBAL_DEFAULT_ARRAY_VALUE;
        };
    }

    /**
     * Gets a default global value.
     *
     * @param fieldType the field type
     * @return the default global value
     * @see TypeValues#getGlobalDefaultValue(int)
     * @see TypeValues#getGlobalDefaultValue(Class)
     * @see TypeValues#CLASS_TO_DEFAULT_VALUE
     * @see IFieldType#getDataClass()
     */
    public static Object getGlobalDefaultValue(IFieldType fieldType) {
        // Only the data class of the field type is used. Nullability and any per-type default
        // carried by the field type are ignored. As a result, NULLABLE_INTEGER and INTEGER both
        // yield 0.
        return getGlobalDefaultValue(fieldType.getDataClass());
    }

    /**
     * Gets a default global value.
     *
     * @param dataClass the class of the data handled by the field
     * @return the default global value
     * @see TypeValues#getGlobalDefaultValue(int)
     * @see TypeValues#getGlobalDefaultValue(IFieldType)
     * @see TypeValues#CLASS_TO_DEFAULT_VALUE
     * @see IFieldType#getDataClass()
     */
    public static Object getGlobalDefaultValue(Class<?> dataClass) {
        // Arrays are checked before the map lookup because array classes have no map entries.
        // Every array class, for example int[] or String[][], yields null.
        if (dataClass.isArray()) {
            return GLOBAL_DEFAULT_ARRAY_VALUE;
        }
        var defaultValue = TypeValues.CLASS_TO_DEFAULT_VALUE.get(dataClass);
        // A null result here can only mean the class has no entry, because Map.ofEntries rejects
        // null values and every stored default is non-null. Such a class, for example BigDecimal
        // or any user class, falls through to the Object default "N/A". Primitive and boxed
        // classes have their own entries, so both int.class and Integer.class yield 0. Byte and
        // short have defaults here but no matching content type in the int-based overload.
        if (defaultValue != null) {
            return defaultValue;
        }
        // The Object default is the string "N/A", so the result need not be an instance of the
        // requested class. For example, asking for UUID.class returns a String. Callers that cast
        // the result to dataClass can then fail with a ClassCastException.
        return GLOBAL_DEFAULT_OBJECT;
    }
}
