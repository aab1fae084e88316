package com.ixdaro.tech.core.api.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation allows to implement an extension point declared using an
 * {@link AtotiExtendedPlugin}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AtotiExtendedPluginValue {

  /**
   * Key of the implementation
   *
   * @return the key
   */
  String key();
  /**
   * The interface implementing the extension point, as defined in an {@link AtotiExtendedPlugin}
   *
   * @return the interface implementing the extension point
   */
  Class<? extends IExtendedPluginValue> intf();

}
