package com.ixdaro.tech.observability.internal;

/**
 * Handles the different types.
 *
 */
public class AttributeTypes {

  /**
   * The class only holds static helpers and constants, so it is never instantiated.
   */
  private AttributeTypes() {
    // Nothing to do
  }

  /**
   * Creates a new type definition encoding the content type and the array and primitive flags.
   *
   * @param contentType the content type (for example {@link AttributeTypes#CONTENT_BOOLEAN})
   * @param array true if the type is an array, false else
   * @param primitive true if the type is primitive, false else
   * @return the unique type
   */
  public static int createType(
      final int contentType, final boolean array, final boolean primitive) {
    // Bits are OR-ed into an empty word, so a false flag leaves its bit at zero and createType
    // never sets the nullable bit.
    int type = 0;

    if (array) {
      // MASK_ARRAY is 256 (bit 8). CONTENT_* values are multiples of 16, so once scaled by 256
      // they start at bit 12 and never overlap this flag.
      type |= MASK_ARRAY;
    }

    if (primitive) {
      // MASK_PRIMITIVE is 512 (bit 9). The array and primitive types below never set both flags at
      // once.
      type |= MASK_PRIMITIVE;
    }

    // The content type is shifted above the lowest byte
    type |= (contentType * ZONE_JAVATYPE);

    // For example, CONTENT_INT as a primitive gives 512 | 48 * 256 = 12800, and CONTENT_INT as an
    // array gives 256 | 12288 = 12544.
    return type;
  }

  /** This number will define all attribute types. */
  private static final int ZONE_ATTRIBUTES = 65536;

  /**
   * Defines how the content type will be positioned. This is the same as <code>1 << 8</code>, i.e.
   * 2^8.
   */
  private static final int ZONE_JAVATYPE = 2 << 7;

  /** Masks the nullable attribute type. This is equal to 2^17. */
  private static final int MASK_NULLABLE = 2 << 16;

  /** Masks the array attribute type. This is equal to 2^8. */
  private static final int MASK_ARRAY = 2 << 7;

  /** Masks the primitive attribute type. This is equal to 2^9. */
  private static final int MASK_PRIMITIVE = 2 << 8;

  /** Masks the content of the type. These are the bits 2^12 to 2^15. */
  private static final int MASK_CONTENT = ((0xF000));

  /** The encoding of a {@link Boolean} or {@link Boolean} array. */
  public static final int CONTENT_BOOLEAN = 0;

  /** The encoding of a {@link Integer} or {@link Integer} array. */
  public static final int CONTENT_INT = 48;

  /** The encoding of a {@link Long} or {@link Long} array. */
  public static final int CONTENT_LONG = 64;

  /** The encoding of a {@link Float} or {@link Float} array. */
  public static final int CONTENT_FLOAT = 80;

  /** The encoding of a {@link Double} or {@link Double} array. */
  public static final int CONTENT_DOUBLE = 96;

  /** The encoding of a {@link String} or {@link String} array. */
  public static final int CONTENT_STRING = 144;

  /** The type for a {@link String} object. */
  public static final int TYPE_STRING = createType(CONTENT_STRING, false, false);

  /** The type for a primitive boolean. */
  public static final int TYPE_BOOLEAN = createType(CONTENT_BOOLEAN, false, true);

  /** The type for a primitive int. */
  public static final int TYPE_INT = createType(CONTENT_INT, false, true);

  /** The type for a primitive long. */
  public static final int TYPE_LONG = createType(CONTENT_LONG, false, true);

  /** The type for a primitive float. */
  public static final int TYPE_FLOAT = createType(CONTENT_FLOAT, false, true);

  /** The type for a primitive double. */
  public static final int TYPE_DOUBLE = createType(CONTENT_DOUBLE, false, true);

  /** The type for an array of primitive double. */
  public static final int TYPE_DOUBLE_ARRAY = createType(CONTENT_DOUBLE, true, false);

  /** The type for an array of primitive float. */
  public static final int TYPE_FLOAT_ARRAY = createType(CONTENT_FLOAT, true, false);

  /** The type for an array of primitive long. */
  public static final int TYPE_LONG_ARRAY = createType(CONTENT_LONG, true, false);

  /** The type for an array of primitive int. */
  public static final int TYPE_INT_ARRAY = createType(CONTENT_INT, true, false);

  /** The type for an array of {@link String}. */
  public static final int TYPE_STRING_ARRAY = createType(CONTENT_STRING, true, false);

  /** The type for an array of primitive boolean. */
  public static final int TYPE_BOOLEAN_ARRAY = createType(CONTENT_BOOLEAN, true, false);

  /**
   * Splits the type into the content type.
   *
   * @param type the encoded type
   * @return the content type (like {@link AttributeTypes#CONTENT_BOOLEAN})
   */
  public static int getContentType(final int type) {
    // Reverses the scaling in createType. For example, (12544 & 0xF000) / 256 = 12288 / 256 = 48 =
    // CONTENT_INT. Only content values that are multiples of 16 up to 240 survive this round trip.
    return ((type & MASK_CONTENT) / ZONE_JAVATYPE);
  }

  /**
   * Returns if the encoded type is primitive.
   *
   * @param type the encoded type
   * @return true if primitive, false else
   */
  public static boolean isPrimitive(final int type) {
    // A non-zero test is needed because the mask is a single bit other than bit 0.
    return ((type & MASK_PRIMITIVE) != 0);
  }

  /**
   * Returns if the encoded type is nullable.
   *
   * @param type the encoded type
   * @return true if nullable, false else
   */
  public static boolean isNullable(final int type) {
    return ((type & MASK_NULLABLE) != 0);
  }

  /**
   * Returns if the encoded type is an array type.
   *
   * @param type the encoded type
   * @return true is the type is an array else false
   */
  public static boolean isArray(final int type) {
    return ((type & MASK_ARRAY) != 0);
  }

  /**
   * Returns the string representation of the encoded type (like "long", "int[]", "Double", ...).
   *
   * @param type the encoded type
   * @return the string representation
   */
  public static String getTypeString(final int type) {
    // Throws IllegalArgumentException for an unknown content type, as getTypeClass does.
    return getTypeClass(type).getSimpleName();
  }

  /**
   * Returns the string representation of the content type of the encoded type (like "long",
   * "Integer", "Double" but not array!).
   *
   * @param type the encoded type
   * @return the string representation
   */
  public static String getContentTypeString(final int type) {
    final String typeStr = getTypeString(type);

    if (isArray(type)) {
      // Strips the two-character "[]" suffix that getSimpleName gives every array class, so
      // "int[]" becomes "int".
      return typeStr.substring(0, typeStr.length() - 2);
    }
    return typeStr;
  }

  /**
   * Returns the Java type class representation from an encoded type.
   *
   * @param type the encoded type
   * @return the corresponding or equivalent (for primitive types) Java type object
   * @throws IllegalArgumentException when the content type is invalid
   */
  public static Class<?> getTypeClass(final int type) {
    // Array and scalar types share the same content codes, so the array flag has to be checked
    // first to pick the right switch.
    final int contentType = getContentType(type);

    if (isArray(type)) {
      switch (contentType) {
        case CONTENT_BOOLEAN:
          // Array types always map to primitive arrays, except String, and ignore the primitive
          // flag.
          return boolean[].class;
        case CONTENT_INT:
          return int[].class;
        case CONTENT_LONG:
          return long[].class;
        case CONTENT_FLOAT:
          return float[].class;
        case CONTENT_DOUBLE:
          return double[].class;
        case CONTENT_STRING:
          return String[].class;
        default:
          throw new IllegalArgumentException(
              "Unknown content type: " + contentType + ".");
      }
    } else {
      switch (contentType) {
        case CONTENT_BOOLEAN:
          // A scalar without the primitive flag maps to the boxed class. String has no primitive
          // form, so it ignores the flag.
          return isPrimitive(type) ? boolean.class : Boolean.class;
        case CONTENT_INT:
          return isPrimitive(type) ? int.class : Integer.class;
        case CONTENT_LONG:
          return isPrimitive(type) ? long.class : Long.class;
        case CONTENT_FLOAT:
          return isPrimitive(type) ? float.class : Float.class;
        case CONTENT_DOUBLE:
          return isPrimitive(type) ? double.class : Double.class;
        case CONTENT_STRING:
          return String.class;
        default:
          throw new IllegalArgumentException(
              "Unknown content type: " + contentType + ".");
      }
    }
  }

  /**
   * Converts the type into a string representation.
   *
   * <p>For the type created by {@link AttributeTypes#createType(int, boolean, boolean)} with
   * {@link AttributeTypes#CONTENT_INT} as an array, this will return "int[]".
   *
   * @param type the encoded type
   * @return the string representation
   */
  public static String toString(final int type) {
    // The "Nullable " prefix and the "[]" suffix are added around the bare content name, so the
    // array suffix appears exactly once.
    final String content = getContentTypeString(type);
    final String array = isArray(type) ? "[]" : "";
    final String nullable = isNullable(type) ? "Nullable " : "";

    return nullable + content + array;
  }

  /**
   * Converts an array of types into an string representation starting with the index of the type
   * and a name, one type per line. For example an array (int array, Double) will be converted into
   * "0: int[]\n1: Double".
   *
   * @param types the encoded types
   * @return a string representation of all types. If the array is null, the string is empty.
   */
  public static String toString(final int[] types) {
    // A null or empty array yields an empty string.
    final StringBuilder str = new StringBuilder();

    if (types != null) {
      for (int i = 0; i < types.length; i++) {
        // A newline goes between entries only, so the result has no trailing newline.
        if (i > 0) {
          str.append('\n');
        }

        str.append(i).append(": ").append(toString(types[i]));
      }
    }

    return str.toString();
  }
}
