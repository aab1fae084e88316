package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.property.IProperty;

/**
 * Accessor representing multiple {@link IProperty} (field, method, etc.). The values returned must
 * be in the same order as the properties array.
 */
public interface IMultipleAccessor extends IAccessor {

  /**
   * Retrieves the accessed properties.
   *
   * @return The properties
   */
  IProperty[] getProperties();
}
