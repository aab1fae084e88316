package com.ixdaro.tech.core.internal.registry;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the default class for a given interface.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface IxdaRoDefaultType {

  /**
   * The interface.
   *
   * @return the interface
   */
  Class<?> intf();

}
