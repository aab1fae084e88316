package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.AProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Runtime compiled property.
 *
 */
@EqualsAndHashCode(callSuper = true)
public abstract class CompiledProperty<T> extends AProperty implements ICompiledProperty<T>, Serializable {

  /** Serial UID version */
  private static final long serialVersionUID = -2840969373310694514L;

  /** The class of the compiled property */
  @Getter
  private final Class<T> targetClass;

  /**
   * Creates a {@link CompiledProperty} to access the target of the given target class.
   *
   * @param name       The name of the {@link ICompiledProperty}
   * @param expression The expression of the {@link ICompiledProperty}
   * @param clazz      The target class on which the property will eventually be evaluated
   */
  protected CompiledProperty(String name, String expression, Class<T> clazz) {
    super(name, expression);
    this.targetClass = clazz;
  }

  @Override
  public CompiledProperty copy() {
    // Returns this rather than a new object, so copies share the same instance.
    return this;
  }

  @Override
  public String toString() {
    return "Property " + this.name + " compiled for " + this.targetClass;
  }

  // methods related to IProperty

  @Override
  public List<IProperty> getPropertyChain() {
    // A compiled property counts as one step, so its chain holds just itself.
    return Collections.singletonList(this);
  }

}
