package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;

import java.util.Collection;

/**
 * A logical default conjunction that implements a conditional AND.
 * <br/>
 * <p>
 * When fed with zero inner condition, it is called the <i>universal</i> condition.
 * When it holds a unique inner condition, it behaves like that condition.
 *
 */
public final class AndCondition extends LogicalCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = 8899011504036213748L;

  /** Plugin empty constructor. */
  public AndCondition() {
  }

  /**
   * Basic constructor.
   *
   * @param conditions the inner conditions vector
   */
  public AndCondition(ICondition[] conditions) {
    super(conditions);
  }

  /**
   * The collection is copied into an array; its iteration order becomes the evaluation order.
   */
  public AndCondition(Collection<? extends ICondition> conditions) {
    super(conditions);
  }
  
  @Override
  public boolean evaluate(Object input) {
    // Short-circuits at the first false child, so later children are not evaluated. With no
    // children, it returns true.
    for (ICondition child : this.conditions) {
      if (!child.evaluate(input)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getType() {
    return ILogicalCondition.AND;
  }
}
