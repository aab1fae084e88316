package com.ixdaro.tech.core.api.filtering;

import com.ixdaro.tech.core.api.property.IProperty;

/** Interface to access outputs from one {@link IProperty} */
public interface ISingleAccessor extends IAccessor {

  /**
   * Retrieves the property this accessor is based on.
   *
   * @return The accessor property
   */
  IProperty getProperty();
}
