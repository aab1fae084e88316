/*
 * Resolves a property by looking up its key in the Spring Environment passed to the static create
 * factory; the resolver keeps no other state.
 */
package com.ixdaro.web.spring.api.config;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.core.env.Environment;

/** IxdaRo property resolver which delegates to Spring environment property resolution. */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(staticName = "create")
public final class SpringPropertyResolver implements IIxdaRoPropertyResolver {

  /** The Spring environment. */
  Environment env;

  @Override
  public Object fetch(IIxdaRoProperty prop) {
    // Yields null when the environment holds no value for the key, as Environment.getProperty
    // does.
    return this.env.getProperty(prop.getKey());
  }
}
