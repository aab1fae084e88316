package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.internal.condition.ImplementationCode;

/**
 * Type of operation representing a {@link ALeafNode}.
 *
 */
public enum LeafOperation {
  /** Strictly greater operator. */
  GREATER {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.G;
    }
  },
  /** Strictly lower operator. */
  LESS {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.L;
    }
  },
  /** Greater or equal operator. */
  GREATER_OR_EQUAL {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.GE;
    }
  },
  /** Lower or equal operator. */
  LESS_OR_EQUAL {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.LE;
    }
  },
  /** "Like" operator. */
  LIKE {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.LIKE;
    }
  },
  /** "Contains ignore case" operator. */
  CONTAINS_IGNORE_CASE {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.CONTAINS_IGNORE_CASE;
    }
  },
  /** Equality operator. */
  EQUAL {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.EQ;
    }
  },
  /** "In" operator. */
  IN {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.IN;
    }
  },
  /** Always {@code true} condition. */
  TRUE {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.TRUE;
    }
  },
  /** Always {@code false} condition. */
  FALSE {
    @Override
    public ImplementationCode getImplementationCode() {
      return ImplementationCode.FALSE;
    }
  };

  /**
   * Each constant maps to the implementation code used to rebuild a condition. TRUE and FALSE are
   * used only by the dedicated leaf nodes and are rejected by implementationCodeToLeafOperation.
   */
  public abstract ImplementationCode getImplementationCode();
}
