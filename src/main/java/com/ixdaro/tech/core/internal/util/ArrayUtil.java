package com.ixdaro.tech.core.internal.util;

import jakarta.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Collection of utility methods on {@link Object} arrays. */
@SuppressWarnings({"unchecked", "rawtypes", "checkstyle:TypecastParenPad"})
public class ArrayUtil {

  /** The empty int array. */
  public static final int[] EMPTY_INT_ARRAY = new int[0];

  private ArrayUtil() {}

  /**
   * Returns the max value in an array.
   *
   * @param array the array
   * @return the max value
   */
  public static int max(final int[] array) {
    // An empty array returns Integer.MIN_VALUE.
    int max = Integer.MIN_VALUE;
    for (final int v : array) {
      if (v > max) {
        max = v;
      }
    }
    return max;
  }

  /**
   * Returns the min value in an array.
   *
   * @param array the array
   * @return the min value
   */
  public static int min(final int[] array) {
    // An empty array returns Integer.MAX_VALUE.
    int min = Integer.MAX_VALUE;
    for (final int v : array) {
      if (v < min) {
        min = v;
      }
    }
    return min;
  }

  /**
   * Checks if v is in the array.
   *
   * @param array the array
   * @param v the value
   * @return {@code true} if {@code v} is in {@code array}, {@code false} otherwise
   */
  public static boolean contains(final int[] array, final int v) {
    return indexOf(array, v) >= 0;
  }

  /**
   * Checks whether `array_a` contains all values in the `array_b`.
   *
   * @param a `array_a`
   * @param b `array_b`
   * @return whether {@code a} contains all values {@code b}
   */
  public static boolean containsAll(final int[] a, final int[] b) {
    // Duplicates in b are each checked on their own, so the cost is the length of a times the
    // length of b.
    for (final int v : b) {
      if (!ArrayUtil.contains(a, v)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the index of v in array. Returns -1 if array does not contain v.
   *
   * @param array the array
   * @param v the value
   * @return the index of {@code v} in {@code array}, or {@code -1} if {@code v} is not in {@code
   *     array}
   */
  public static <V> int indexOf(final V[] array, final V v) {
    for (int i = 0; i < array.length; ++i) {
      if (Objects.equals(array[i], v)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the index of v in array. Returns -1 if array does not contain v.
   *
   * @param array the array
   * @param v the value
   * @return the index of {@code v} in {@code array}, or {@code -1} if {@code v} is not in {@code
   *     array}
   */
  public static int indexOf(final int[] array, final int v) {
    for (int i = 0; i < array.length; ++i) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the index of v in array. Throws if array does not contain v.
   *
   * @param array the array
   * @param v the value
   * @return the index of {@code v} in {@code array}
   * @throws NoSuchElementException if the array does not contain the value
   */
  public static int indexOfOrThrow(final int[] array, final int v) {
    final int position = indexOf(array, v);
    if (position >= 0) {
      return position;
    } else if (array.length <= 20) {
      throw new NoSuchElementException(v + " not in array " + Arrays.toString(array));
    } else {
      throw new NoSuchElementException(
          v
              + " not in array "
              + IntStream.of(array)
                  .limit(20)
                  .mapToObj(String::valueOf)
                  .collect(Collectors.joining(", ", "[", ", ...]")));
    }
  }

  /**
   * Swaps the elements at indices i and j in the array.
   *
   * @param array the array
   * @param i the first index
   * @param j the second index
   */
  public static <T> void swap(final T[] array, final int i, final int j) {
    final T v = array[i];
    array[i] = array[j];
    array[j] = v;
  }

  /**
   * Creates a mutable {@link List} from the arguments.
   *
   * @param args the arguments
   * @return a new mutable list containing the arguments
   */
  @SafeVarargs
  public static <T> List<T> mutableList(final T... args) {
    final List<T> list = new ArrayList<>(args.length);
    Collections.addAll(list, args);
    return list;
  }

  /**
   * Creates a mutable {@link Set} from the arguments.
   *
   * @param args the arguments
   * @return a new mutable set containing the arguments
   */
  @SafeVarargs
  public static <T> Set<T> mutableSet(final T... args) {
    final Set<T> set = new HashSet<>(args.length);
    Collections.addAll(set, args);
    return set;
  }

  /**
   * Creates a mutable {@link Map} from the arguments.
   *
   * @param args the map of key and values. Must have an even number of arguments. First one is the
   *     key, the second one the value.
   * @return a new mutable map containing the given arguments
   */
  public static <K, V> Map<K, V> mutableMap(final Object... args) {
    final int argc = args.length;
    // Keys and values alternate, so an odd count would leave a key with no value.
    if (argc % 2 != 0) {
      throw new IllegalArgumentException("There should be an even number of args. Was " + argc);
    }
    final Map<K, V> map = new HashMap<>(argc / 2);
    for (int i = 0; i < argc; i += 2) {
      // Unchecked casts: a wrong key or value type only fails later, when an entry is used.
      map.put((K) args[i], (V) args[i + 1]);
    }
    return map;
  }

  /**
   * Transform an array of values in a map using {@code i} as a key for value {@code array[i]}.
   *
   * @param <T> type of the elements in the array.
   * @param array Array to transform to a map.
   */
  public static <T> Map<Integer, T> toMap(@Nullable final T[] array) {
    if (array == null) {
      // The empty map returned here is immutable, unlike the HashMap built for a non-null array.
      return Collections.emptyMap();
    } else {
      final Map<Integer, T> map = new HashMap<>();
      for (int i = 0; i < array.length; ++i) {
        map.put(i, array[i]);
      }
      return map;
    }
  }

  /**
   * This method should be used in cases where you need a raw generic Array even though the
   * signature isn't varargs yet.
   *
   * @param args A set of values from which you need a generic Array
   * @return An Array of the input type
   */
  @SafeVarargs
  @SuppressWarnings("checkstyle:JavadocMethod")
  public static <T> T[] genericArray(final T... args) {
    // Varargs make the compiler build a T[] of the call site's type, which is returned unchanged.
    return args;
  }

  /**
   * Create array of type T[]
   *
   * @param clazz class of elements in the array
   * @param size size of the array
   * @param <T> type of element in the array
   * @param <U> type of values in the array (sub-type of T)
   * @return a new array of the specified size taking elements of type clazz
   */
  public static <T, U extends T> U[] genericArray(final Class<T> clazz, final int size) {
    // The runtime component type is clazz; storing an element of another type throws
    // ArrayStoreException.
    return (U[]) Array.newInstance(clazz, size);
  }

  /**
   * This {@code join} operation does not actually work on strings. Instead it works on objects.
   *
   * @param separator A string to append between each elements of the input
   * @param args Input
   * @return Each input element appended with the separator string
   */
  @SuppressWarnings("checkstyle:JavadocMethod")
  @SafeVarargs
  public static <T> CharSequence join(String separator, final T... args) {
    if (args == null) {
      // A null array and an empty array both give an empty result.
      return "";
    }

    final int argsCnt = args.length;
    if (argsCnt == 0) {
      return "";
    }

    final StringBuilder sb = new StringBuilder();
    // The first element is appended alone, so no separator precedes it or follows the last one.
    sb.append(args[0]);

    for (int i = 1; i < argsCnt; ++i) {
      sb.append(separator).append(args[i]);
    }
    // The builder itself is returned, so the caller receives a mutable sequence.
    return sb;
  }

  /**
   * Same as {@link #join(String, Object[])} with the elements separated by a {@code char}, appended
   * into the given builder.
   *
   * @param sb The built string
   * @param separator The separator
   * @param args Elements to join
   */
  @SafeVarargs
  public static <T> void joinInto(StringBuilder sb, final char separator, final T... args) {
    if (args == null) {
      return;
    }

    final int argsCnt = args.length;
    if (argsCnt == 0) {
      return;
    }

    sb.append(args[0]);

    for (int i = 1; i < argsCnt; ++i) {
      sb.append(separator).append(args[i]);
    }
  }

  /**
   * Create a primitive array of double elements from the given array of Double. If {@code a} is
   * {@code null}, then so is the resulting primitive array.
   *
   * @param a The array to transform to primitive.
   * @return the double[] primitive array, possibly {@code null}.
   * @throws NullPointerException if any element in {@code a} is {@code null}
   */
  @Nullable
  public static double[] toPrimitiveArray(@Nullable final Double[] a) throws NullPointerException {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final double[] na = new double[l];
    for (int i = 0; i < l; ++i) {
      // Unboxing a null would throw a NullPointerException without the index, so nulls are checked
      // first.
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i].doubleValue();
    }
    return na;
  }

  /**
   * Create a primitive array of float elements from the given array of Float. If {@code a} is
   * {@code null}, then so is the resulting primitive array.
   *
   * @param a The array to transform to primitive.
   * @return the float[] primitive array, possibly {@code null}.
   * @throws NullPointerException if any element in {@code a} is {@code null}
   */
  @Nullable
  public static float[] toPrimitiveArray(@Nullable final Float[] a) throws NullPointerException {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final float[] na = new float[l];
    for (int i = 0; i < l; ++i) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i].floatValue();
    }
    return na;
  }

  /**
   * Create a primitive array of long elements from the given array of Long. If {@code a} is {@code
   * null}, then so is the resulting primitive array.
   *
   * @param a The array to transform to primitive.
   * @return the long[] primitive array, possibly {@code null}.
   * @throws NullPointerException if any element in {@code a} is {@code null}
   */
  @Nullable
  public static long[] toPrimitiveArray(@Nullable final Long[] a) throws NullPointerException {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final long[] na = new long[l];
    for (int i = 0; i < l; ++i) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i].longValue();
    }
    return na;
  }

  /**
   * Create a primitive array of int elements from the given array of Integer. If {@code a} is
   * {@code null}, then so is the resulting primitive array.
   *
   * @param a The array to transform to primitive.
   * @return the int[] primitive array, possibly {@code null}.
   * @throws NullPointerException if any element in {@code a} is {@code null}
   */
  @Nullable
  public static int[] toPrimitiveArray(@Nullable final Integer[] a) throws NullPointerException {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final int[] na = new int[l];
    for (int i = 0; i < l; ++i) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i].intValue();
    }
    return na;
  }

  private static RuntimeException createValueException(final int i) {
    return new NullPointerException(
        "The component at index " + i + " is null. This is not supported.");
  }

  /**
   * Create an array of non-null {@link Double} from the given array of primitive {@code double}.
   *
   * @param a The array to transform to an object-array, possibly {@code null}.
   * @return a {@code Double[]} array or {@code null}.
   */
  @Nullable
  public static Double[] toObjectArray(@Nullable final double[] a) {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final Double[] oa = new Double[l];
    for (int i = 0; i < l; ++i) {
      oa[i] = Double.valueOf(a[i]);
    }
    return oa;
  }

  /**
   * Create an array of non-null {@link Float} from the given array of primitive {@code float}.
   *
   * @param a The array to transform to an object-array, possibly {@code null}.
   * @return a {@code Float[]} array or {@code null}.
   */
  @Nullable
  public static Float[] toObjectArray(@Nullable final float[] a) {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final Float[] oa = new Float[l];
    for (int i = 0; i < l; ++i) {
      oa[i] = Float.valueOf(a[i]);
    }
    return oa;
  }

  /**
   * Create an array of non-null {@link Long} from the given array of primitive {@code long}.
   *
   * @param a The array to transform to an object-array, possibly {@code null}.
   * @return a {@code Long[]} array or {@code null}.
   */
  @Nullable
  public static Long[] toObjectArray(@Nullable final long[] a) {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final Long[] oa = new Long[l];
    for (int i = 0; i < l; ++i) {
      oa[i] = Long.valueOf(a[i]);
    }
    return oa;
  }

  /**
   * Create an array of non-null {@link Integer} from the given array of primitive {@code int}.
   *
   * @param a The array to transform to an object-array, possibly {@code null}.
   * @return a {@code Integer[]} array or {@code null}.
   */
  @Nullable
  public static Integer[] toObjectArray(@Nullable final int[] a) {
    if (a == null) {
      return null;
    }
    final int l = a.length;
    final Integer[] oa = new Integer[l];
    for (int i = 0; i < l; ++i) {
      oa[i] = Integer.valueOf(a[i]);
    }
    return oa;
  }

  /**
   * Create a new array from the given array, excluding elements in the given range.
   *
   * @param src The array to copy.
   * @param from The lower bound (inclusive).
   * @param to The higher bound (exclusive).
   * @return a new array, or {@code null} if every element from {@code src} is in the range {@code
   *     [from, to)}.
   */
  @Nullable
  public static <T> T[] copyButRange(final T[] src, final int from, final int to) {
    // Bounds are checked in this order, so an empty range (from == to) is rejected too.
    if (from < 0) {
      throw new IllegalArgumentException("from cannot be negative: " + from);
    }
    if (to > src.length) {
      throw new IllegalArgumentException(
          "to is to high: to=" + to + ", length=" + src.length);
    }
    if (from >= to) {
      throw new IllegalArgumentException(from + " >= " + to);
    }
    // When the removed range starts at 0, only the tail remains; removing the whole array returns
    // null, not an empty array.
    if (from == 0) {
      if (to == src.length) {
        return null;
      }
      return Arrays.copyOfRange(src, to, src.length);
    }

    // For example, length 10 with from=3 and to=5 gives 10 - 5 + 3 = 8 elements.
    final int newLength = src.length - to + from;
    final Class<?> type = src.getClass();
    // The new array keeps the runtime component type of src, so casting it back to T[] stays
    // valid.
    final T[] result =
        type == Object[].class
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(type.getComponentType(), newLength);
    System.arraycopy(src, 0, result, 0, from);
    // When the range runs to the end, only the head [0, from) is kept.
    if (to < src.length) {
      System.arraycopy(src, to, result, from, newLength - from);
    }
    return result;
  }

  /**
   * Reverse the content of the given array
   *
   * @param a The array.
   */
  public static <T> void reverse(final T[] a) {
    final int l = a.length;
    // Half the length rounded down; for odd lengths the middle element stays where it is.
    final int max = l >> 1;
    for (int i = 0; i < max; ++i) {
      final T temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverse the content of the given array
   *
   * @param a The array.
   */
  public static void reverse(final double[] a) {
    final int l = a.length;
    final int max = l >> 1;
    for (int i = 0; i < max; ++i) {
      final double temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverse the content of the given array
   *
   * @param a The array.
   */
  public static void reverse(final float[] a) {
    final int l = a.length;
    final int max = l >> 1;
    for (int i = 0; i < max; ++i) {
      final float temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverse the content of the given array
   *
   * @param a The array.
   */
  public static void reverse(final long[] a) {
    final int l = a.length;
    final int max = l >> 1;
    for (int i = 0; i < max; ++i) {
      final long temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverse the content of the given array
   *
   * @param a The array.
   */
  public static void reverse(final int[] a) {
    final int l = a.length;
    final int max = l >> 1;
    for (int i = 0; i < max; ++i) {
      final int temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Concatenate two arrays.
   *
   * @param a the first array
   * @param b the second array
   * @return {@code a} with all elements of {@code b} inserted at the end of it
   */
  public static int[] concat(final int[] a, final int[] b) {
    final int[] res = new int[a.length + b.length];
    System.arraycopy(a, 0, res, 0, a.length);
    System.arraycopy(b, 0, res, a.length, b.length);
    return res;
  }

  /**
   * Create an array with one mandatory element and a variable number of optional elements
   *
   * @param clazz some class of each element of the returned array
   * @param first mandatory element, will be the first element of the result
   * @param others optional elements be added at the end of the array
   * @param <T> a super type of {@code first} and {@code others}
   * @return an array of {@code others.length + 1} instances of {@code clazz}
   */
  @SafeVarargs
  public static <T> T[] toArray(final Class<T> clazz, final T first, final T... others) {
    // Elements must fit clazz at runtime, or the store throws ArrayStoreException.
    final T[] res = genericArray(clazz, others.length + 1);
    res[0] = first;
    System.arraycopy(others, 0, res, 1, others.length);
    return res;
  }

  /**
   * Trivial cross-join of arrays of integers.
   *
   * @param intArrayList List of different arrays of integers. From each array an integer is taken
   *     to fill each index of the result.
   * @return the list of every integer array that can be made with the given input.
   */
  public static List<int[]> crossJoinInt(final List<int[]> intArrayList) {
    if (intArrayList.isEmpty()) {
      // No arrays gives no combinations, although an empty product would otherwise yield one empty
      // combination.
      return Collections.emptyList();
    }
    final int[] buffer = new int[intArrayList.size()];
    final List<int[]> result = new ArrayList<>();
    crossJoinInt(intArrayList, buffer, 0, result);
    return result;
  }

  /**
   * Cross join implementation using recursion. Initialise recursive calls with {@code index = 0}
   * and a correctly-sized {@code buffer}.
   *
   * @param intArrayList list of arrays of values.
   * @param buffer cross join of the values of the {@code intArrayList}.
   * @param index current index to fill. Also indicates the index of the array the values are
   *     taken from.
   * @param result list of all cross join possible.
   */
  private static void crossJoinInt(
      final List<int[]> intArrayList,
      final int[] buffer,
      final int index,
      final List<int[]> result) {
    // Every slot is filled; a copy is stored because the buffer is reused for the next
    // combination.
    if (index == buffer.length) {
      result.add(Arrays.copyOf(buffer, buffer.length));
      return;
    }
    // An empty array at any index leaves no combination at all.
    for (final int value : intArrayList.get(index)) {
      buffer[index] = value;
      crossJoinInt(intArrayList, buffer, index + 1, result);
    }
  }

  /**
   * Cross joins the different elements of the parameters list.
   *
   * @param parametersListList the parameters for which all possible values need to be combined
   * @return the iterable containing all possible parameters values
   */
  public static Iterable<Object[]> crossJoinObjects(final List<Object[]> parametersListList) {
    final Collection<Object[]> result = new ArrayList<>();
    // The deque gives the lists in their original order; the caller's list is not changed.
    final Deque<Object[]> allParameters = new ArrayDeque<>(parametersListList);
    crossJoinObjects(result, allParameters, new ArrayDeque<>());
    return result;
  }

  /**
   * Cross joins the different elements of the parameters list, using recursion.
   *
   * @param result a Collection combining the current element of the parameters to add to all
   *     combinations
   * @param unsetParameters the parameters still to add to a combination, one per one
   * @param parametersValues the temporary values combining the current element of the parameters to
   *     add to all combinations
   */
  protected static void crossJoinObjects(
      final Collection<Object[]> result,
      final Deque<Object[]> unsetParameters,
      final Deque<Object> parametersValues) {
    if (unsetParameters.isEmpty()) {
      final Object[] newCJ = new Object[parametersValues.size()];
      int index = parametersValues.size();
      // Values were added to the front, so iteration gives them newest first; filling from the end
      // restores input order.
      for (final Object p : parametersValues) {
        --index;
        newCJ[index] = p;
      }
      result.add(newCJ);
    } else {
      // The list is removed for this level and pushed back after the loop, so sibling branches see
      // the same deque.
      final Object[] unsetParameter = unsetParameters.pop();
      for (final Object newP : unsetParameter) {
        parametersValues.addFirst(newP);
        crossJoinObjects(result, unsetParameters, parametersValues);
        // Removes the value added above before the next value is tried.
        parametersValues.pop();
      }
      unsetParameters.addFirst(unsetParameter);
    }
  }

  /**
   * Copies and sort the array.
   *
   * @param values values to copy and sort
   * @return a new array containing the {@code values} sorted
   */
  public static int[] copyAndSort(int[] values) {
    int[] copy = Arrays.copyOf(values, values.length);
    Arrays.sort(copy);
    return copy;
  }

  /**
   * Gets whether {@code values} are sorted (monotonic).
   *
   * @param values values to check
   * @return {@code true} if the {@code values} are already sorted, {@code false} otherwise
   */
  public static boolean isSorted(final int[] values) {
    return isSorted(values, 0, values.length);
  }

  /**
   * Gets whether {@code values} are sorted (monotonic) on a {@code [from; to[} range.
   *
   * @param values values to check
   * @return {@code true} if the {@code values} on the {@code [from; to[} range are already sorted,
   *     {@code false} otherwise
   */
  public static boolean isSorted(final int[] values, final int from, int to) {
    // Only to is clamped to the length; a from that is negative or past the end still throws when
    // it is used as an index.
    to = Math.min(to, values.length);
    // Zero or one element counts as sorted.
    if (to - from < 2) {
      return true;
    }
    int previous = values[from];
    for (int i = from + 1; i < to; ++i) {
      final int value = values[i];
      // Equal neighbours are allowed, so the check is for non-decreasing order.
      if (previous > value) {
        return false;
      }
      previous = value;
    }
    return true;
  }
}
