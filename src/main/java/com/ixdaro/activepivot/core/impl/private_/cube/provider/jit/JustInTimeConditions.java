package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.IAccessor;
import com.ixdaro.tech.core.api.filtering.ILogicalCondition;
import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import com.ixdaro.tech.core.api.filtering.ISingleAccessor;
import com.ixdaro.tech.core.api.filtering.ISubCondition;
import com.ixdaro.tech.core.api.property.IProperty;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Class regrouping the methods used to manipulate ICondition.
 *
 */
public class JustInTimeConditions {

  private JustInTimeConditions() {
    super();
  }

  /**
   * This is true only for the built-in FALSE base condition. Any other condition that can never
   * match still returns false here.
   */
  public static boolean isFalse(final ICondition condition) {
    return (condition instanceof IBaseCondition)
        && ((IBaseCondition) condition).getImplementationCode() == ImplementationCode.FALSE;
  }

  /**
   * This is true only for the built-in TRUE base condition; a condition that happens always to
   * hold is not recognised.
   */
  public static boolean isTrue(final ICondition condition) {
    return (condition instanceof IBaseCondition)
        && ((IBaseCondition) condition).getImplementationCode() == ImplementationCode.TRUE;
  }

  /**
   * Compiles a filtering condition (expressed in the {@link com.ixdaro.tech.core.api.filtering
   * filtering API}) using aliased fields.
   *
   * @param condition filtering condition
   * @param selectedFields the selected {@link AliasedField fields}, looked up by alias
   * @return the ICondition compiled
   */
  public static ICondition compileCondition(
      final com.ixdaro.tech.core.api.filtering.ICondition condition,
      final List<AliasedField> selectedFields) {
    // Extract fieldExpressions as a Map<String, FieldPath> to make it easier to use
    final Map<String, FieldPath> fieldExpressions =
        selectedFields
            .stream() //
            .collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, AliasedField::getFieldPath));

    // At the top level there is no enclosing field yet; a sub-condition has to supply one before
    // any matching condition is reached.
    return compileCondition(null, condition, fieldExpressions);
  }

  /**
   * Compiles a filtering condition (expressed in the {@link com.ixdaro.tech.core.api.filtering
   * filtering API}) using aliased fields.
   *
   * @param field the separated field on which the condition may apply
   * @param condition filtering condition
   * @param aliasToPath map the {@link AliasedField#getAlias alias} to the {@link AliasedField
   *     aliased field}
   * @return the ICondition compiled
   */
  private static ICondition compileCondition(
      final FieldPath field,
      final com.ixdaro.tech.core.api.filtering.ICondition condition,
      final Map<String, FieldPath> aliasToPath) {

    return switch (condition) {
      // A null condition compiles to TRUE, meaning no filtering.
      case null -> BaseConditions.TRUE;
      case ILogicalCondition logicalCondition -> compileLogicalCondition(field, logicalCondition, aliasToPath);
      case ISubCondition subCondition -> compileSubCondition(subCondition, aliasToPath);
      case IMatchingCondition matchingCondition -> compileMatchingCondition(field, matchingCondition);
      default -> throw new IxdaRoRuntimeException("Unexpected condition: " + condition);
    };
  }

  /**
   * Compiles the sub condition.
   *
   * @param condition filtering condition
   * @param aliasToPath the {@link AliasedField field} for each alias
   * @return the ICondition compiled
   */
  private static ICondition compileSubCondition(
      final ISubCondition condition, final Map<String, FieldPath> aliasToPath) {
    final IAccessor accessor = condition.getAccessor();
    if (accessor instanceof ISingleAccessor) {
      final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
      // The first property of the chain gives the alias of the field
      final IProperty nestedProperty =
          singleAccessor.getProperty().getPropertyChain().get(0);
      final String alias = nestedProperty.getName();
      // If the alias is unknown, the field path is null; a matching condition below it then throws
      // NullPointerException.
      final FieldPath fieldPath = aliasToPath.get(alias);
      return compileCondition(fieldPath, condition.getCondition(), aliasToPath);
    } else {
      throw new UnsupportedOperationException(
          "JIT conditions do not support MultipleAccessors: " + condition);
    }
  }

  /**
   * Compiles the logical condition.
   *
   * @param field the separated field on which the condition may apply
   * @param condition filtering condition
   * @param aliasToPath the {@link AliasedField field} for each alias
   * @return the ICondition compiled
   */
  private static ICondition compileLogicalCondition(
      final FieldPath field,
      final ILogicalCondition condition,
      final Map<String, FieldPath> aliasToPath) {
    final com.ixdaro.tech.core.api.filtering.ICondition[] subConditions =
        condition.getConditions();

    // Drop empty conditions
    if (subConditions == null) {
      return BaseConditions.TRUE;
    }

    if (subConditions.length == 0) {
      // In the case of an empty condition, the result depends on the type of operation
      return switch (condition.getType()) {
        // An empty AND and a literal TRUE both match everything, while an empty OR and a literal
        // FALSE match nothing, following the usual identities of conjunction and disjunction.
        case "TRUE", "AND" -> BaseConditions.TRUE;
        case "FALSE", "OR" -> BaseConditions.FALSE;
        case "NOT" -> throw new IllegalStateException(
            "A NOT condition must contain exactly one sub-condition.");
        default -> throw new IllegalArgumentException(
            "Unknown logical condition: " + condition.getType());
      };
    }

    final int numSubConditions = subConditions.length;
    final ICondition[] compiledSubConditions = new ICondition[numSubConditions];
    for (int i = 0; i < numSubConditions; i++) {
      // Sub-conditions inherit the enclosing field, so a logical condition nested under a
      // sub-condition applies to that sub-condition's field.
      compiledSubConditions[i] = compileCondition(field, subConditions[i], aliasToPath);
    }
    return switch (condition.getType()) {
      case "AND" -> BaseConditions.and(compiledSubConditions);
      case "OR" -> BaseConditions.or(compiledSubConditions);
      // NOT uses only its first sub-condition, and any extra sub-conditions are ignored. A TRUE or
      // FALSE type with sub-conditions reaches the default branch and throws.
      case "NOT" -> BaseConditions.not(compiledSubConditions[0]);
      default -> throw new IllegalArgumentException(
          "Unknown logical condition: " + condition.getType());
    };
  }

  /**
   * Compiles the matching condition.
   *
   * @param field the field on which the condition applies
   * @param condition filtering condition
   * @return the ICondition compiled
   */
  private static ICondition compileMatchingCondition(
      final FieldPath field, final IMatchingCondition condition) {
    // A matching condition is only valid under a sub-condition that names its field.
    if (field == null) {
      throw new NullPointerException("Field cannot be null");
    }

    return switch (condition.getType()) {
      case "EQUAL" -> BaseConditions.equal(field, condition.getMatchingParameter());
      case "IN" -> {
        // IN assumes its parameter is a collection, and LIKE assumes it is a compiled Pattern; any
        // other type throws ClassCastException.
        final Collection values = (Collection) condition.getMatchingParameter();
        yield BaseConditions.in(field, values);
      }
      case "LIKE" -> {
        final Pattern pattern = (Pattern) condition.getMatchingParameter();
        // Only the source text of the regex is passed on, so any flags set on the Pattern are
        // dropped.
        yield BaseConditions.like(field, pattern.pattern());
      }
      case "GREATER" -> BaseConditions.greater(field, condition.getMatchingParameter());
      case "GREATEREQUAL" -> BaseConditions.greaterOrEqual(field, condition.getMatchingParameter());
      // LOWER and LOWEREQUAL correspond to strict and non-strict less-than.
      case "LOWER" -> BaseConditions.less(field, condition.getMatchingParameter());
      case "LOWEREQUAL" -> BaseConditions.lessOrEqual(field, condition.getMatchingParameter());
      default -> throw new IllegalArgumentException(
          "Unknown matching condition: " + condition.getType());
    };
  }
}
