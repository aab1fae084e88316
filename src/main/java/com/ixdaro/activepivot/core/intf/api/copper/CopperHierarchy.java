package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Public API for a {@link CopperHierarchy}.
 */
public interface CopperHierarchy extends Publishable<CopperHierarchy> {

  /**
   * Returns the level of this hierarchy with the given name, used to build level conditions or
   * level values in copper.
   */
  CopperLevel level(String name);
}
