package com.ixdaro.activepivot.core.impl.internal.description;

/**
 * Static strings to the names of the metadata to include in an ordered {@link
 * com.ixdaro.tech.core.api.ordering.IComparator parametrized
 * <tt>IComparator</tt>}. names.
 *
 */
public final class ComparatorOrderDescriptionNames {

  /**
   * Never instantiated; the class only carries the metadata name constants that order descriptions
   * use as setter suffixes.
   */
  private ComparatorOrderDescriptionNames() {
    // prevent instantiation
  }

  /**
   * Metadata name for the expected first objects of an order comparator.
   */
  public static final String FIRST_OBJECTS = "firstObjects";

  /**
   * Metadata name for the expected last objects of an order comparator.
   */
  public static final String LAST_OBJECTS = "lastObjects";
}
