package com.ixdaro.tech.dictionaries.internal;

import java.io.Serializable;

/**
 * This interface wraps accesses to coordinates array for multi-dimension objects.
 *
 */
public interface IPoint extends Serializable {

  /**
   * The number of coordinates; valid indexes for getCoordinate run from 0 to length minus 1.
   */
  int length();

  int getCoordinate(int i);

  /**
   * May return the internal array, so callers should not modify it.
   */
  int[] getCoordinates();

  void transferCoordinates(int[] destination);

  /**
   * The first array lists which coordinate indexes to copy, in order, into destination.
   */
  void transferCoordinates(int[] coordinates, int[] destination);
}
