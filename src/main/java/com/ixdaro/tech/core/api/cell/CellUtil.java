package com.ixdaro.tech.core.api.cell;

import com.ixdaro.tech.core.internal.cell.impl.ObjectCell;

/**
 * Utility class for creating {@link IWritableCell cells}.
 */
public final class CellUtil {

  /**
   * Private constructor.
   */
  private CellUtil() {
    // prevent instantiation.
  }

  /**
   * @return A new writeable cell.
   *
   * @see ObjectCell#empty()
   */
  public static IWritableCell empty() {
    // Returns a writable cell even though it starts with no value.
    return ObjectCell.empty();
  }

  /**
   * Creates a readable cell that will provide {@code value} when read.
   *
   * @param value The value that will be provides by the cell.
   *
   * @return A new readable cell.
   *
   * @see ObjectCell#of(Object)
   */
  public static IWritableCell of(final Object value) {
    // The returned cell is writable, so callers may overwrite the given value.
    return ObjectCell.of(value);
  }

}
