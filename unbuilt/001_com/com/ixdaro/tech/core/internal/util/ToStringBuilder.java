package com.ixdaro.tech.core.internal.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to help implementing consistent {@link Object#toString()} implementations.
 *
 * <p>Fields containing {@code null} values are not printed.
 *
 */
public class ToStringBuilder {

  /**
   * The trailing SEPARATOR added by each append is trimmed once in toString, and only when
   * hasValue is set.
   */
  private static final String KEY_VALUE_SEPARATOR = "=";

  private static final String SEPARATOR = ", ";

  private static final int MAX_VALUES_PER_COLLECTION = 10;

  private final StringBuilder sb;

  private boolean hasValue = false;


  /**
   * @param o The object to stringify.
   */
  public ToStringBuilder(final Object o) {
    this.sb = new StringBuilder().append(o.getClass().getSimpleName()).append(" [");
  }

  /**
   * @param o The object to stringify.
   * @return A new {@link ToStringBuilder}.
   */
  public static ToStringBuilder describe(final Object o) {
    return new ToStringBuilder(o);
  }


  /**
   * Append one key-value association.
   *
   * @param key The key.
   * @param value The associated value.
   * @return The current instance, for call chaining.
   */
  public ToStringBuilder append(final String key, final @Nullable Object value) {
    // Null values are skipped entirely, so hasValue stays false when every field is null.
    if (value != null) {
      hasValue = true;
      sb.append(key).append(KEY_VALUE_SEPARATOR).append(value).append(SEPARATOR);
    }
    return this;
  }

  /**
   * Append one key-values association.
   *
   * <p>The values are displayed with the usual {@link Collection#toString()} representation.
   *
   * @param key The key.
   * @param values The values displayed with {@link Collection#toString()}.
   * @param <T> Type of the values.
   * @return The current instance, for call chaining.
   */
  public <T> ToStringBuilder append(final String key, final T[] values) {
    return append(key, Arrays.asList(values), Function.identity());
  }

  /**
   * Append one key-values association.
   *
   * <p>The values are displayed with the usual {@link Collection#toString()} representation.
   *
   * @param key The key.
   * @param values The values.
   * @return The current instance, for call chaining.
   */
  public ToStringBuilder append(final String key, final Collection<?> values) {
    return append(key, values, Function.identity());
  }

  /**
   * Append one key-values association.
   *
   * <p>The values are displayed with the usual {@link
   * Collection#toString()} representation.
   *
   * @param key The key.
   * @param values The values to be stringified with {@code extractor} function.
   * @param extractor Function to stringify the values.
   * @param <T> Type of the value.
   * @return The current instance, for call chaining.
   */
  public <T> ToStringBuilder append(
      final String key, final Collection<T> values, final Function<T, ?> extractor) {
    // Collection forms always print, even when empty, giving "key=[]".
    hasValue = true;
    sb.append(key).append(KEY_VALUE_SEPARATOR).append("[");
    var i = 0;
    for (final var value : values) {
      if (i == 0) {
        sb.append(extractor.apply(value));
      } else {
        // At most MAX_VALUES_PER_COLLECTION (10) items are shown. With 15 items the output reads
        // "..., ... (5 more)".
        if (i >= MAX_VALUES_PER_COLLECTION) {
          sb.append("... (").append(values.size() - MAX_VALUES_PER_COLLECTION).append(" more)");
          break;
        } else {
          sb.append(SEPARATOR).append(extractor.apply(value));
        }
      }

      i++;
    }
    sb.append("]").append(SEPARATOR);
    return this;
  }

  /**
   * Appends to the {@link StringBuilder} the size of the {@code items} size. The size is written in
   * parenthesis.
   *
   * @param key The key.
   * @param items The values whose size is going to be stringified.
   * @return The current instance, for call chaining.
   */
  public ToStringBuilder appendCount(final String key, final @Nullable Collection<?> items) {
    // A null collection prints as a count of 0 rather than being skipped.
    hasValue = true;
    sb.append(key)
        .append(KEY_VALUE_SEPARATOR)
        .append("(")
        .append(items == null ? 0 : items.size())
        .append(")")
        .append(SEPARATOR);
    return this;
  }

  @Override
  public String toString() {
    String toStr = sb.toString();
    if (hasValue) {
      // Removes the trailing ", " left by the last append.
      toStr = toStr.substring(0, toStr.length() - SEPARATOR.length());
    }
    toStr += "]";
    return toStr;
  }
}
