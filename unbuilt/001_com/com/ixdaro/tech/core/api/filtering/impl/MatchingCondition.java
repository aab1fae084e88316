package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

import java.util.Objects;

import lombok.Getter;

/** Abstract superclass for {@link IMatchingCondition} implementations. */
public abstract class MatchingCondition implements IMatchingCondition {

  private static final long serialVersionUID = 60200L;

  /** Stores the parameter of this condition */
  @Getter
  protected Object matchingParameter;

  /** Caches the hash code of the matching parameter */
  private int matchingParameterHash;

  /**
   * Flag to determine whether {@link #matchingParameterHash} value is consistent and may be
   * reused. When false, {@link #matchingParameterHash} will be computed.
   */
  private boolean matchingParameterHashIsValid = false;

  protected MatchingCondition() {
    // Nothing to do
  }

  /**
   * Constructor
   *
   * @param matchingParameter The condition parameter
   */
  protected MatchingCondition(final Object matchingParameter) {
    // This calls the overridable setter from the constructor, so subclass overrides run before the
    // subclass's own field initialisers.
    this.setMatchingParameter(matchingParameter);
  }

  /**
   * Sets the parameter of this condition.
   *
   * @param matchingParameter The condition parameter
   */
  public void setMatchingParameter(final Object matchingParameter) {
    this.matchingParameter = matchingParameter;
    // Any change of parameter invalidates the cached hash so the next hashCode recomputes it.
    this.matchingParameterHashIsValid = false;
  }

  @Override
  public int hashCode() {
    final int PRIME = 31;
    int hash = 1;
    hash = PRIME * hash + this.getClass().hashCode();
    // The parameter hash is cached; if the parameter object itself mutates, the cached value goes
    // stale until the setter is called again.
    hash = PRIME * hash + this.getMatchingParameterHashCode();
    return hash;
  }

  private int getMatchingParameterHashCode() {
    if (!this.matchingParameterHashIsValid) {
      // A null parameter hashes to 0, consistent with Objects.equals treating two nulls as equal.
      this.matchingParameterHash =
          matchingParameter == null ? 0 : matchingParameter.hashCode();
      this.matchingParameterHashIsValid = true;
    }
    return this.matchingParameterHash;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals(final Object o) {
    if (null == o) {
      return false;
    }
    if (this == o) {
      return true;
    }
    if (o instanceof MatchingCondition other) {
      // Exact class equality keeps, for example, a Greater and a Lower condition on the same value
      // unequal.
      return this.getClass().equals(other.getClass())
          && Objects.equals(this.matchingParameter, other.matchingParameter);
    }
    return false;
  }

  @Override
  public String toString() {
    return this.getClass() + " - " + matchingParameter;
  }
}
