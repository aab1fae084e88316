package com.ixdaro.activepivot.core.intf.api.description;

/** Class holding the deifinition of a KPI Goal. */
public final class KpiGoalDescription implements IKpiGoalDescription {

  /** Serialization ID */
  private static final long serialVersionUID = 56L;
  /** The MDX expression */
  private String expression;
  /** The format string */
  private String formatString;

  /** Default constructor for reflexive usage */
  public KpiGoalDescription() {
    // Nothing to do
  }

  /**
   * Constructs a KPI Goal
   *
   * @param expression The MDX expression.
   */
  public KpiGoalDescription(final String expression) {
    // A missing format string is stored as null, not as an empty string; equals and hashCode treat
    // the two differently.
    this(expression, null);
  }

  /**
   * Constructs a KPI Goal
   *
   * @param expression The MDX expression.
   * @param formatString The format string.
   */
  public KpiGoalDescription(final String expression, final String formatString) {
    // Fields stay mutable through setters, so a goal used as a hash key must not be changed while
    // stored.
    super();
    this.expression = expression;
    this.formatString = formatString;
  }

  @Override
  public String getExpression() {
    return this.expression;
  }

  /**
   * Set the expression.
   *
   * @param expression The MDX expression.
   */
  public void setExpression(final String expression) {
    this.expression = expression;
  }

  @Override
  public String getFormatString() {
    return this.formatString;
  }

  /**
   * Set the format string.
   *
   * @param formatString The format string.
   */
  public void setFormatString(final String formatString) {
    this.formatString = formatString;
  }

  @Override
  public int hashCode() {
    // Null fields hash as 0, matching equals, which treats two null fields as equal.
    final int prime = 31;
    int result = 1;
    result = prime * result + (this.expression == null ? 0 : this.expression.hashCode());
    result = prime * result + (this.formatString == null ? 0 : this.formatString.hashCode());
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
    // Accepts any IKpiGoalDescription, not only this class; an implementation that compares on its
    // own class can return false for the reverse call, so equality may not be symmetric across
    // types.
    if (obj instanceof IKpiGoalDescription other) {
      if (this.expression == null) {
        if (other.getExpression() != null) {
          return false;
        }
      } else if (!this.expression.equals(other.getExpression())) {
        return false;
      }
      if (this.formatString == null) {
        // Once the expressions match, a null local format string decides the result from the other
        // side's format string alone.
        return other.getFormatString() == null;
      } else if (!this.formatString.equals(other.getFormatString())) {
        return false;
      }
      return true;
    }
    return false;
  }


  @Override
  public String toString() {
    // Null fields print as "null", e.g. a goal with expression X and no format prints "'X'
    // (format: null)".
    return String.format("'%s' (format: %s)", this.expression, this.formatString);
  }

  /**
   * A goal is optional on a KPI, so even an empty or null expression is accepted here.
   */
  @Override
  public void validate(Object... parameters) throws DescriptionException {
    // Nothing to check
  }
}
