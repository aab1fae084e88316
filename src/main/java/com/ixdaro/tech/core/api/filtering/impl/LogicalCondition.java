package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;

import java.util.Arrays;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

/**
 * Skeletal implementation of a logical operator between in-class conditions.
 *
 */
public abstract class LogicalCondition extends ACondition implements ILogicalCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = -5646540103568929355L;

  /**
   * The set of inner conditions implemented as an array, with indifferent order.
   * It is serializable by plugins.
   */
  @Setter
  @Getter(onMethod_ = { @Override })
  protected ICondition[] conditions;

  /** Plugin empty constructor. */
  protected LogicalCondition() {
    // DefaultConstructor
  }

  /**
   * Basic constructor.
   *
   * @param conditions the conditions
   */
  protected LogicalCondition(ICondition[] conditions) {
    // The array is stored as given, without a copy.
    this.setConditions(conditions);
  }

  /**
   * Basic constructor.
   *
   * @param conditions the conditions
   */
  protected LogicalCondition(Collection<? extends ICondition> conditions) {
    // The collection is copied into a new array.
    this(conditions.toArray(new ICondition[0]));
  }

  @Override
  public String toString() {
    // Format is type, then " - ", then the list of inner conditions.
    return this.getType() + " - " + Arrays.toString(this.conditions);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Array hashing is order-sensitive, so the same children in another order can give a different
    // hash.
    result = prime * result + Arrays.hashCode(this.conditions);
    // Including the type separates an AND from an OR that hold the same children.
    result = prime * result + this.getType().hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (obj instanceof LogicalCondition) {
      final LogicalCondition other = (LogicalCondition) obj;
      // Requires the same type and the same children in the same order; reordered children are not
      // equal, and equality does not depend on the concrete class.
      return (this.getType().equals(other.getType())) && (Arrays.equals(this.conditions, other.conditions));
    }
    return false;
  }
}
