/*
 * Packs a column data type into one int bit field and offers helpers to build, query, change,
 * describe and check such values. createType sets the attribute flags (dictionary, nullable,
 * empty-string support), the Java-type flags (array, primitive) and a 4-bit content code. It then
 * calls addPhysicalType, which derives the storage code in the low byte from those bits. The query
 * methods read the same bits back through masks, while dictionarize, undictionarize and boxedType
 * rebuild a value through createType so the physical code is recomputed. The public TYPE_
 * constants come from these helpers, and validateValueType checks a runtime value or IVector
 * against an expected type.
 */
package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;

import lombok.Builder;
import lombok.Builder.Default;

/**
 * Holds only static members; the private constructor prevents instantiation.
 */
public final class Types {

    /**
     * The three zones split the int: bits 16 and up hold attribute flags, bits 8 to 15 hold
     * Java-type flags and the content code, and bits 0 to 7 hold the physical storage code.
     * ZONE_JAVATYPE is also the multiplier that moves a CONTENT_ code from the low byte into bits
     * 12 to 15.
     */
    private static final int ZONE_ATTRIBUTES = 1 << 16;
    private static final int ZONE_JAVATYPE = 1 << 8;
    private static final int ZONE_PHYSICAL = 1 << 0;

    /**
     * Low-byte mask, so getPhysicalType drops every flag and the content field.
     */
    private static final int MASK_ZONE = 0xFF;
    /**
     * Because + binds tighter than <<, this is 1 << 16; the next two masks are bits 17 and 18.
     */
    private static final int MASK_DICTIONARY = 1 << 0 + 16;
    private static final int MASK_NULLABLE = 1 << 1 + 16;
    private static final int MASK_EMPTY = 1 << 2 + 16;
    /**
     * Bits 8 and 9; the content code sits above them, so neither flag overlaps MASK_CONTENT.
     */
    private static final int MASK_ARRAY = 1 << 0 + 8;
    private static final int MASK_PRIMITIVE = 1 << 1 + 8;
    /**
     * This is 0xF << 12, i.e. 0xF000: the four bits where createType stores the content code times
     * 256.
     */
    private static final int MASK_CONTENT = 0xF << 4 + 8;

    /**
     * Content codes are a nibble shifted left by 4, so they fit the low byte as they are. Boolean
     * is 0, so a value with an empty content field reads as boolean.
     */
    public static final int CONTENT_BOOLEAN = 0 << 4;
    public static final int CONTENT_INT = 3 << 4;
    public static final int CONTENT_LONG = 4 << 4;
    public static final int CONTENT_FLOAT = 5 << 4;
    public static final int CONTENT_DOUBLE = 6 << 4;
    public static final int CONTENT_OBJECT = 8 << 4;
    public static final int CONTENT_STRING = 9 << 4;

    /**
     * Scalar physical codes equal the content codes, so a plain int type carries 0x30 both in its
     * content field (shifted) and in its low byte.
     */
    public static final int PHYSICAL_BOOLEAN = CONTENT_BOOLEAN;
    public static final int PHYSICAL_INT = CONTENT_INT;
    public static final int PHYSICAL_LONG = CONTENT_LONG;
    public static final int PHYSICAL_FLOAT = CONTENT_FLOAT;
    public static final int PHYSICAL_DOUBLE = CONTENT_DOUBLE;
    public static final int PHYSICAL_OBJECT = 8 << 4;
    public static final int PHYSICAL_STRING = 9 << 4;

    private Types() {

    }

    /**
     * Expects the low byte of type to be zero, as createType guarantees, because the physical code
     * is ORed in rather than replacing bits. Dictionary values are stored as int codes, arrays as
     * objects, and any other type by its content code; for example 0x3200 (primitive int) becomes
     * 0x3230.
     */
    public static int addPhysicalType(int type) {
        // The dictionary check comes first, so a dictionarized string or array is still stored
        // physically as int.
        if (isDictionarized(type)) {
            type |= PHYSICAL_INT;
        } else if (isArray(type)) {
            type |= PHYSICAL_OBJECT;
        } else {
            switch (getContentType(type)) {
                case CONTENT_BOOLEAN:
                    type |= PHYSICAL_BOOLEAN;
                    break;
                case CONTENT_INT:
                    type |= PHYSICAL_INT;
                    break;
                case CONTENT_LONG:
                    type |= PHYSICAL_LONG;
                    break;
                case CONTENT_FLOAT:
                    type |= PHYSICAL_FLOAT;
                    break;
                case CONTENT_DOUBLE:
                    type |= PHYSICAL_DOUBLE;
                    break;
                case CONTENT_OBJECT:
                    type |= PHYSICAL_OBJECT;
                    break;
                case CONTENT_STRING:
                    type |= PHYSICAL_STRING;
                    break;
                // Reached for content codes 1, 2, 7 and 10 to 15 (times 16), which have no storage
                // mapping.
                default:
                    throw new IllegalArgumentException("Unrecognized type: " + type + ".");
            }
        }
        return type;
    }

    /**
     * type is expected to be one of the CONTENT_ constants. Example: CONTENT_INT with only
     * primitive set gives 0x200 | 0x3000 = 0x3200, then the physical code 0x30 makes 0x3230, which
     * is TYPE_INT.
     */
    public static int createType(
            final int type,
            final boolean dico,
            final boolean nullable,
            final boolean supportEmpty,
            final boolean array,
            final boolean primitive) {
        int t = 0;
        if (dico) {
            t |= MASK_DICTIONARY;
        }
        if (nullable) {
            t |= MASK_NULLABLE;
        }
        // Empty-string support is recorded only for scalar string and object content. For arrays
        // or numeric types the flag is silently dropped, so supportEmptyString later returns
        // false.
        if (supportEmpty && !array && (type == CONTENT_STRING || type == CONTENT_OBJECT)) {
            t |= MASK_EMPTY;
        }
        if (array) {
            t |= MASK_ARRAY;
        }
        if (primitive) {
            t |= MASK_PRIMITIVE;
        }
        // Multiplying by 256 shifts the content code into bits 12 to 15: 0x90 for string becomes
        // 0x9000.
        t |= type * ZONE_JAVATYPE;
        return addPhysicalType(t);
    }

    /**
     * Inverse of the shift in createType: 0x3230 & 0xF000 = 0x3000, and dividing by 256 gives
     * 0x30, which is CONTENT_INT.
     */
    public static int getContentType(final int type) {
        return (type & MASK_CONTENT) / ZONE_JAVATYPE;
    }

    /**
     * The result is compared with the PHYSICAL_ codes; a dictionarized string yields PHYSICAL_INT
     * here, not PHYSICAL_STRING.
     */
    public static int getPhysicalType(final int type) {
        return type & MASK_ZONE;
    }

    public static boolean isPrimitive(final int type) {
        return (type & MASK_PRIMITIVE) != 0;
    }

    public static boolean isNullable(final int type) {
        return (type & MASK_NULLABLE) != 0;
    }

    public static boolean supportEmptyString(final int type) {
        return (type & MASK_EMPTY) != 0;
    }

    public static boolean isArray(final int type) {
        return (type & MASK_ARRAY) != 0;
    }

    /**
     * Only non-dictionarized arrays of int, long, float or double qualify; boolean, string and
     * object arrays do not.
     */
    public static boolean isOffHeapVector(final int type) {
        return isArray(type)
                && !isDictionarized(type)
                && (getContentType(type) == CONTENT_DOUBLE
                || getContentType(type) == CONTENT_FLOAT
                || getContentType(type) == CONTENT_LONG
                || getContentType(type) == CONTENT_INT);
    }

    /**
     * Depends on the primitive flag, not only on content. Boxed types and all array constants
     * (built with primitive false) return false, while a dictionarized primitive int still returns
     * true.
     */
    public static boolean isNumericalType(final int type) {
        return isPrimitive(type) && getContentType(type) != CONTENT_BOOLEAN;
    }

    public static boolean isDictionarized(final int type) {
        return (type & MASK_DICTIONARY) != 0;
    }

    /**
     * Rebuilds from scratch so the physical code returns to the content's own code:
     * TYPE_STRING_DIC (0x59030) becomes 0x49090, which is TYPE_STRING. Object and string content
     * never keep the primitive flag.
     */
    public static int undictionarize(final int type) {
        final int contentType = getContentType(type);
        boolean primitive;
        switch (contentType) {
            case CONTENT_OBJECT, CONTENT_STRING:
                primitive = false;
                break;
            default:
                primitive = isPrimitive(type);
                break;
        }
        return createType(
                contentType,
                false,
                isNullable(type),
                supportEmptyString(type),
                isArray(type),
                primitive);
    }

    /**
     * Keeps every other flag and recomputes the physical code as PHYSICAL_INT; TYPE_INT (0x3230)
     * becomes 0x13230.
     */
    public static int dictionarize(final int type) {
        return createType(getContentType(type),
                true,
                isNullable(type),
                supportEmptyString(type),
                isArray(type),
                isPrimitive(type));
    }

    /**
     * Only clears bit 18; the physical code and the other flags are untouched.
     */
    public static int rejectEmptyString(final int dataType) {
        return dataType & (~MASK_EMPTY);
    }

    /**
     * These two flip bit 17 directly without calling createType, since nullability does not affect
     * the physical code.
     */
    public static int setNullable(final int type) {
        return type | MASK_NULLABLE;
    }

    public static int setNonNullable(final int type) {
        return type & (~MASK_NULLABLE);
    }

    /**
     * True for the fixed-width codes, including dictionarized values, which are stored as int
     * codes. False for objects, strings and non-dictionarized arrays.
     */
    public static boolean storedAsPrimitive(final int type) {
        return getPhysicalType(type) != PHYSICAL_OBJECT
                && getPhysicalType(type) != PHYSICAL_STRING;
    }

    /**
     * Byte width of the stored value, taken from the physical code: 4 for TYPE_INT or any
     * dictionarized type, 1 for boolean.
     */
    public static int getLength(final int type) {
        return switch (getPhysicalType(type)) {
            case PHYSICAL_BOOLEAN -> 1;
            case PHYSICAL_INT -> Integer.BYTES;
            case PHYSICAL_LONG -> Long.BYTES;
            case PHYSICAL_FLOAT -> Float.BYTES;
            case PHYSICAL_DOUBLE -> Double.BYTES;
            // Object and string storage, which includes every non-dictionarized array, has no
            // fixed width and reports -1.
            default -> -1;
        };
    }

    /**
     * Uses the simple class name, so primitives read "int", boxed types "Integer" and arrays
     * "int[]".
     */
    public static String getTypeString(final int type) {
        return getTypeClass(type).getSimpleName();
    }

    /**
     * Nullable is applied first and the dictionary wrapper goes outside it, giving for example
     * "dictionarized(nullable String)".
     */
    public static String getDetailTypeString(final int type) {
        final boolean dico = isDictionarized(type);
        final boolean nullable = isNullable(type);

        String typeStr = getTypeString(type);

        if (nullable) {
            typeStr = "nullable " + typeStr;
        }
        if (dico) {
            typeStr = "dictionarized(" + typeStr + ")";
        }
        return typeStr;
    }

    /**
     * Simple names of array classes end in "[]", so cutting two characters turns "double[]" into
     * "double".
     */
    public static String getContentTypeString(final int type) {
        String typeStr = getTypeString(type);
        if (isArray(type)) {
            typeStr = typeStr.substring(0, typeStr.length() - 2);
        }
        return typeStr;
    }

    /**
     * For scalars the primitive flag picks between the primitive and the boxed class; object and
     * string content ignore it.
     */
    public static Class<?> getTypeClass(final int type) {
        final int contentType = getContentType(type);
        if (isArray(type)) {
            return getArrayTypeClass(type, contentType);
        }
        return switch (contentType) {
            case CONTENT_BOOLEAN -> isPrimitive(type) ? boolean.class : Boolean.class;
            case CONTENT_INT -> isPrimitive(type) ? int.class : Integer.class;
            case CONTENT_LONG -> isPrimitive(type) ? long.class : Long.class;
            case CONTENT_FLOAT -> isPrimitive(type) ? float.class : Float.class;
            case CONTENT_DOUBLE -> isPrimitive(type) ? double.class : Double.class;
            case CONTENT_OBJECT -> Object.class;
            case CONTENT_STRING -> String.class;
            default ->
                    throw new IllegalArgumentException("Unknown content type: " + contentType + " for type " + type + ".");
        };
    }

    /**
     * Always yields primitive arrays for numeric and boolean content, regardless of the primitive
     * flag, which the array constants leave unset.
     */
    private static Class<?> getArrayTypeClass(int type, int contentType) {
        return switch (contentType) {
            case CONTENT_BOOLEAN -> boolean[].class;
            case CONTENT_INT -> int[].class;
            case CONTENT_LONG -> long[].class;
            case CONTENT_FLOAT -> float[].class;
            case CONTENT_DOUBLE -> double[].class;
            case CONTENT_OBJECT -> Object[].class;
            case CONTENT_STRING -> String[].class;
            default ->
                    throw new IllegalArgumentException("Unknown content type: " + contentType + " for type " + type + ".");
        };
    }

    /**
     * Examples: TYPE_STRING_DIC gives "Dictionary<String>", TYPE_INT_ARRAY gives "Nullable int[]",
     * and TYPE_OBJECT_DIC_NULLABLE gives "Nullable Dictionary<Object>".
     */
    public static String toString(final int type) {
        final String content = getContentTypeString(type);
        final String array = isArray(type) ? "[]" : "";
        final String nullable = isNullable(type) ? "Nullable " : "";
        if (isDictionarized(type)) {
            return nullable + "Dictionary<" + content + array + ">";
        } else {
            return nullable + content + array;
        }
    }

    /**
     * Writes one line per entry as "index: description", joined by newlines; a null or empty array
     * gives an empty string.
     */
    public static String toString(final int[] types) {
        StringBuilder stBuilder = new StringBuilder();
        if (types != null) {
            for (int i = 0; i < types.length; ++i) {
                if (i > 0) {
                    stBuilder.append('\n');
                }
                stBuilder.append(i).append(": ").append(toString(types[i]));
            }
        }
        return stBuilder.toString();
    }

    /**
     * Returns the corresponding boxed type of a primitive type.
     */
    public static int boxedType(final int type) {
        // Rebuilds with primitive false and the other flags kept: TYPE_INT_NULLABLE (0x23230)
        // becomes 0x23030, shown as "Nullable Integer".
        if (isPrimitive(type)) {
            // Nullability must be preserved
            return createType(getContentType(type),
                    isDictionarized(type),
                    isNullable(type),
                    supportEmptyString(type),
                    isArray(type),
                    false);
        } else {
            return type;
        }
    }

    /**
     * These constants are initialized in textual order, so each one derived from another, such as
     * TYPE_OBJECT_NON_NULLABLE from TYPE_OBJECT, must stay below its source. TYPE_OBJECT is
     * nullable with empty support: 0x20000 | 0x40000 | 0x8000 | 0x80 = 0x68080.
     */
    public static final int TYPE_OBJECT = createType(CONTENT_OBJECT, false, true, true, false, false);
    public static final int TYPE_OBJECT_NON_NULLABLE =
            setNonNullable(TYPE_OBJECT);
    /**
     * @deprecated Use {@link #TYPE_OBJECT_NON_NULLABLE}.
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    public static final int TYPE_OBJECT_NOT_NULLABLE =
            TYPE_OBJECT_NON_NULLABLE;
    /**
     * Non-nullable but empty-capable string: 0x40000 | 0x9000 | 0x90 = 0x49090.
     */
    public static final int TYPE_STRING = createType(CONTENT_STRING, false, false, true, false, false);
    public static final int TYPE_STRING_NULLABLE = setNullable(TYPE_STRING);

    /**
     * Scalar primitives that are neither nullable nor empty-capable. Boolean works out to 0x200,
     * because both its content and physical codes are 0.
     */
    public static final int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, false, false, false, true);
    public static final int TYPE_INT = createType(CONTENT_INT, false, false, false, false, true);
    public static final int TYPE_LONG = createType(CONTENT_LONG, false, false, false, false, true);
    public static final int TYPE_FLOAT = createType(CONTENT_FLOAT, false, false, false, false, true);
    public static final int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, false, false, false, true);

    public static final int TYPE_BOOLEAN_NULLABLE = setNullable(TYPE_BOOLEAN);
    public static final int TYPE_INT_NULLABLE = setNullable(TYPE_INT);
    public static final int TYPE_LONG_NULLABLE = setNullable(TYPE_LONG);
    public static final int TYPE_FLOAT_NULLABLE = setNullable(TYPE_FLOAT);
    public static final int TYPE_DOUBLE_NULLABLE = setNullable(TYPE_DOUBLE);

    /**
     * Dictionary constants go through dictionarize, so they keep the nullability and primitive
     * flags of their source and are stored as int.
     */
    public static final int TYPE_OBJECT_DIC =
            dictionarize(TYPE_OBJECT_NON_NULLABLE);
    /**
     * @deprecated Use {@link #TYPE_OBJECT_DIC}.
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    public static final int TYPE_DIC =
            TYPE_OBJECT_DIC;
    public static final int TYPE_OBJECT_DIC_NULLABLE = dictionarize(TYPE_OBJECT);
    /**
     * @deprecated Use {@link #TYPE_OBJECT_DIC_NULLABLE}.
     */
    @Deprecated(forRemoval = true, since = "6.1.0")
    public static final int TYPE_DIC_NULLABLE = TYPE_OBJECT_DIC_NULLABLE;
    public static final int TYPE_INT_DIC = dictionarize(TYPE_INT);

    public static final int TYPE_LONG_DIC = dictionarize(TYPE_LONG);
    /**
     * Keeps the empty-string flag of TYPE_STRING: 0x59030.
     */
    public static final int TYPE_STRING_DIC = dictionarize(TYPE_STRING);

    /**
     * Array constants are all nullable, non-primitive and stored physically as objects;
     * TYPE_INT_ARRAY is 0x20000 | 0x100 | 0x3000 | 0x80 = 0x23180.
     */
    public static final int TYPE_BOOLEAN_ARRAY = createType(CONTENT_BOOLEAN, false, true, false, true, false);
    public static final int TYPE_INT_ARRAY = createType(CONTENT_INT, false, true, false, true, false);
    public static final int TYPE_LONG_ARRAY = createType(CONTENT_LONG, false, true, false, true, false);
    public static final int TYPE_FLOAT_ARRAY =
            createType(CONTENT_FLOAT, false, true, false, true, false);
    public static final int TYPE_DOUBLE_ARRAY =
            createType(CONTENT_DOUBLE, false, true, false, true, false);

    public static final int TYPE_STRING_ARRAY =
            createType(CONTENT_STRING, false, true, false, true, false);
    public static final int TYPE_OBJECT_ARRAY = createType(CONTENT_OBJECT, false, true, false, true, false);

    /**
     * A tuple has the exact bit value of an object array, so the two cannot be told apart.
     */
    public static final int TYPE_TUPLE = TYPE_OBJECT_ARRAY;

    /**
     * Throws ConfigurationException on a mismatch and returns normally when the value fits. A null
     * value passes only when the expected type is nullable. A non-null value goes to the array or
     * scalar check based on the expected type's array flag alone.
     */
    public static void validateValueType(
            final String errorPrefixMessage,
            final String valueType,
            final Object value,
            final int expectedType) throws ConfigurationException {

        if (value == null) {
            if (!isNullable(expectedType)) {
                throw new ConfigurationException(
                        errorPrefixMessage + " has a null " + valueType + " for a non-nullable field.",
                        "Use a non-null " + valueType);
            }
        } else {
            if (isArray(expectedType)) {
                validateValueAgainstArrayType(
                        errorPrefixMessage,
                        valueType,
                        value,
                        expectedType
                );
            } else {
                validateValueAgainstScalarType(
                        errorPrefixMessage,
                        valueType,
                        value,
                        expectedType
                );
            }
        }
    }

    private static void validateValueAgainstArrayType(
            String errorPrefixMessage,
            String valueType,
            Object value,
            int expectedType
    ) throws ConfigurationException {

        // Java arrays are checked by component class against primitive classes. An Integer[]
        // therefore fails an int array type, while any reference-type array passes an object array
        // type.
        if (value.getClass().isArray()) {
            Class<?> c = value.getClass().getComponentType();
            if (!isConsistent(expectedType, c, true)) {
                throw new ConfigurationException(
                        errorPrefixMessage + " is of type " + expectedType + " but the " + valueType
                                + " is not of the correct type.",
                        "Use an array " + valueType
                                + " of the correct array component type. Only primitive types are allowed for numeric arrays.");
            }

        } else if (value instanceof IVector vector) {
            // For vectors only the content codes are compared; the other flags of either type play
            // no part.
            int componentType = vector.getComponentType();
            //expectedType: int[]
            // vectorType may be int/long/double/float
            if (getContentType(expectedType) != getContentType(componentType)) {
                throw new ConfigurationException(
                        errorPrefixMessage + " is of type " + expectedType + " but the " + valueType
                                + " is not of the correct type.",
                        "Use a vector " + valueType + " of the correct vector component type.");
            }
        } else {
            // A value that is neither a Java array nor an IVector cannot satisfy an array type.
            throw new ConfigurationException(
                    errorPrefixMessage + " has the " + valueType + " of the wrong type.",
                    "Use a " + valueType + " with a type compatible with " + expectedType);
        }
    }

    /**
     * Arrays and vectors are rejected first, so object content, which otherwise accepts any class,
     * still refuses them.
     */
    private static void validateValueAgainstScalarType(
            String errorPrefixMessage,
            String valueType,
            Object value,
            int expectedType
    ) throws ConfigurationException {
        if (value.getClass().isArray() || value instanceof IVector) {
            throw new ConfigurationException(
                    errorPrefixMessage + " is of scalar type but " + valueType + " is "
                            + (value.getClass().isArray() ? "an array." : "a vector."),
                    "Use a " + valueType + " of scalar type.");
        } else {
            // Scalar values arrive boxed, so the check is against boxed classes. A Long given for
            // TYPE_INT fails, because class assignability allows no widening.
            if (!isConsistent(expectedType, value.getClass(), false)) {
                throw new ConfigurationException(
                        errorPrefixMessage + " has a " + valueType + " of the wrong type.",
                        "Use a " + valueType + " with a type compatible with " + toString(expectedType));
            }
        }
    }

    /**
     * isArray selects primitive classes for array components and boxed classes for scalar values.
     * Unknown content codes map to null and so are never consistent.
     */
    private static boolean isConsistent(int expectedType, Class<?> valueType, boolean isArray) {
        Class<?> expectedClass = switch (getContentType(expectedType)) {
            case CONTENT_BOOLEAN -> isArray ? boolean.class : Boolean.class;
            case CONTENT_INT -> isArray ? int.class : Integer.class;
            case CONTENT_LONG -> isArray ? long.class : Long.class;
            case CONTENT_FLOAT -> isArray ? float.class : Float.class;
            case CONTENT_DOUBLE -> isArray ? double.class : Double.class;
            case CONTENT_OBJECT -> Object.class;
            case CONTENT_STRING -> String.class;
            default -> null;
        };

        // isAssignableFrom lets subclasses pass for object content, while primitive classes and
        // the final boxed classes match only themselves.
        return expectedClass != null && expectedClass.isAssignableFrom(valueType);
    }

    /**
     * Returns the builder.
     *
     * @return the builder
     */
    public static TypeInformation.TypeBuilder builder() {
        // Lets callers reach the builder through Types; finish with createType rather than build
        // to get the int value.
        return TypeInformation.builder();
    }

    /**
     * Carries information about the type and how to construct the type value.
     */
    @Builder(builderClassName = "TypeBuilder")
    public static class TypeInformation {

        /**
         * The content type.
         */
        private final int contentType;
        /**
         * Whether the field is dictionarized. If not provided, default to false.
         */
        @Default
        private boolean dictionary = false;
        /**
         * Whether the field value can be null. If not provided, default to false.
         */
        @Default
        private boolean nullable = false;
        /**
         * Whether the field supports the empty string. If not provided, default to false.
         */
        @Default
        private boolean supportEmptyString = false;
        /**
         * Whether the type describes an array. If not provided, default to false.
         */
        @Default
        private boolean array = false;
        /**
         * Whether a scalar numeric or boolean type uses the primitive class rather than the boxed
         * one. If not provided, default to false.
         */
        @Default
        private boolean primitive = false;

        /**
         * Declaring the class here lets Lombok add its generated setters and build method to this
         * class, alongside createType.
         */
        public static class TypeBuilder {

            /**
             * Creates the type.
             *
             * @return the type value
             */
            public int createType() {
                // The built object only carries the field values. contentType has no default, so
                // if it is never set it stays 0, which is CONTENT_BOOLEAN.
                var tmpType = build();
                return Types.createType(
                        tmpType.contentType,
                        tmpType.dictionary,
                        tmpType.nullable,
                        tmpType.supportEmptyString,
                        tmpType.array,
                        tmpType.primitive
                );
            }
        }
    }
}
