package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;

import lombok.EqualsAndHashCode;

/**
 * Extension of {@link CompiledProperty} that also contains a chain of {@link IProperty property chain}
 * to do full retrievals.
 *
 */
@EqualsAndHashCode(callSuper = true)
public class CompiledAndChainProperty<T> extends CompiledProperty<T> {

  /** SUID */
  private static final long serialVersionUID = -230663951148053930L;

  /** The compiled version of the property */
  protected final ICompiledProperty<T> compiled;

  /** The property chain that follows */
  protected final IProperty[] chain;

  public CompiledAndChainProperty(String name,
          String expression,
          Class<T> clazz,
          ICompiledProperty<T> compiled,
          IProperty[] chain) {
    super(name, expression, clazz);
    this.compiled = compiled;
    this.chain = chain;
  }

  @Override
  public Object getValue(Object target) {
    // The compiled step runs first and may itself return null, which ends the chain at once.
    Object curr = this.compiled.getValue(target);

    for (IProperty iProperty : this.chain) {
      // The chain stops at the first null and returns null instead of calling the next property on
      // it.
      if (curr == null) {
        return null;
      } else {
        curr = iProperty.getValue(curr);
      }
    }
    return curr;
  }

  @Override
  public void setValue(Object target, Object value) {
    Object curr = this.compiled.getValue(target);
    // Walks every step but the last to reach the owner, with no null check; an empty chain throws
    // ArrayIndexOutOfBoundsException below.
    for (int i = 0; i < this.chain.length - 1; i++) {
      curr = this.chain[i].getValue(curr);
    }

    this.chain[this.chain.length - 1].setValue(curr, value);
  }

}
