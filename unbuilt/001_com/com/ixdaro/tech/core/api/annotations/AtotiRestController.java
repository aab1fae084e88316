package com.ixdaro.tech.core.api.annotations;

import jakarta.annotation.Nonnull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for any rest controller.
 *
 * <p><b>Namespace</b> defines what namespace the controller belongs to.
 *
 * <p>You can specify the <b>versions</b> numbers of your controller (for instance :
 * {&quot;1&quot;}), meaning that it is compatible with those versions.
 *
 * <p>The <b>revision</b> number indicates the minor version of your api : eg: "1.02".
 *
 * <p>Example:
 *
 * <pre>
 * &#64;AtotiRestController(versions = {&quot;1&quot;, &quot;2&quot;}, namespace = &quot;ns&quot;, revision = 5)
 * class ControllerExample</pre>
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AtotiRestController {

  /**
   * Runtime retention keeps these values readable by reflection when controllers are registered.
   */
  @Nonnull
  String namespace();

  @Nonnull
  String[] versions() default {};

  /**
   * API revision. Starting at 1.
   */
  int revision() default 1;
}
