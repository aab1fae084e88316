/*
 * Holds only a store name until joinToCube turns it into a JoinCopperStore with the chosen join
 * type and no field-to-level mappings yet.
 */
package com.ixdaro.activepivot.copper.private_.store;

import com.ixdaro.activepivot.copper.api.CopperStore;
import com.ixdaro.activepivot.copper.api.UnlinkedCopperStore;

public class BasicUnlinkedCopperStore implements UnlinkedCopperStore {

  protected final String storeName;

  public BasicUnlinkedCopperStore(String storeName) {
    this.storeName = storeName;
  }

  @Override
  public CopperStore joinToCube(JoinType join) {
    return new JoinCopperStore(storeName, new Mapping.JoinData(join), Mapping.EMPTY);
  }

}
