package com.ixdaro.tech.aggregation.api;

/**
 * Aggregation operation bound to its source and aggregate columns.
 *
 */
public interface IAggregationBinding {

  /**
   * Copies the source value at {@code fromRow} into the aggregate at {@code toRow}.
   *
   * @param fromRow starting position in cached object
   * @param toRow aggregation position in aggregate object
   */
  void copy(int fromRow, int toRow);

  /**
   * Batch method for {@link #copy(int, int)}. Calls it for each pair in the mapping array.
   *
   * @param mapping mapping of (fromRow, toRow) positions
   * @param nbCoords number of (from , to ) coordinate pairs
   */
  default void copy(final int[] mapping, final int nbCoords) {
    // mapping is flat: pair i is at positions 2i and 2i+1, so the array must hold at least 2 *
    // nbCoords values. For example, {4, 0, 7, 1} with nbCoords 2 copies row 4 to 0 and row 7 to 1.
    for (int i = 0; i < nbCoords; i++) {
      final int fromRow = mapping[i << 1];
      final int toRow = mapping[(i << 1) + 1];
      copy(fromRow, toRow);
    }
  }

  /**
   * Aggregates the source value at {@code fromRow} into the aggregate at {@code toRow}.
   *
   * @param fromRow starting position in cached object
   * @param toRow aggregation position in aggregate object
   */
  void aggregate(int fromRow, int toRow);

  /**
   * Batch method for {@link #aggregate(int, int)}. Calls it for each pair in the mapping array.
   *
   * @param mapping mapping of (fromRow, toRow) positions
   * @param nbCoords number of (from , to ) coordinate pairs
   */
  default void aggregate(final int[] mapping, final int nbCoords) {
    // Same flat pair layout as the batch copy method, with nbCoords pairs read in order.
    for (int i = 0; i < nbCoords; i++) {
      final int fromRow = mapping[i << 1];
      final int toRow = mapping[(i << 1) + 1];
      aggregate(fromRow, toRow);
    }
  }

  /**
   * Removes the contribution of the source value at {@code fromRow} from the aggregate at
   * {@code toRow}.
   *
   * @param fromRow starting position in cached object
   * @param toRow aggregation position in aggregate object
   */
  void disaggregate(int fromRow, int toRow);
}
