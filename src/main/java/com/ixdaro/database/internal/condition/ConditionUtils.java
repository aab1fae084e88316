package com.ixdaro.database.internal.condition;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Static helpers for flattening and for merging conditions by field.
 */
public final class ConditionUtils {

  /** Private constructor. */
  private ConditionUtils() {
    super();
  }

  /**
   * Creates a condition representing the conjunction of the given elementary conditions.
   * <p>
   * Flatten the nested conditions that are conjunctions.
   * <br>
   * For example: AND(a>1,AND(b<4,a>4)) -> AND(a>1, b<4,a>4).
   *
   * @param subConditions The elementary conditions to chain.
   * @return a condition that is conjunction for the given conditions
   */
  public static ICondition flattenAndCondition(List<ICondition> subConditions) {
    // AND (a, b, AND (c, d)) -> AND (a, b, c, d)
    return flattenConditions(subConditions, ImplementationCode.AND, BaseConditions::and);
  }

  /**
   * Creates a condition representing the disjunction of the given elementary conditions.
   * <p>
   * Flatten the nested conditions that are disjunctions.
   *
   * @param subConditions The elementary conditions to chain.
   * @return a condition that is disjunction for the given conditions
   */
  public static ICondition flattenOrCondition(List<ICondition> subConditions) {
    // OR (a, b, OR (c, d)) -> OR (a, b, c, d)
    return flattenConditions(subConditions, ImplementationCode.OR, BaseConditions::or);
  }

  /**
   * Only one level is flattened: AND(a, AND(b, AND(c))) becomes AND(a, b, AND(c)).
   */
  private static ICondition flattenConditions(List<ICondition> subConditions, ImplementationCode opCode, Function<List<ICondition>, ICondition> finisher) {
    // If no child uses the same operator, the input list is passed on as it is, nulls included.
    if (subConditions.stream().anyMatch(c -> c instanceof BaseCondition bc && bc.getImplementationCode() == opCode)) {
      // Nulls are dropped only on this path; the other path passes them to the finisher.
      final List<ICondition> flatList = subConditions.stream()
              .filter(Objects::nonNull)
              .<ICondition>mapMulti((c, mapper) -> {
                if (c instanceof BaseCondition bc && bc.getImplementationCode() == opCode) {
                  bc.getSubConditions().forEach(mapper);
                } else {
                  mapper.accept(c);
                }
              })
              .toList();
      return finisher.apply(flatList);
    } else {
      return finisher.apply(subConditions);
    }
  }

  /**
   * Merges the given conditions.
   */
  public interface IConditionMerger {

    /**
     * Implementations return a single condition that combines the whole list.
     */
    ICondition mergeConditions(List<ICondition> conditions);

  }

  /**
   * Merges conditions into a combined final one.
   * <p>
   * Basically all conditions are grouped by the fields on which they apply. When conditions apply on only one field,
   * the constant conditions are merged together when their implementation codes allow it. All remaining conditions
   * are then combined into a final condition by {@link #combineConditions(List)}.
   * <p>
   * Subclasses provide functional merging policies for concrete ANDing and ORing operations.
   *
   */
  protected static abstract class AConditionMerger implements IConditionMerger {

    /**
     * Merges the conditions.
     *
     * @param condition 1st condition to merge
     * @param otherCondition 2nd condition to merge
     * @return the condition result of the merge
     */
    protected abstract IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition);

    /**
     * Returns whether the conditions can be merged.
     *
     * @param condition 1st condition to merge
     * @param otherCondition 2nd condition to merge
     * @return whether the conditions can be merged
     */
    protected abstract boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition);

    /**
     * Builds the final condition from the provided conditions.
     *
     * @param conditions the provided conditions
     * @return the final condition
     */
    protected abstract ICondition combineConditions(List<ICondition> conditions);

    @Override
    public ICondition mergeConditions(List<ICondition> conditions) {
      // Groups keep the first-seen order of their keys, so the output is stable for a given input
      // order.
      final Map<Object, Object> conditionsByFields = this.groupConditionsByFields(conditions);
      final List<ICondition> conditionsToAnd = new ArrayList<>(conditions.size());

      for (Map.Entry<Object, Object> entry : conditionsByFields.entrySet()) {
        final Object key = entry.getKey();
        // Only single-field groups are keyed by FieldPath; multi-field groups are keyed by their
        // field list and are never merged.
        if (key instanceof FieldPath) {
          // Condition concerning an unique field, apply the merge policy
          mergeSingleFieldCondition(conditionsToAnd, entry.getValue());
        } else {
          // Condition concerning multiple fields - no agreement to implement, so just add it
          final Object value = entry.getValue();
          if (value instanceof ICondition condition) {
            conditionsToAnd.add(condition);
          } else {
            @SuppressWarnings("unchecked")
            final List<ICondition> multiConditions = (List<ICondition>) value;
            conditionsToAnd.addAll(multiConditions);
          }
        }
      }

      // Now merge condition across different fields
      return combineConditions(conditionsToAnd);
    }

    /**
     * A group value is either one ICondition or a list; a group of one is passed on unchanged.
     */
    @SuppressWarnings("unchecked")
    private void mergeSingleFieldCondition(List<ICondition> conditionsToAnd, final Object value) {
      if (value instanceof ICondition condition) {
        conditionsToAnd.add(condition);
      } else {
        final List<ICondition> fieldConditions = (List<ICondition>) value;
        // Constant conditions go here and may be merged; other conditions are passed on unmerged,
        // ahead of the merged constants.
        final List<IConstantCondition> candidateConditions = new ArrayList<>(1);
        for (ICondition cond : fieldConditions) {
          if (cond instanceof IConstantCondition constantCondition) {
            mergeConstantCondition(candidateConditions, constantCondition);
          } else {
            conditionsToAnd.add(cond);
          }
        }

        // Merged constants are added after the other conditions of the same field.
        conditionsToAnd.addAll(candidateConditions);
      }
    }

    /**
     * A condition is merged into every candidate it can merge with, not just the first one.
     */
    private void mergeConstantCondition(List<IConstantCondition> candidateConditions, IConstantCondition constantCond) {
      final ListIterator<IConstantCondition> it = candidateConditions.listIterator();
      boolean hasMerged = false;
      while (it.hasNext()) {
        final IConstantCondition candidateToMerge = it.next();
        // Merging into one candidate does not re-check the merged result against earlier
        // candidates, so two candidates may stay apart even if they could now merge.
        if (canMerge(constantCond, candidateToMerge)) {
          // The condition has been merged
          it.set(merge(constantCond, candidateToMerge));
          hasMerged = true;
        }
      }

      if (!hasMerged) {
        // The condition has not merged with any other
        candidateConditions.add(constantCond);
      }
    }

    /**
     * Groups provided conditions by the fields on which they apply.
     * <p>
     * When the condition applies on only one field, the key is the field path. Otherwise, the key is the whole list
     * of fields.
     * <p>
     * And values are either one condition (when there is only one condition on a given key) or a list of conditions.
     * A single condition is not wrapped within a list.
     *
     * @param conditions the conditions to group by fields
     * @return the grouped conditions
     */
    protected Map<Object, Object> groupConditionsByFields(List<ICondition> conditions) {
      // A map is needed because keys can be a FieldPath or a List of FieldPath; an empty field
      // list also becomes a multi-field key.
      final Map<Object, Object> conditionsByField = new LinkedHashMap<>(conditions.size());

      for (ICondition cond : conditions) {
        final List<FieldPath> fields = cond.getFieldPaths();
        if (fields.size() == 1) {
          addConditionByKey(fields.get(0), cond, conditionsByField);
        } else {
          addConditionByKey(fields, cond, conditionsByField);
        }
      }

      return conditionsByField;
    }

    /**
     * Stores one condition directly and switches to a mutable list on the second, so that
     * single-condition groups are not wrapped.
     */
    protected void addConditionByKey(Object key, ICondition cond, Map<Object, Object> condMap) {
      final Object currentConditions = condMap.get(key);
      if (currentConditions == null) {
        condMap.put(key, cond);
      } else if (currentConditions instanceof ICondition condition) {
        final List<ICondition> currentCondsList = new ArrayList<>();
        currentCondsList.add(condition);
        currentCondsList.add(cond);
        condMap.put(key, currentCondsList);
      } else if (currentConditions instanceof List<?>) {
        @SuppressWarnings("unchecked")
        final var currentCondsList = (List<ICondition>) currentConditions;
        currentCondsList.add(cond);
      } else {
        // Reached only if the map holds something other than a condition or a list.
        throw new IllegalStateException();
      }
    }

  }

  /**
   * Merges conditions using the "AND" operation.
   */
  public static class AndConditionMerger extends AConditionMerger {

    /** The singleton instance. */
    public static final IConditionMerger INSTANCE = new AndConditionMerger();

    /**
     * Private ctor.
     */
    private AndConditionMerger() {
      super();
    }

    @Override
    public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
      // Whether two conditions can be merged is decided by the first one's implementation code.
      return condition.getImplementationCode().canMergeForAnd(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForAnd(condition, otherCondition);
    }

    @Override
    protected ICondition combineConditions(List<ICondition> conditions) {
      // This removes entries from the list it is given, so callers must pass a mutable list.
      final Iterator<ICondition> it = conditions.iterator();
      while (it.hasNext()) {
        final ICondition cd = it.next();
        if (BaseConditions.isTrueCondition(cd)) {
          // Remove TRUE which brings no information and is redundant.
          it.remove();
        } else if (BaseConditions.isFalseCondition(cd)) {
          // Short circuit as we are in the AND case.
          return BaseConditions.FALSE;
        }
      }

      final int numConditions = conditions.size();
      // An empty AND is TRUE, including when the input list was empty.
      if (numConditions == 0) {
        // The remaining condition list is now empty because all conditions were trivially true.
        return BaseConditions.TRUE;
      } else if (numConditions == 1) {
        // Only one condition -> unwrap it, no need to ANDise conditions.
        return conditions.get(0);
      } else {
        return BaseConditions.and(conditions);
      }
    }
  }

  /**
   * Merges conditions using the "OR" operation.
   */
  public static class OrConditionMerger extends AConditionMerger {

    /** The singleton instance. */
    public static final IConditionMerger INSTANCE = new OrConditionMerger();

    /**
     * Private ctor.
     */
    private OrConditionMerger() {
      super();
    }

    @Override
    public boolean canMerge(IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().canMergeForOr(otherCondition.getImplementationCode());
    }

    @Override
    public IConstantCondition merge(IConstantCondition condition, IConstantCondition otherCondition) {
      return condition.getImplementationCode().mergeForOr(condition, otherCondition);
    }

    @Override
    protected ICondition combineConditions(List<ICondition> conditions) {
      // This also changes the caller's list; a TRUE found before any FALSE returns at once and
      // leaves the rest unscanned.
      final Iterator<ICondition> it = conditions.iterator();
      while (it.hasNext()) {
        final ICondition cd = it.next();
        if (BaseConditions.isTrueCondition(cd)) {
          // Short circuit as we are in the OR case.
          return BaseConditions.TRUE;
        } else if (BaseConditions.isFalseCondition(cd)) {
          // Remove FALSE which brings no information and is redundant.
          it.remove();
        }
      }

      final int numConditions = conditions.size();
      // An empty OR is FALSE, including when the input list was empty.
      if (numConditions == 0) {
        // The remaining condition list is now empty because all conditions were trivially false.
        return BaseConditions.FALSE;
      } else if (numConditions == 1) {
        // Only one condition -> unwrap it, no need to ORise conditions.
        return conditions.get(0);
      } else {
        return BaseConditions.or(conditions);
      }
    }
  }

}
