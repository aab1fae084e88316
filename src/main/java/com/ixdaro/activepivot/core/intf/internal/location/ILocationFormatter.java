package com.ixdaro.activepivot.core.intf.internal.location;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

/** A formatter of locations. */
public interface ILocationFormatter {

  /**
   * Renders the given location as a string.
   *
   * @param location The location.
   * @return A textual representation of the location.
   */
  default String format(ILocation location) {
    // Delegates to the builder variant so implementors write a single rendering; a fresh builder
    // per call keeps this overload free of shared state.
    StringBuilder sb = new StringBuilder();
    format(sb, location);
    return sb.toString();
  }

  /**
   * Appends the given location to the given string builder.
   *
   * @param builder The string builder.
   * @param location The location.
   */
  void format(StringBuilder builder, ILocation location);
}
