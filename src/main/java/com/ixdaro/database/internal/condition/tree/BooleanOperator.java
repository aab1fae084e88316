package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.internal.condition.ImplementationCode;

/**
 * Type of boolean operator representing a {@link LogicalNode}.
 *
 */
public enum BooleanOperator {
  /** And boolean operator. */
  AND {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.AND;
    }
  },
  /** Or boolean operator. */
  OR {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.OR;
    }
  },
  /** Not boolean operator. */
  NOT {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.NOT;
    }
  };

  /**
   * Each constant maps to the implementation code used when the tree is turned back into a
   * condition, so this must stay the inverse of the operator mapping in ConditionTreeUtils.
   */
  public abstract ImplementationCode getImplementationCode();
}
