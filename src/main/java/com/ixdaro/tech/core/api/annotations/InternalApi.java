package com.ixdaro.tech.core.api.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a package, type or member that is internal: it may change or disappear in any version,
 * without notice.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface InternalApi {

  /** The version since which the element is internal. */
  String since();
}
