package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface that enables to add a property.
 *
 * @param <BuilderT> the type of returned builder for method chaining
 */
public interface ICanHaveProperty<BuilderT> {

  /**
   * Sets a property on the component being created.
   *
   * @param key   The property key
   * @param value The property value
   *
   * @return the original builder with the property set
   */
  BuilderT withProperty(String key, String value);

}
