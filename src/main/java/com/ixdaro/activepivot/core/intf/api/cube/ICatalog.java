package com.ixdaro.activepivot.core.intf.api.cube;

import java.util.Set;

/**
 * A catalog is a set of ActivePivots
 */
public interface ICatalog {

  /**
   * @return the identifier of this catalog
   */
  String getId();

  /**
   * @return the identifiers of the pivots in this catalog
   */
  Set<String> getActivePivots();

  /**
   * @param id the identifier of the pivot
   *
   * @return the pivot identified by this id, or null if it does not exists
   */
  IMultiVersionActivePivot getActivePivot(String id);

}
