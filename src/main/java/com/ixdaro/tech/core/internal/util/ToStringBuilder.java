package com.ixdaro.tech.core.internal.util;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

/** Builder for toString() methods. */
public class ToStringBuilder {

  /** Key/Value separator used in the built String. */
  private static final String KEY_VALUE_SEPARATOR = "=";

  /** Element separator in the built String. */
  private static final String SEPARATOR = ", ";

  /** Maximum number of value to print when using an array or a collection. */
  private static final int MAX_VALUES_PER_COLLECTION = 10;

  private final StringBuilder sb;

  /** true if at least one property has been appended. */
  private boolean hasValue = false;

  /** Constructor with the simple class name of the object the toString() is built for. */
  public ToStringBuilder(Object o) {
    // The opening "[" is always written; toString always closes it.
    sb = new StringBuilder().append(o.getClass().getSimpleName()).append(" [");
  }

  /**
   * Static constructor for a {@linkplain ToStringBuilder} associated with {@code o}. The associated
   * string will start with the name of the class of {@code o}.
   *
   * @param o the object to represent with {@link ToStringBuilder}
   * @return the built {@linkplain ToStringBuilder}
   */
  public static ToStringBuilder describe(Object o) {
    return new ToStringBuilder(o);
  }

  /**
   * Append a property and its value, if the value is not null.
   *
   * @param key the key.
   * @param value the value.
   * @return this ToStringBuilder.
   */
  public ToStringBuilder append(String key, @Nullable Object value) {
    // Null values are skipped entirely, key included, so hasValue stays false if nothing is
    // appended.
    if (value != null) {
      hasValue = true;
      sb.append(key).append(KEY_VALUE_SEPARATOR).append(value).append(SEPARATOR);
    }
    return this;
  }

  /**
   * Append a property and its values. String representation of values is the toString() of
   * elements. Only the first {@link #MAX_VALUES_PER_COLLECTION} values are displayed.
   *
   * @param key the key.
   * @param values the array of values.
   * @param <T> the type of the values.
   * @return this.
   */
  public <T> ToStringBuilder append(final String key, final T[] values) {
    return append(key, Arrays.asList(values), Function.identity());
  }

  /**
   * Appends a collection of objects by beginning with a '[', ending with ']', and separating items
   * by {@link #SEPARATOR}. If the collection has more than {@link #MAX_VALUES_PER_COLLECTION}
   * elements, then only the first {@link #MAX_VALUES_PER_COLLECTION} values will be appended and
   * "... (n more)" will be added to the output string if there are n elements remaining.
   *
   * @param key the key
   * @param values objects to append
   * @return this
   */
  public ToStringBuilder append(final String key, final Collection<?> values) {
    return append(key, values, Function.identity());
  }

  /**
   * Appends a collection of objects by beginning with a '[', ending with ']', and separating items
   * by {@link #SEPARATOR}. If the collection has more than {@link #MAX_VALUES_PER_COLLECTION}
   * elements, then only the first {@link #MAX_VALUES_PER_COLLECTION} values will be appended and
   * "... (n more)" will be added to the output string if there are n elements remaining.
   *
   * @param key the key
   * @param values objects to append
   * @param extractor how to extract the string representation of each element of the input
   *     collection
   * @param <T> type of input collection elements
   * @return this
   */
  public <T> ToStringBuilder append(
      final String key,
      final Collection<T> values,
      final Function<T, ?> extractor) {
    // Unlike append(key, value), the key is written even for an empty collection, giving "key=[]".
    hasValue = true;
    sb.append(key).append(KEY_VALUE_SEPARATOR).append("[");
    int i = 0;
    for (final T value : values) {
      if (i == 0) {
        sb.append(extractor.apply(value));
      } else {
        // Checked only after the first element; with 15 elements, 10 are printed followed by "...
        // (5 more)".
        if (i >= MAX_VALUES_PER_COLLECTION) {
          sb.append("... (").append(values.size() - MAX_VALUES_PER_COLLECTION).append(" more)");
          break;
        }
        sb.append(SEPARATOR).append(extractor.apply(value));
      }
      i++;
    }
    sb.append("]").append(SEPARATOR);

    return this;
  }

  /**
   * Append the number of elements in a {@link Collection}.
   *
   * @param key the key
   * @param items collection whose size is to be appended (can be <code>null</code>)
   * @return this
   */
  public ToStringBuilder appendCount(final String key, final @Nullable Collection<?> items) {
    // A null collection is shown as a count of 0.
    hasValue = true;
    sb.append(key).append(KEY_VALUE_SEPARATOR).append("(")
        .append((items == null) ? 0 : items.size()).append(")").append(SEPARATOR);
    return this;
  }

  /**
   * Converts the fields to a String.
   *
   * @return the built String
   */
  @Override
  public String toString() {
    // Remove the end SEPARATOR
    String toStringValue = sb.toString();
    if (hasValue) {
      // Every appended property ends with SEPARATOR, whose length is 2; it is removed only when
      // something was appended so the " [" of the header is kept.
      toStringValue = toStringValue.substring(0, toStringValue.length() - 2);
    }
    toStringValue += "]";
    return toStringValue;
  }
}
