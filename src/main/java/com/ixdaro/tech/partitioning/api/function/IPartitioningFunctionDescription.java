package com.ixdaro.tech.partitioning.api.function;

import java.util.Collection;
import java.util.Collections;

/**
 * A function that is used to describe a partitioning function.
 *
 */
public interface IPartitioningFunctionDescription {
  /**
   * Build the actual function usable to compute partitioning values.
   *
   * @return the function.
   */
  IntIntFunction toFunction();

  /**
   * Returns a human-readable string that represents this function (the entirety of its algorithm),
   * and is properly augmented with given field name.
   *
   * <p>Can be used to store part of the columnar index description.
   *
   * @param fieldName the name of the field this function operates on.
   * @return a human-readable string representing this function.
   */
  default String toHumanString(String fieldName) {
    // Wraps the single name in a one-element collection so both overloads render the same way. A
    // description only needs to implement the collection form.
    return this.toHumanString(Collections.singleton(fieldName));
  }

  /**
   * Returns a human-readable string that represents this function (the entirety of its algorithm),
   * and is properly augmented with given field name.
   *
   * <p>Can be used to store part of the columnar index description.
   *
   * @param fieldNames names of the fields this function operates on.
   * @return a human-readable string representing this function.
   */
  String toHumanString(Collection<String> fieldNames);
}
