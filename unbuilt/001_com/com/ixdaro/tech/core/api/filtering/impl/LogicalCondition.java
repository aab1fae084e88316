/*
 * Base for conditions built from an array of sub-conditions, limited by the sealed clause to five
 * subclasses. The array is stored as passed and can be replaced through the public setter.
 * Equality and hashing combine the concrete class with the array elements in order, so the same
 * children in another order form a different condition.
 */
package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;

import java.util.Arrays;
import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** Abstract superclass for {@link ILogicalCondition}. */
public abstract sealed class LogicalCondition implements ILogicalCondition permits AndCondition,
    OrCondition, NotCondition, TrueCondition, FalseCondition {

    /**
     * Leaves conditions null until the setter is called.
     */
    protected LogicalCondition() {
      // Void
    }

    protected LogicalCondition(final ICondition[] conditions) {
      setConditions(conditions);
    }

    protected LogicalCondition(final Collection<? extends ICondition> conditions) {
      this(conditions.toArray(new ICondition[0]));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
      return String.valueOf(this.getClass()) + " - " + Arrays.toString(conditions);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(conditions);
      result = prime * result + getClass().hashCode();
      return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (obj instanceof LogicalCondition other) {
        // Exact class equality keeps an AndCondition and an OrCondition with equal children
        // unequal.
        return this.getClass().equals(other.getClass())
            && Arrays.equals(this.conditions, other.conditions);
      }
      return false;
    }

  @Setter(AccessLevel.PUBLIC)
  @Getter
  protected ICondition[] conditions;
}
