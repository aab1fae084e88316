package com.ixdaro.tech.core.api.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation allows to implement an extension point declared using an {@link AtotiPlugin}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AtotiPluginValue {

  /**
   * The interface implementing the extension point, as defined in an {@link AtotiPlugin}
   *
   * @return the interface implementing the extension point
   */
  Class<? extends IPluginValue> intf();

}
