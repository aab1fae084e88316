package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeConditions;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.filtering.IAccessor;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.IMultipleAccessor;
import com.ixdaro.tech.core.api.filtering.ISingleAccessor;
import com.ixdaro.tech.core.api.filtering.ISubCondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Builds {@link ICondition}s for ActivePivot listeners. */
public class ActivePivotConditionBuilder {

  /** Private ctor. */
  private ActivePivotConditionBuilder() {
    // Hidden ctor
  }

  /**
   * Searches for an equivalent condition that can be used for the given hierarchy. If no valid
   * condition can be found <code>null</code> is returned instead.
   *
   * @param condition Condition to compile.
   * @param hierarchyFields Set of the names of all the fields of the hierarchy.
   * @return a compatible condition for the hierarchy or <code>null</code> if the no such condition
   *     can be obtained.
   */
  public static ICondition rewriteConditionForHierarchy(
      final ICondition condition, final Set<String> hierarchyFields)
      throws ConfigurationException {
    // A condition that touches none of the hierarchy fields yields null without being rewritten.
    final boolean needRewrite = checkConditionAppliesToHierarchy(condition, hierarchyFields, 0);

    return needRewrite ? doRewriteConditionForHierarchy(condition, hierarchyFields, 0) : null;
  }

  /**
   * Checks if the given condition concerns any of the given fields.
   *
   * @param condition Condition to check for.
   * @param hierarchyFields Set of field names to check against.
   * @param depth Depth of the condition's ast.
   * @return <code>true</code> if and only if the given condition is on one of the given fields.
   */
  /*package*/ static boolean checkConditionAppliesToHierarchy(
      final ICondition condition, final Set<String> hierarchyFields, final int depth) {
    // FalseCondition and unknown condition kinds are conservatively reported as applying.
    if (condition instanceof FalseCondition) {
      return true;
    } else if (condition instanceof ILogicalCondition) {
      final ILogicalCondition logCond = (ILogicalCondition) condition;
      // A logical condition applies as soon as any one of its children applies.
      for (final ICondition cond : logCond.getConditions()) {
        final boolean doesApply = checkConditionAppliesToHierarchy(cond, hierarchyFields, depth + 1);
        if (doesApply) {
          return true;
        }
      }
      return false;
    } else if (condition instanceof ISubCondition) {
      final ISubCondition subCond = (ISubCondition) condition;
      final IAccessor accessor = subCond.getAccessor();

      if (accessor instanceof ISingleAccessor) {
        final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
        // Only the first property of the chain names the field that is checked.
        final String fieldName =
            singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
        return hierarchyFields.contains(fieldName);
      } else {
        final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;

        // A multiple accessor applies if any of its properties is a hierarchy field.
        for (final IProperty property : multiAccessor.getProperties()) {
          final String fieldName = property.getPropertyChain().get(0).getExpression();
          final boolean doesContain = hierarchyFields.contains(fieldName);
          if (doesContain) {
            return true;
          }
        }

        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Rewrites the given condition to only concern the given fields.
   *
   * @param condition Condition to rewrite.
   * @param hierarchyFields Set of valid fields.
   * @param depth Depth of the AST the hierarchy field can be found at.
   * @return a condition that concerns only those fields, or <code>null</code> if no such condition
   *     exists.
   * @throws ConfigurationException if the provided logical condition cannot be rewritten correctly.
   */
  @SuppressWarnings("unchecked")
  private static ICondition doRewriteConditionForHierarchy(
      final ICondition condition, final Set<String> hierarchyFields, final int depth)
      throws ConfigurationException {

    // Only a top-level AND can be split. Nested logical conditions fall through to the exception
    // below.
    if (condition instanceof ILogicalCondition && ((ILogicalCondition) condition).getType().equals("AND")
        && depth == 0) {
      final ILogicalCondition logCond = (ILogicalCondition) condition;
      final List<ICondition> condList = new ArrayList<>();

      for (final ICondition cond : logCond.getConditions()) {
        final ICondition hierCond = doRewriteConditionForHierarchy(cond, hierarchyFields, depth + 1);

        // Children that concern no hierarchy field are dropped from the AND.
        if (hierCond != null) {
          condList.add(hierCond);
        }
      }

      // For example, AND(a, b, c) where only a and c concern the hierarchy becomes AND(a, c). One
      // survivor is returned alone, and none gives null.
      if (condList.size() > 1) {
        return (ICondition) Registry.getExtendedPluginValue(ILogicalCondition.class, "AND").create(condList);
      } else if (condList.size() == 1) {
        return condList.get(0);
      } else {
        return null;
      }

    } else if (condition instanceof ISubCondition) {
      final ISubCondition subCond = (ISubCondition) condition;
      final IAccessor accessor = subCond.getAccessor();

      if (accessor instanceof ISingleAccessor) {
        final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
        final String fieldName =
            singleAccessor.getProperty().getPropertyChain().get(0).getExpression();

        // A single-field condition is kept whole, or dropped if its field is outside the
        // hierarchy.
        if (!hierarchyFields.contains(fieldName)) {
          return null;
        }
      } else {
        final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;

        boolean hasOneOut = false;
        boolean hasOneIn = false;

        for (final IProperty property : multiAccessor.getProperties()) {
          final String fieldName = property.getPropertyChain().get(0).getExpression();

          if (!hierarchyFields.contains(fieldName)) {
            hasOneOut = true;
          } else {
            hasOneIn = true;
          }
        }

        // A condition that mixes hierarchy fields and outside fields cannot be split, so it is
        // rejected.
        if (hasOneIn && hasOneOut) {
          throw new ConfigurationException(
              MessageUtil.formMessage(
                  "The filtered cube condition {0} is on multiple listeners."
                      + " This is not supported.",
                  condition),
              MessageUtil.formMessage(
                  "The only supported pattern is"
                      + " AND(Condition1OnOneHierarchy, Condition2OnOneHierarchy, ...)."
                      + " Try to update your condition accordingly."));
        } else if (hasOneIn) {
          return condition;
        } else {
          assert hasOneOut : "A multiple accessor cannot have 0 properties.";
          return null;
        }
      }
      return condition;
    } else {
      // This is reached by any non-AND logical condition, by AND below the top level, and by other
      // kinds such as FalseCondition.
      throw new ConfigurationException(
          MessageUtil.formMessage(
              "The filtered cube condition {0} is on multiple listeners."
                  + " This is not supported.",
              condition),
          MessageUtil.formMessage(
              "The only supported pattern is"
                  + " AND(Condition1OnOneHierarchy, Condition2OnOneHierarchy, ...)."
                  + " Try to update your condition accordingly."));
    }
  }

  /**
   * Builds the ActivePivot Condition to be used internally with its more exploitable DSL.
   *
   * @param conditionDefinition Condition to build.
   * @param selectionFields List of fields.
   * @return generated condition.
   */
  public static com.ixdaro.database.api.ICondition buildConditionFromDefinition(
      final ICondition conditionDefinition, final List<AliasedField> selectionFields) {
    if (conditionDefinition == null) {
      // A missing definition means no filtering, so TRUE is returned.
      return BaseConditions.TRUE;
    } else {
      return JustInTimeConditions.compileCondition(conditionDefinition, selectionFields);
    }
  }
}
