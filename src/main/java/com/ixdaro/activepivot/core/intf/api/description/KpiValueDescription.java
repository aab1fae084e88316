package com.ixdaro.activepivot.core.intf.api.description;

/** Class holding the definition of a KPI Value. */
public final class KpiValueDescription implements IKpiValueDescription {

  /** Serialization ID */
  private static final long serialVersionUID = 56L;

  /** The MDX expression */
  private String expression;

  /** The format string */
  private String formatString;

  /** Default constructor for reflexive usage. */
  public KpiValueDescription() {
    // Nothing to do
  }

  /**
   * Constructs a KPI Value
   *
   * @param expression The MDX expression.
   */
  public KpiValueDescription(final String expression) {
    // Leaves the format string null; validate checks only the expression.
    this(expression, null);
  }

  /**
   * Constructs a KPI Value
   *
   * @param expression The MDX expression.
   * @param formatString The format string.
   */
  public KpiValueDescription(final String expression, final String formatString) {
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

  /**
   * Null fields count as 0, so a value with both fields null always hashes to 31 * (31 * 1 + 0) +
   * 0 = 961.
   */
  @Override
  public int hashCode() {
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
    // Unlike the goal description, equality is limited to this exact class, so other
    // IKpiValueDescription implementations are never equal to it.
    if (!(obj instanceof KpiValueDescription)) {
      return false;
    }
    final KpiValueDescription other = (KpiValueDescription) obj;
    if (this.expression == null) {
      if (other.getExpression() != null) {
        return false;
      }
    } else if (!this.expression.equals(other.getExpression())) {
      return false;
    }
    if (this.formatString == null) {
      // With both expressions equal and this format null, the other format must also be null.
      return other.getFormatString() == null;
    } else if (!this.formatString.equals(other.getFormatString())) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return String.format("'%s' (format: %s)", this.expression, this.formatString);
  }

  @Override
  public void validate(final Object... param) throws DescriptionException {
    // A value is mandatory for a KPI: both null and "" are rejected, while a whitespace-only
    // expression passes.
    if(this.expression==null || this.expression.isEmpty()) {
      throw new DescriptionException("Value is a required property of a KPI.");
    }
  }
}
