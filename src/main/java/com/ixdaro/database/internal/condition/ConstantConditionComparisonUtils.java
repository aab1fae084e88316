package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;

import java.util.Collection;
import java.util.List;

/**
 * A utility class to compare query conditions structure.
 *
 * @see #isLooserThan(IConstantCondition, ICondition)
 */
public class ConstantConditionComparisonUtils {

  /** Util class should not be instantiated. */
  private ConstantConditionComparisonUtils() {}

  /**
   * Compare two {@link IConstantCondition} to see if one is looser than the other.
   *
   * <p>The looser one should be the first argument and the stricter the second one.
   *
   * <p>This method is only exhaustive on AND conditions. 1- A stricter condition should run on a
   * set of rows contained within the previous condition. 2- A stricter condition should have all
   * its leaf conditions matched by the leaf conditions of the looser condition (if the condition
   * don't apply to the same fields, they are free to differ).
   *
   * @param looserCondition the looser condition.
   * @param stricterCondition the stricter condition.
   */
  public static boolean isLooserThan(
      final IConstantCondition looserCondition, final ICondition stricterCondition) {
    // Only constant conditions are handled; a dynamic stricter condition is never considered
    // looser-than comparable and yields false.
    if (stricterCondition instanceof IConstantCondition stricterConstantCondition) {
      switch (looserCondition.getImplementationCode()) {
        case TRUE:
          // TRUE accepts every row, so it is looser than any constant condition.
          return true;
        case FALSE:
          // FALSE accepts no row, so only another FALSE can be at least as strict.
          return stricterConstantCondition.getImplementationCode() == ImplementationCode.FALSE;
        case AND: // This is the interesting case
          // Each branch of an AND must be implied by the stricter condition; a dynamic
          // sub-condition makes the whole result false.
          return looserCondition.getSubConditions().stream()
              .allMatch(
                  subCondition ->
                      subCondition instanceof IConstantCondition constantSubCondition
                          && ConstantConditionComparisonUtils.isLooserThan(
                              constantSubCondition, stricterCondition));
        case OR:
          // Implying one branch of an OR is enough, because the OR accepts every row that branch
          // accepts.
          return looserCondition.getSubConditions().stream()
              .anyMatch(
                  subCondition ->
                      subCondition instanceof IConstantCondition constantSubCondition
                          && ConstantConditionComparisonUtils.isLooserThan(
                              constantSubCondition, stricterCondition));
        default:
          // A leaf condition is checked against the whole stricter tree; a non-leaf code other
          // than AND, OR, TRUE or FALSE is not analysed and returns false.
          if (looserCondition.getSubConditions().isEmpty()) {
            return isStricter(stricterConstantCondition, looserCondition)
                == MatchingStatus.MATCHED;
          } else {
            return false;
          }
      }
    }
    return false;
  }

  /**
   * This walks the stricter condition and says whether its leaves on the reference field imply the
   * single reference leaf.
   */
  private static MatchingStatus isStricter(
      final ICondition condition, final IConstantCondition referenceCondition) {
    if (condition instanceof IConstantCondition constantCondition) {
      switch (constantCondition.getImplementationCode()) {
        case AND:
          final List<MatchingStatus> subMatches =
              constantCondition.getSubConditions().stream()
                  .map(subCondition -> isStricter(subCondition, referenceCondition))
                  .toList();
          return MatchingStatus.merge(subMatches);
        case EQ:
        case GE:
        case G:
        case LE:
        case L:
          return isComparisonStricterThan(constantCondition, referenceCondition);
        case IN:
          return isIsInStricterThanFilter(constantCondition, referenceCondition);
        default:
          if (constantCondition.getFieldPaths().stream()
              .anyMatch(field -> field.equals(referenceCondition.getFieldPaths().get(0)))) {
            return MatchingStatus.INCOMPATIBLE;
          } else {
            return MatchingStatus.INDEPENDENT;
          }
      }
    } else {
      // Dynamic operands are unknown until execution, so they can never be proven to imply the
      // reference.
      return MatchingStatus.INCOMPATIBLE;
    }
  }

  private static boolean areIndependent(
      final IConstantCondition condition1, final IConstantCondition condition2) {
    // Only the first field path of each condition is compared, so these leaves are treated as
    // single-field conditions.
    return !condition1.getFieldPaths().get(0).equals(condition2.getFieldPaths().get(0));
  }

  private static MatchingStatus isComparisonStricterThan(
      final IConstantCondition condition, final IConstantCondition referenceCondition) {

    if (areIndependent(condition, referenceCondition)) {
      return MatchingStatus.INDEPENDENT;
    } else if (comparisonAlwaysMatchesLeaf(condition, referenceCondition)) {
      return MatchingStatus.MATCHED;
    }
    return MatchingStatus.INCOMPATIBLE;
  }

  private static boolean comparisonAlwaysMatchesLeaf(
      final IConstantCondition condition, final IConstantCondition referenceCondition) {
    switch (condition.getImplementationCode()) {
      case EQ:
        return matchesEqValue(condition.getOperand(), referenceCondition);
      case GE:
        return matchesGreaterEqualValue(condition.getOperand(), referenceCondition);
      case G:
        return matchesGreaterValue(condition.getOperand(), referenceCondition);
      case LE:
        return matchesLessEqualValue(condition.getOperand(), referenceCondition);
      case L:
        return matchesLessValue(condition.getOperand(), referenceCondition);
      default:
        throw new IllegalStateException(
            "Condition is supposed to be a comparison but found "
                + condition.getImplementationCode());
    }
  }

  private static final IComparator<Object> COMPARATOR = new NaturalOrderComparator();

  private static boolean matchesEqValue(
      final Object operand, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case EQ:
        // The operands are compared with equals here, not with the comparator, so values of
        // different numeric types do not match.
        return referenceCondition.getOperand().equals(operand);
      case GE:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) >= 0;
      case G:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) > 0;
      case LE:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) <= 0;
      case L:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) < 0;
      case IN:
        // An IN reference operand is expected to be a Collection; any other type causes a
        // ClassCastException.
        final Collection<?> values = (Collection<?>) referenceCondition.getOperand();
        return values.contains(operand);
      default:
        return false;
    }
  }

  private static boolean matchesGreaterValue(
      final Object operand, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case G:
      case GE:
        // x > a implies x > b as long as a >= b, and it also implies x >= b.
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) >= 0;
      default:
        return false;
    }
  }

  private static boolean matchesGreaterEqualValue(
      final Object operand, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case GE:
        // x >= a implies x > b only when a > b strictly, for example x >= 5 implies x > 4, but x
        // >= 4 does not imply x > 4.
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) >= 0;
      case G:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) > 0;
      default:
        return false;
    }
  }

  private static boolean matchesLessValue(
      final Object operand, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case L:
      case LE:
        // x < a implies x < b or x <= b as long as a <= b.
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) <= 0;
      default:
        return false;
    }
  }

  private static boolean matchesLessEqualValue(
      final Object operand, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case LE:
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) <= 0;
      case L:
        // x <= a implies x < b only when a < b strictly.
        return COMPARATOR.compare(operand, referenceCondition.getOperand()) < 0;
      default:
        return false;
    }
  }

  private static MatchingStatus isIsInStricterThanFilter(
      final IConstantCondition condition, final IConstantCondition referenceCondition) {
    if (areIndependent(condition, referenceCondition)) {
      return MatchingStatus.INDEPENDENT;
    } else if (matchesIsInValue((Collection<?>) condition.getOperand(), referenceCondition)) {
      return MatchingStatus.MATCHED;
    }
    return MatchingStatus.INCOMPATIBLE;
  }

  private static boolean matchesIsInValue(
      final Collection<?> inCollection, final IConstantCondition referenceCondition) {
    switch (referenceCondition.getImplementationCode()) {
      case EQ:
        // IN only implies EQ when it holds a single value equal to the EQ operand.
        return inCollection.size() == 1 && inCollection.contains(referenceCondition.getOperand());
      case GE:
        // An empty IN collection matches every comparison through allMatch, which fits its empty
        // row set.
        return inCollection.stream()
            .allMatch(
                operand -> COMPARATOR.compare(operand, referenceCondition.getOperand()) >= 0);
      case G:
        return inCollection.stream()
            .allMatch(
                operand -> COMPARATOR.compare(operand, referenceCondition.getOperand()) > 0);
      case LE:
        return inCollection.stream()
            .allMatch(
                operand -> COMPARATOR.compare(operand, referenceCondition.getOperand()) <= 0);
      case L:
        return inCollection.stream()
            .allMatch(
                operand -> COMPARATOR.compare(operand, referenceCondition.getOperand()) < 0);
      case IN:
        final Collection<?> values = (Collection<?>) referenceCondition.getOperand();
        return values.containsAll(inCollection);
      default:
        return false;
    }
  }

  private enum MatchingStatus {
    /** Every leaf is matched by the other condition. */
    MATCHED,
    /** No leaf is common to both conditions. */
    INDEPENDENT,
    /** Leaf operands are not compatible between conditions. */
    INCOMPATIBLE;

    /**
     * Merges matching status in a context when several comparison are made independently. E.g. if a
     * condition matches those statuses <code>[independent, independent, independent]</code> then <code>
     * independent</code> is returned. If no incompatibilities are met but at least one condition
     * was matched, then the result will be matching. Otherwise, the result is incompatible.
     *
     * @param complexMatchingStatus collection of matchingStatuses to be merged
     * @return The merged matching status of the given collection
     */
    public static MatchingStatus merge(final Collection<MatchingStatus> complexMatchingStatus) {
      // One incompatible leaf is enough to prevent a proof, so it takes priority over any match.
      if (complexMatchingStatus.contains(INCOMPATIBLE)) {
        return INCOMPATIBLE;
      } else if (complexMatchingStatus.contains(MATCHED)) {
        return MATCHED; // Here we assume that there is no contradiction between leaf conditions of
        // the same conditions. This should be true except if an AND condition has sub
        // conditions on the same field with incompatible operators (which is unlogical)
      }
      // This is also the result for an empty list, for example an AND with no sub-conditions.
      return INDEPENDENT;
    }
  }
}
