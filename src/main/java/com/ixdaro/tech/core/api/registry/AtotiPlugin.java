package com.ixdaro.tech.core.api.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation allows to declare an extension point that can be implemented by values annotated
 * with a corresponding {@link AtotiPluginValue}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AtotiPlugin {

  /**
   * Provides a description of this extension point.
   *
   * @return this extension point description
   */
  String description();

  /**
   * Provides the interface defining this extension point.
   *
   * @return the interface defining the extension point
   */
  Class<? extends IPluginValue> intf();

}
