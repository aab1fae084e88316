package com.ixdaro.tech.core.api.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Entry point annotation that allows to customize an interface through {@link Registry#setType(Class,
 * Class)}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AtotiType {

  /**
   * @return the interface's intended use
   */
  String description();

  /**
   * @return the configurable interface
   */
  Class<?> intf();

}
