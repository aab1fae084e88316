package com.ixdaro.tech.core.internal.util;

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

import org.jspecify.annotations.Nullable;

/** Utility class for arrays and array-like data structures. */
public class ArrayUtil {

  /** Avoids instantiating an array to 0 each time. */
  public static final int[] EMPTY_INT_ARRAY = new int[0];

  private ArrayUtil() {
    // Nothing to do
  }

  /**
   * Maximum value in an array of ints.
   *
   * @param array An array of ints
   * @return maximum value
   */
  public static int max(final int[] array) {
    // An empty array gives Integer.MIN_VALUE, which cannot be told apart from an array holding
    // only that value.
    var max = Integer.MIN_VALUE;
    for (final var v : array) {
      if (v > max) {
        max = v;
      }
    }
    return max;
  }

  /**
   * Minimum value in an array of ints.
   *
   * @param array An array of ints
   * @return minimum value
   */
  public static int min(final int[] array) {
    // An empty array gives Integer.MAX_VALUE, which cannot be told apart from an array holding
    // only that value.
    var min = Integer.MAX_VALUE;
    for (final var v : array) {
      if (v < min) {
        min = v;
      }
    }
    return min;
  }

  /**
   * Checks whether a value is present in an array.
   *
   * @param array Array to look the value in
   * @param v Value to look for
   * @return Whether {@code v} is present
   */
  public static boolean contains(final int[] array, final int v) {
    return ArrayUtil.indexOf(array, v) >= 0;
  }

  /**
   * Checks whether values in an array are all present in another.
   *
   * @param a Haystack array
   * @param b Needles array
   * @return Whether all values in {@code b} are present in {@code a}
   */
  public static boolean containsAll(final int[] a, final int[] b) {
    // Linear scan per needle, so the cost is a.length times b.length; an empty b always yields
    // true.
    for (final int v : b) {
      if (!ArrayUtil.contains(a, v)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gets the index of a value in an array.
   *
   * @param array Array to look the value in
   * @param v Value to look for
   * @return Index of the value in the array, or -1 if absent
   */
  public static <V> int indexOf(final V[] array, final V v) {
    for (var i = 0; i < array.length; i++) {
      // Objects.equals lets a null needle match a null slot and returns the first such index.
      if (Objects.equals(array[i], v)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the index of a value in an array.
   *
   * @param array Array to look the value in
   * @param v Value to look for
   * @return Index of the value in the array, or -1 if absent
   */
  public static int indexOf(final int[] array, final int v) {
    for (var i = 0; i < array.length; i++) {
      if (array[i] == v) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gets the index of a value in an array, or throws exception if absent.
   *
   * @param array Array to look the value in
   * @param v Value to look for
   * @return Index of the value in the array
   * @throws NoSuchElementException if value is absent in array
   */
  @SuppressWarnings("StringSplitter")
  public static int indexOfOrThrow(final int[] array, final int v) throws NoSuchElementException {
    final int position = ArrayUtil.indexOf(array, v);
    if (position >= 0) {
      return position;
    } else if (array.length <= 20) {
      throw new NoSuchElementException("%d not in array %s".formatted(v, Arrays.toString(array)));
    } else {
      throw new NoSuchElementException(
          "%d not in array %s"
              .formatted(
                  v,
                  IntStream.of(array)
                      .limit(20L)
                      .mapToObj(String::valueOf)
                      .collect(Collectors.joining(", ", "[", ", ...]"))));
    }
  }

  /**
   * Swaps positions of two values within an array.
   *
   * @param array Array which values are to be swapped
   * @param i Index of the first value
   * @param j Index of the second value
   * @param <T> Type of the array values (to avoid casting)
   */
  public static <T> void swap(final T[] array, final int i, final int j) {
    final var v = array[i];
    array[i] = array[j];
    array[j] = v;
  }

  /**
   * Instantiates a new mutable {@link List}.
   *
   * @param args Initial elements to put in the list
   * @param <T> Type of the list elements (to avoid casting)
   * @return Mutable list
   */
  @SafeVarargs
  public static <T> List<T> mutableList(final T... args) {
    final List<T> list = new ArrayList<>(args.length);
    Collections.addAll(list, args);
    return list;
  }

  /**
   * Instantiates a new mutable {@link Set}.
   *
   * @param args Initial elements to put in the set
   * @param <T> Type of the set elements (to avoid casting)
   * @return Mutable set
   */
  @SafeVarargs
  public static <T> Set<T> mutableSet(final T... args) {
    // newHashSet sizes the set so args.length elements fit without rehashing; duplicate arguments
    // collapse into one element.
    final Set<T> set = HashSet.newHashSet(args.length);
    Collections.addAll(set, args);
    return set;
  }

  /**
   * Instantiates a new mutable {@link Map}.
   *
   * @param args Initial key/value pairs to put in the map
   * @param <T> Type of the first generic argument of the {@link java.util.Map} (to avoid casting)
   * @param <E> Type of the second generic argument of the {@link java.util.Map} (to avoid casting)
   * @return Mutable map
   * @throws IllegalArgumentException If no value is provided for a key (odd number of {@code args})
   */
  public static <T, E> Map<T, E> mutableMap(final Object... args) {
    final var argc = args.length;
    // Keys and values alternate, so an odd count would leave a key without a value.
    if (argc % 2 != 0) {
      throw new IllegalArgumentException("There should be an even number of args. Was " + argc);
    }
    final Map<T, E> map = HashMap.newHashMap(argc / 2);
    for (var i = 0; i < argc; i += 2) {
      // Unchecked casts: a wrongly typed argument only fails later, when the map entry is read as
      // T or E; a repeated key keeps its last value.
      map.put((T) args[i], (E) args[i + 1]);
    }
    return map;
  }

  /**
   * Converts an array into a {@link Map} which keys are the Array indexes.
   *
   * @param array Array to use
   * @param <T> Type of the values in the array (to avoid casting)
   * @return {@link Map} containing the values at their indexes
   */
  @SuppressWarnings("nullness") // Map may accept null values
  public static <T> Map<Integer, T> toMap(final @Nullable T[] array) {
    // A null array maps to an immutable empty map, while any other array gives a mutable HashMap.
    if (array == null) {
      return Collections.emptyMap();
    }
    final Map<Integer, T> map = new HashMap<>();
    for (var i = 0; i < array.length; i++) {
      map.put(i, array[i]);
    }
    return map;
  }

  /**
   * Converts an object to an array.
   *
   * @param args Objects to set into an array.
   * @param <T> Type of the array to be returned.
   * @return New array containing the objects.
   */
  @SafeVarargs
  public static <T> T[] genericArray(final T... args) {
    // Returns the varargs array itself, with no copy, so a caller passing an existing array gets
    // that same array back.
    return args;
  }

  /**
   * Converts an object to an array.
   *
   * @param clazz Type of the array to be returned.
   * @param size Size of the array to be created.
   * @param <T> Type of the array to be returned.
   * @param <U> Type of the elements of the array to be returned.
   * @return New array containing the objects.
   */
  @SuppressWarnings("unchecked")
  public static <T, U extends T> U[] genericArray(final Class<T> clazz, final int size) {
    // Array.newInstance fails for a primitive class, since the result must be an object array.
    return (U[]) Array.newInstance(clazz, size);
  }

  /**
   * Use to get all the values of an array join with an element. This makes it look somewhat like
   * the method "join(CharSequence, CharSequence ...)".
   *
   * @param separator delimiter to join with the values
   * @param args the values to join with the delimiter
   * @param <T> type of the array parameters
   * @return string with all the array values separated with the delimiter
   */
  @SafeVarargs
  public static <T> CharSequence join(final String separator, final T... args) {
    // Null and empty arrays both give an empty string; null elements are appended as the text
    // "null".
    if (null == args) {
      return "";
    }
    final var argsCnt = args.length;
    if (0 == argsCnt) {
      return "";
    }
    final var sb = new StringBuilder();
    // The first element goes in alone so the separator sits only between elements, e.g. ("-", a,
    // b, c) gives "a-b-c".
    sb.append(args[0]);
    for (var i = 1; i < argsCnt; ++i) {
      sb.append(separator).append(args[i]);
    }
    return sb;
  }

  /**
   * Append to {@code sb} the values from {@code args}, separated by {@code separator}.
   *
   * @param sb the {@code StringBuilder} to use
   * @param separator delimiter to join with the values
   * @param args the values to join with the delimiter
   * @param <T> type of the array parameters
   */
  @SafeVarargs
  public static <T> void joinInto(final StringBuilder sb, final char separator, final T... args) {
    if (null == args) {
      return;
    }
    final var argsCnt = args.length;
    if (0 == argsCnt) {
      return;
    }
    sb.append(args[0]);
    for (var i = 1; i < argsCnt; ++i) {
      sb.append(separator).append(args[i]);
    }
  }

  /**
   * Converts an array of objects {@link Double} into an array of double. {@code null} values are
   * not allowed.
   *
   * <p>Unlike {@link ArrayUtils#toPrimitive(Double[])} which returns 0.0D for each null elements,
   * it throws a {@link NullPointerException}.
   *
   * @param a Array to be converted
   * @return Primitive array
   * @throws NullPointerException If at least one value in the array is null
   */
  public static @Nullable double[] toPrimitiveArray(final @Nullable Double[] a)
      throws NullPointerException {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var na = new double[l];
    for (var i = 0; i < l; i++) {
      // Checked explicitly so the message names the index; auto-unboxing would throw a bare
      // NullPointerException.
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i];
    }
    return na;
  }

  /**
   * Converts an array of objects {@link Float} into an array of float. {@code null} values are not
   * allowed.
   *
   * <p>Unlike {@link ArrayUtils#toPrimitive(Float[])} which returns 0.0F for each null elements, it
   * throws a {@link NullPointerException}.
   *
   * @param a Array to be converted
   * @return Primitive array
   * @throws NullPointerException If at least one value in the array is null
   */
  public static @Nullable float[] toPrimitiveArray(final @Nullable Float[] a)
      throws NullPointerException {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var na = new float[l];
    for (var i = 0; i < l; i++) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i];
    }
    return na;
  }

  /**
   * Converts an array of objects {@link Long} into an array of long. {@code null} values are not
   * allowed.
   *
   * <p>Unlike {@link ArrayUtils#toPrimitive(Long[])} which returns 0L for each null elements, it
   * throws a {@link NullPointerException}.
   *
   * @param a Array to be converted
   * @return Primitive array
   * @throws NullPointerException If at least one value in the array is null
   */
  public static @Nullable long[] toPrimitiveArray(final @Nullable Long[] a)
      throws NullPointerException {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var na = new long[l];
    for (var i = 0; i < l; i++) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i];
    }
    return na;
  }

  /**
   * Converts an array of objects {@link Integer} into an array of int. {@code null} values are not
   * allowed.
   *
   * <p>Unlike {@link ArrayUtils#toPrimitive(Integer[])} which returns 0 for each null elements, it
   * throws a {@link NullPointerException}.
   *
   * @param a Array to be converted
   * @return Primitive array
   * @throws NullPointerException If at least one value in the array is null
   */
  public static @Nullable int[] toPrimitiveArray(final @Nullable Integer[] a)
      throws NullPointerException {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var na = new int[l];
    for (var i = 0; i < l; i++) {
      if (a[i] == null) {
        throw createValueException(i);
      }
      na[i] = a[i];
    }
    return na;
  }

  private static RuntimeException createValueException(int i) {
    return new NullPointerException(
        "The component at index " + i + " is null. This is not supported.");
  }

  /**
   * Converts an array of primitive type {@code double} into an array of {@link Double} objects.
   *
   * @param a Array to be converted
   * @return Object array of {@link Double}s
   */
  public static @Nullable Double[] toObjectArray(final @Nullable double[] a) {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var oa = new Double[l];
    for (var i = 0; i < l; i++) {
      oa[i] = a[i];
    }
    return oa;
  }

  /**
   * Converts an array of primitive type {@code float} into an array of {@link Float} objects.
   *
   * @param a Array to be converted
   * @return Object array of {@link Float}s
   */
  public static @Nullable Float[] toObjectArray(final @Nullable float[] a) {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var oa = new Float[l];
    for (var i = 0; i < l; i++) {
      oa[i] = a[i];
    }
    return oa;
  }

  /**
   * Converts an array of primitive type {@code long} into an array of {@link Long} objects.
   *
   * @param a Array to be converted
   * @return Object array of {@link Long}s
   */
  public static @Nullable Long[] toObjectArray(final @Nullable long[] a) {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var oa = new Long[l];
    for (var i = 0; i < l; i++) {
      oa[i] = a[i];
    }
    return oa;
  }

  /**
   * Converts an array of primitive type {@code int} into an array of {@link Integer} objects.
   *
   * @param a Array to be converted
   * @return Object array of {@link Integer}s
   */
  public static @Nullable Integer[] toObjectArray(final @Nullable int[] a) {
    if (a == null) {
      return null;
    }
    final var l = a.length;
    final var oa = new Integer[l];
    for (var i = 0; i < l; i++) {
      oa[i] = a[i];
    }
    return oa;
  }

  /**
   * Copies values from an array but those in the selected range.
   *
   * @param src Array to take elements from
   * @param from First index (included) of the range to throw out
   * @param to Last index (excluded) of the range to throw out
   * @param <T> Type of the array elements
   * @return Copy of the array but the values in the range {@code from}...{@code to-1}
   * @throws IllegalArgumentException If {@code from} &lt; 0, {@code to} &gt; {@code src.length} or
   *     {@code from} &gt;= {@code to}
   */
  public static <T> @Nullable T[] copyButRange(final T[] src, final int from, final int to) {
    // Removes the half-open range [from, to); an empty range is rejected rather than returning a
    // copy.
    if (from < 0) {
      throw new IllegalArgumentException("from cannot be negative: " + from);
    }
    if (to > src.length) {
      throw new IllegalArgumentException("to is to high: to=" + to + ", length=" + src.length);
    }
    if (from >= to) {
      throw new IllegalArgumentException(from + " >= " + to);
    }
    if (from == 0) {
      // When the range starts at 0, only the tail is kept, and removing the whole array returns
      // null instead of an empty array.
      return to == src.length ? null : Arrays.copyOfRange(src, to, src.length);
    }
    // Kept elements are the from-element prefix plus the tail: length 10, from 2, to 5 gives 10 -
    // 5 + 2 = 7.
    final var newLength = src.length - to + from;
    final var type = src.getClass();
    // Reflection keeps the runtime component type of src, e.g. String[] stays String[], so callers
    // can cast the result safely.
    @SuppressWarnings("unchecked")
    final T[] result =
        type == Object[].class
            ? (T[]) new Object[newLength]
            : (T[]) Array.newInstance(type.getComponentType(), newLength);
    System.arraycopy(src, 0, result, 0, from);
    if (to < src.length) {
      System.arraycopy(src, to, result, from, newLength - from);
    }
    return result;
  }

  /**
   * Reverses values of an array.
   *
   * @param a Array to be reversed
   * @param <T> Type of values in the array
   */
  public static <T> void reverse(final T[] a) {
    final var l = a.length;
    // Only the first half is walked; for odd lengths the middle element stays in place, e.g.
    // length 5 gives 2 swaps.
    final var max = l >> 1;
    for (var i = 0; i < max; i++) {
      final var temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverses values of an array of primitive type {@code double}.
   *
   * @param a Array to be reversed
   */
  public static void reverse(final double[] a) {
    final var l = a.length;
    final var max = l >> 1;
    for (var i = 0; i < max; i++) {
      final var temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverses values of an array of primitive type {@code float}.
   *
   * @param a Array to be reversed
   */
  public static void reverse(final float[] a) {
    final var l = a.length;
    final var max = l >> 1;
    for (var i = 0; i < max; i++) {
      final var temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverses values of an array of primitive type {@code long}.
   *
   * @param a Array to be reversed
   */
  public static void reverse(final long[] a) {
    final var l = a.length;
    final var max = l >> 1;
    for (var i = 0; i < max; i++) {
      final var temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Reverses values of an array of primitive type {@code int}.
   *
   * @param a Array to be reversed
   */
  public static void reverse(final int[] a) {
    final var l = a.length;
    final var max = l >> 1;
    for (var i = 0; i < max; i++) {
      final var temp = a[i];
      a[i] = a[l - i - 1];
      a[l - i - 1] = temp;
    }
  }

  /**
   * Concatenates two arrays.
   *
   * @param a First array to be put into the concatenated array
   * @param b Second array to be put into the concatenated array
   * @return Array of primitive type {@code int} containing the values from the two input arrays
   */
  public static int[] concat(final int[] a, final int[] b) {
    final var res = new int[a.length + b.length];
    System.arraycopy(a, 0, res, 0, a.length);
    System.arraycopy(b, 0, res, a.length, b.length);
    return res;
  }

  /**
   * Converts values (including a first one) into an array.
   *
   * @param clazz Type of the values (to create the array)
   * @param first First value to be put in the array
   * @param others Additional values to be put in the array
   * @param <T> Type of the values (to create the array)
   * @return Built array
   */
  @SafeVarargs
  public static <T> T[] toArray(final Class<T> clazz, final T first, final T... others) {
    // The result has the runtime type clazz[], not the generic type of others, so it stays usable
    // where a typed array is needed.
    final var res = ArrayUtil.genericArray(clazz, others.length + 1);
    res[0] = first;
    System.arraycopy(others, 0, res, 1, others.length);
    return res;
  }

  /**
   * The cartesian product of a list of ints.
   *
   * @param intArrayList List to compute its cartesian product.
   * @return List containing the cartesian product of the list containing the arrays in {@code
   *     intArrayList}
   */
  public static List<int[]> crossJoinInt(final List<int[]> intArrayList) {
    if (intArrayList.isEmpty()) {
      return Collections.emptyList();
    }

    // One slot per input array; each slot holds the current pick for that column while recursion
    // fills the later ones.
    final var buffer = new int[intArrayList.size()];
    final List<int[]> result = new ArrayList<>();

    ArrayUtil.crossJoinInt(intArrayList, buffer, 0, result);

    return result;
  }

  /**
   * Recursively generates the cartesian product from the {@code index}-th column.
   *
   * @param intArrayList everything relevant for the cartesian product
   * @param buffer the buffer used to build each line of the cartesian product
   * @param index index of the column being generated
   * @param result the result set to be populated
   */
  private static void crossJoinInt(
      final List<int[]> intArrayList, final int[] buffer, final int index, final List<int[]> result) {
    if (index == buffer.length) {
      // The buffer is copied because it is reused for every row; an empty input array anywhere
      // yields no rows at all.
      result.add(Arrays.copyOf(buffer, buffer.length));
      return;
    }

    // Leftmost column varies slowest: [[1,2],[3,4]] gives [1,3], [1,4], [2,3], [2,4].
    for (final var value : intArrayList.get(index)) {
      buffer[index] = value;
      ArrayUtil.crossJoinInt(intArrayList, buffer, index + 1, result);
    }
  }

  /**
   * Cartesian product of a list of object arrays.
   *
   * @param parametersListList the list containing the arrays representing the parameters
   * @return an iterable containing, for each entry, one {@link Object} from one list for each index
   *     of the input one
   */
  public static Iterable<Object[]> crossJoinObjects(final List<Object[]> parametersListList) {

    // Unlike crossJoinInt, an empty list yields one empty row, since the recursion immediately
    // reaches its base case.
    final Collection<Object[]> result = new ArrayList<>();
    final Deque<Object[]> allParameters = new ArrayDeque<>(parametersListList);
    ArrayUtil.crossJoinObjects(result, allParameters, new ArrayDeque<>());

    return result;
  }

  /**
   * Recursive crossJoin algorithm filling the result set.
   *
   * @param result where all the entries would gather
   * @param unsetParameters the queue or parameters that have not been "iterated on"
   * @param parametersValues parameter's value for the current entry being built
   */
  protected static void crossJoinObjects(
      final Collection<Object[]> result,
      final Deque<Object[]> unsetParameters,
      final Deque<Object> parametersValues) {

    if (unsetParameters.isEmpty()) {

      final var newCJ = new Object[parametersValues.size()];
      var index = parametersValues.size();
      // Values were pushed onto the front, so the deque holds them newest first; filling from the
      // end restores input order.
      for (final var p : parametersValues) {
        index--;
        newCJ[index] = p;
      }
      result.add(newCJ);
    } else {

      // The array is popped for this level and pushed back afterwards, so the deque is left
      // unchanged for the caller's next iteration.
      final var unsetParameter = unsetParameters.pop();

      for (final var newP : unsetParameter) {
        parametersValues.addFirst(newP);
        ArrayUtil.crossJoinObjects(result, unsetParameters, parametersValues);
        // Undoes the addFirst above so sibling values do not pile up in the row being built.
        parametersValues.pop();
      }

      unsetParameters.addFirst(unsetParameter);
    }
  }

  /**
   * Sorts a copy of the provided array and returns it.
   *
   * @param values Array to be sorted
   * @return Sorted copy
   */
  public static int[] copyAndSort(final int[] values) {
    final var copy = Arrays.copyOf(values, values.length);
    Arrays.sort(copy);
    return copy;
  }

  /**
   * Indicates if the provided {@code int}s are sorted.
   *
   * @param values {@code int}s to check
   * @return <code>true</code> if the elements are sorted, and <code>false</code> otherwise
   */
  public static boolean isSorted(final int[] values) {
    return ArrayUtil.isSorted(values, 0, values.length);
  }

  /**
   * Indicates if the provided {@code int}s are sorted.
   *
   * @param values {@code int}s to check
   * @param from the first index to be checked
   * @param to the index after the last element to check
   * @return <code>true</code> if the elements are sorted, and <code>false</code> otherwise
   */
  @SuppressWarnings({"java:S127"})
  public static boolean isSorted(final int[] values, int from, int to) {
    // to is clamped to the array length but from is not checked, so a negative or too large from
    // throws when indexed.
    to = Math.min(to, values.length);
    if (to - from < 2) {
      return true;
    }
    var previous = values[from];
    for (var i = from + 1; i < to; i++) {
      final var value = values[i];
      // Equal neighbours are accepted, so this checks non-decreasing order.
      if (previous > value) {
        return false;
      }
      previous = value;
    }
    return true;
  }
}
