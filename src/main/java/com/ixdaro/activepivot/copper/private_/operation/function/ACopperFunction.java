/*
 * Gives Copper functions shared defaults: no direct context-value dependencies and no distribution
 * without reduction. Each subclass must define equals and hashCode.
 */
package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collections;
import java.util.Set;

/**
 * A copper operation.
 */
public abstract class ACopperFunction implements ICopperFunction {

  private static final long serialVersionUID = 5110L;

  public Set<Class<? extends IContextValue>> getDirectContextDependencies() {
    // An immutable shared empty set; subclasses override to declare dependencies.
    return Collections.emptySet();
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();

  public boolean canBeDistributedWithoutReduction(ILocation location) {
    return false;
  }
}
