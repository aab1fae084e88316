/*
 * Base builder that holds its product in a protected field set by subclasses; get returns it and
 * isBuilt checks it.
 */
package com.ixdaro.tech.core.internal.util;

public abstract class ABuilder<R, B extends IBuilder<R, ?>> implements IBuilder<R, B> {

  /** Result of the building process. */
  protected R result;

  @Override
  public R get() {
    return this.result;
  }

  @Override
  public boolean isBuilt() {
    // A null result counts as not built, so get returns null until a subclass assigns the result.
    return null != this.result;
  }
}
