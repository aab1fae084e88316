package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class with basic implementation details of internal conditions.
 *
 */
public abstract class BaseCondition implements IBaseCondition {

  /** Length limit used when truncating large data in the string representation. */
  protected static final int LIMIT_WHEN_TRUNCATE_LARGE_TO_STRING = 50;

  /** Field paths associated to the conditions for evaluation */
  protected final List<FieldPath> evaluationFields;

  /** Code associated to the implementation */
  protected final ImplementationCode implementationCode;

  /**
   * The copy keeps later changes to the caller's list out of this condition and makes the getter's
   * list immutable.
   */
  protected BaseCondition(List<FieldPath> evaluationFields, ImplementationCode implementationCode) {
    this.evaluationFields = List.copyOf(evaluationFields);
    this.implementationCode = implementationCode;
  }

  @Override
  public List<FieldPath> getFieldPaths() {
    return evaluationFields;
  }

  @Override
  public ImplementationCode getImplementationCode() {
    return implementationCode;
  }

  /**
   * Merge the fields for a list of conditions
   *
   * @param conditions The conditions.
   * @return A list of fields.
   */
  public static List<FieldPath> mergeFields(ICondition[] conditions) {
    // The set removes fields shared by several conditions, but the order of the returned list is
    // not defined.
    final Set<FieldPath> all = new HashSet<>();
    for (ICondition condition : conditions) {
      all.addAll(condition.getFieldPaths());
    }
    return new ArrayList<>(all);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.implementationCode == null) ? 0 : this.implementationCode.hashCode());
    // An order-free sum, so the same fields in any order hash alike; equals has to follow the same
    // rule.
    result = prime * result + sumOfHashCodes(this.evaluationFields);
    return result;
  }

  /**
   * Does not care about the order
   */
  protected final int sumOfHashCodes(Collection<?> elements) {
    int sum = 0;
    for (Object element : elements) {
      // A null field path would throw NullPointerException here.
      sum += element.hashCode();
    }
    return sum;
  }

  @Override
  public abstract boolean equals(Object other);

  /**
   * Return the operands of the conditions.
   *
   * @param truncateLargeData If large field values should be truncated.
   * @return string representation of the operands
   */
  public abstract String operandToString(boolean truncateLargeData);

  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Returns the string representation of the condition. If truncateLargeData is true, any large data will be
   * truncated in the string.
   *
   * @param truncateLargeData If large field values should be truncated.
   */
  public String toString(boolean truncateLargeData) {
    // Leaf codes print only the first field path; combining codes print their children through the
    // helper below.
    return switch (implementationCode) {
      case EQ -> evaluationFields.get(0) + " = " + operandToString(truncateLargeData);
      case FALSE -> "FALSE";
      case G -> evaluationFields.get(0) + " > " + operandToString(truncateLargeData);
      case GE -> evaluationFields.get(0) + " >= " + operandToString(truncateLargeData);
      case IN -> evaluationFields.get(0) + " IN(" + operandToString(truncateLargeData) + ")";
      case L -> evaluationFields.get(0) + " < " + operandToString(truncateLargeData);
      case LE -> evaluationFields.get(0) + " <= " + operandToString(truncateLargeData);
      case LIKE -> evaluationFields.get(0) + " LIKE " + operandToString(truncateLargeData);
      case CONTAINS_IGNORE_CASE -> evaluationFields.get(0) + " LIKE_CASE_INSENSITIVE "
          + operandToString(truncateLargeData);
      // Each child is printed by its own toString, so the text nests as deep as the condition tree
      // does.
      case NOT -> parentHumanString("NOT", this, truncateLargeData);
      case AND -> parentHumanString("AND", this, truncateLargeData);
      case OR -> parentHumanString("OR", this, truncateLargeData);
      case TRUE -> "TRUE";
    };
  }

  /**
   * For a given condition, return the prefix followed by the list of its children, in parenthesis and separated
   * by commas.
   *
   * @param prefix The prefix to add before the brackets.
   * @param ec The list of children
   * @param truncateLargeResult If large field values should be truncated.
   * @return the string representing the parent condition
   */
  private static String parentHumanString(String prefix, IBaseCondition ec, boolean truncateLargeResult) {
    final StringBuilder sb = new StringBuilder();
    sb.append(prefix);
    sb.append("(");
    boolean first = true;
    for (ICondition condition : ec.getSubConditions()) {
      if (!first) {
        sb.append(", ");
      }
      // Only BaseCondition children pass the truncation flag down; any other child uses its plain
      // toString.
      String conditionString = condition instanceof BaseCondition baseCondition ?
              baseCondition.toString(truncateLargeResult) :
              condition.toString();
      sb.append(conditionString);
      first = false;
    }
    sb.append(")");

    return sb.toString();
  }
}
