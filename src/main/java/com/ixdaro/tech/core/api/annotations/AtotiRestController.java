package com.ixdaro.tech.core.api.annotations;

import jakarta.annotation.Nonnull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the class to be used as a REST controller, and declares its namespace and version.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AtotiRestController {


  /**
   * Sentinel meaning no version was declared; it is the default of version().
   */
  String UNDEFINED = "__undefined__";

  /**
   * The namespace of the API.
   */
  @Nonnull
  String namespace();

  /**
   * The version of the API.
   * @deprecated Use {@link #versions()} to filter incompatible versions and {@link #revision()} to track changes
   */
  @Deprecated(since = "6.1.10", forRemoval = true)
  @Nonnull
  String version() default UNDEFINED;

  /**
   * The versions that are supported by this API.
   */
  @Nonnull
  String[] versions() default {};
  
  /**
   * Revision of the endpoints.
   */
  int revision() default 1;
}
