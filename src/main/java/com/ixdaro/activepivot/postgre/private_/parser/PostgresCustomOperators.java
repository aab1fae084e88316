package com.ixdaro.activepivot.postgre.private_.parser;

import com.ixdaro.activepivot.postgre.internal.types.IPgDataType;
import com.ixdaro.activepivot.postgre.internal.types.PgDataTypes;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Objects;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.DataContext;
import org.jspecify.annotations.Nullable;

/**
 * Class holding custom operators' implementations, some of which require a {@link DataContext}
 * to be executed.
 *
 * <p>IMPORTANT: NEVER CHANGE THE NAME OF A PUBLIC ELEMENT OF THIS CLASS BECAUSE IT IS LOOKED UP BY
 * NAME.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PostgresCustomOperators {

  public static final String CURRENT_SCHEMA_CONTEXT_KEY = "currentSchema";
  public static final String CURRENT_DATABASE_CONTEXT_KEY = "currentDatabase";
  public static final String VERSION_CONTEXT_KEY = "version";
  public static final String FORMAT_TYPE_KEY = "formatType";
  public static final String PG_SLEEP_KEY = "pgSleep";
  public static final String ARRAY_TO_VARCHAR_KEY = "arrayToVarchar";
  public static final String FORMAT_TYPE_UNKNOWN_RETURN = "???";

  public static String currentSchema(DataContext dataContext) {
    // Fails with NullPointerException when the context has no value for this key.
    return Objects.requireNonNull(dataContext.get(CURRENT_SCHEMA_CONTEXT_KEY)).toString();
  }

  public static String currentDatabase(DataContext dataContext) {
    return Objects.requireNonNull(dataContext.get(CURRENT_DATABASE_CONTEXT_KEY)).toString();
  }

  public static String version(DataContext dataContext) {
    return Objects.requireNonNull(dataContext.get(VERSION_CONTEXT_KEY)).toString();
  }

  /**
   * Returns the name of a type.
   *
   * @param type the type id.
   * @param typemod the modifier id.
   * @return The type name, or {@link #FORMAT_TYPE_UNKNOWN_RETURN} if it is unknown.
   */
  public static String formatType(int type, @Nullable Integer typemod) {
    // A null typemod matches on OID alone; otherwise both OID and modifier must match. The first
    // match in ALL_TYPES wins.
    Predicate<IPgDataType> baseFilter = pgDataType -> pgDataType.getOid() == type;
    Predicate<IPgDataType> filter =
        typemod == null
            ? baseFilter
            : pgDataType ->
                baseFilter.test(pgDataType) && pgDataType.getTypeModifier() == typemod;
    return PgDataTypes.ALL_TYPES.stream()
        .filter(filter)
        .findFirst()
        .map(IPgDataType::getTypeName)
        .orElse(FORMAT_TYPE_UNKNOWN_RETURN);
  }

  /**
   * Called by pg_sleep(precision).
   *
   * @param precision a {@link Number} that sleeps for `precision` seconds.
   * @return Nothing: sleeps and returns null.
   */
  public static Object pgSleep(Number precision) {
    try {
      // The fractional part is dropped, so 0.5 sleeps for 0 ms and 2.9 sleeps for 2000 ms. A
      // negative value makes Thread.sleep throw IllegalArgumentException.
      Thread.sleep(precision.longValue() * 1000);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see the interruption, and returns early.
      Thread.currentThread().interrupt();
    }
    return null;
  }

  // SUPPORTED TYPES :
  // primitive arrays(boolean[], float[], double[], int[], long[]), Object[] and vectors
  // TODO FUT: Support the other primitive types: bytes, short, char
  public static @Nullable String arrayToVarchar(Object value) {
    // Output uses PostgreSQL array text form, for example int[]{1,2} becomes "{1, 2}".
    return switch (value) {
      case null -> null;
      case int[] arr -> formatNumericArray(arr.length, i -> Integer.toString(arr[i]));
      case long[] arr -> formatNumericArray(arr.length, i -> Long.toString(arr[i]));
      case float[] arr -> formatNumericArray(arr.length, i -> Float.toString(arr[i]));
      case double[] arr -> formatNumericArray(arr.length, i -> Double.toString(arr[i]));
      case boolean[] arr -> formatNumericArray(arr.length, i -> Boolean.toString(arr[i]));
      case Object[] arr -> formatObjectArray(arr);
      case IVector vector -> {
        int size = vector.size();
        // Content type codes: boolean, int, long, float, double
        yield switch (Types.getContentType(vector.getComponentType())) {
          case 0 ->
              formatNumericArray(size, i -> Boolean.toString(vector.readBoolean(i)));
          case 48 ->
              formatNumericArray(size, i -> Integer.toString(vector.readInt(i)));
          case 64 ->
              formatNumericArray(size, i -> Long.toString(vector.readLong(i)));
          case 80 ->
              formatNumericArray(size, i -> Float.toString(vector.readFloat(i)));
          case 96 ->
              formatNumericArray(size, i -> Double.toString(vector.readDouble(i)));
          // Other component types are boxed through toArray and quoted like any Object array.
          default -> formatObjectArray(vector.toArray());
        };
      }
      default ->
          throw new IxdaRoRuntimeException(
              "The given array has a type "
                  + value.getClass()
                  + " whose conversion to a string is currently not supported.");
    };
  }

  /**
   * @param length the length of the array.
   * @param elementToString a method to read the element at an index and return a string.
   */
  private static String formatNumericArray(int length, IntFunction<String> elementToString) {
    // An empty array gives "{}". Numeric elements are never quoted.
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(elementToString.apply(i));
    }
    return sb.append('}').toString();
  }

  /**
   * @param arr array whose element toString method is called to get the array string.
   */
  private static String formatObjectArray(Object[] arr) {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < arr.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      if (arr[i] == null) {
        // Null is the specific marker, anything else is a String.
        // If ever one wants to convert a Date[] containing null values,
        // as dates in string format do not contain naturally the word "NULL", there won't be any
        // ambiguity as long as the right method is called.
        sb.append("NULL");
      } else {
        // Non-null elements are always quoted, with backslash and double quote escaped, so a
        // string "NULL" stays distinct from the bare NULL marker.
        sb.append('"')
            .append(
                arr[i]
                    .toString()
                    .replace(
                        "\\", "\\\\") // Escape backslashes with two backslashes ("\" becomes "\\")
                    .replace(
                        "\"", "\\\"") // Escape double quotes with backslash-double quote ("\"")
                )
            .append('"');
      }
    }
    return sb.append('}').toString();
  }
}
