/*
 * Turns the cube's filter-visitor calls into database ICondition trees. Each mapping coordinate
 * maps to zero or more field paths. A null result means the filter has no effect on this query:
 * that covers a coordinate with no field, a null value and an IN list containing null. The and, or
 * and not builders pass such nulls through or drop them, and complete turns a final null into
 * TRUE. The and builders short-cut on FALSE and the or builders on TRUE, which keeps trees small.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConditionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DatabaseConditionCompiler implements IFilterVisitor<ICondition> {

  /**
   * Indexed by mappingCoord; an entry may be null or empty, and then conditions on that coordinate
   * compile to null.
   */
  protected final List<? extends Collection<FieldPath>> fieldPathPerCoordinate;
  protected final boolean ignoreAnalysisHierarchies;

  /**
   * Each selection field becomes a one-element list holding its path. A null field stays null, so
   * its coordinate is treated as having no field.
   */
  public DatabaseConditionCompiler(
      AliasedField[] selectionFieldPerCoordinate, boolean ignoreAnalysisHierarchies) {
    this(
        Stream.of(selectionFieldPerCoordinate)
            .map(field -> null == field ? null : List.of(field.getFieldPath()))
            .collect(Collectors.toList()),
        ignoreAnalysisHierarchies);
  }

  @Override
  public ICondition alwaysFalse() {
    return BaseConditions.FALSE;
  }

  @Override
  public ICondition alwaysTrue() {
    return BaseConditions.TRUE;
  }

  @Override
  public ICondition equals(int mappingCoord, Object value) {
    // A null value leaves the coordinate unconstrained instead of producing an equality test
    // against null.
    if (value == null) {
      return null;
    }
    return compileCondition(mappingCoord, value, BaseConditions::equal);
  }

  /**
   * Applies the creator to every path of the coordinate. With one path p, equals(c, 5) gives p =
   * 5. With two paths a and b it gives AND(a = 5, b = 5), so every mapped field must match.
   */
  private <T> ICondition compileCondition(
      int mappingCoord, T value, BiFunction<FieldPath, T, ICondition> conditionCreator) {
    final var fieldPaths = fieldPathPerCoordinate.get(mappingCoord);

    if (fieldPaths == null || fieldPaths.isEmpty()) {
      return null;
    } else if (fieldPaths.size() == 1) {
      return conditionCreator.apply(fieldPaths.iterator().next(), value);
    } else {
      return BaseConditions.and(
          fieldPaths.stream()
              .map((FieldPath path) -> conditionCreator.apply(path, value))
              .toArray(ICondition[]::new));
    }
  }

  @Override
  public ICondition in(int mappingCoord, Iterator<?> valuesIt) {
    // The HashSet removes duplicates, so the values x, x collapse to a single x and go through
    // equals rather than IN.
    final Set<Object> values = new HashSet<>();
    while (valuesIt.hasNext()) {
      final Object next = valuesIt.next();
      // A single null member makes the whole IN filter irrelevant, and it is dropped.
      if (next == null) {
        return null;
      }
      values.add(next);
    }
    // An empty iterator matches no member, so it yields FALSE when the coordinate has a field.
    if (values.isEmpty()) {
      return compileCondition(mappingCoord, values, (path, v) -> alwaysFalse());
    }
    if (values.size() == 1) {
      // A one-member set is compiled as a plain equality.
      return equals(mappingCoord, values.iterator().next());
    }
    return compileCondition(mappingCoord, values, BaseConditions::in);
  }

  @Override
  public ICondition and(ICondition v1, ICondition v2) {
    // Ignore non-relevant conditions
    if (v1 == null) {
      return v2;
    }
    if (v2 == null) {
      return v1;
    }
    // Check for short cut
    if (v1.equals(alwaysFalse())) {
      return alwaysFalse();
    }
    if (v2.equals(alwaysFalse())) {
      return alwaysFalse();
    }
    return BaseConditions.and(v1, v2);
  }

  @Override
  public ICondition and(List<ICondition> values) {
    // Check for short cut
    if (values.contains(alwaysFalse())) {
      return alwaysFalse();
    }
    return ConditionUtils.flattenAndCondition(values);
  }

  @Override
  public ICondition or(ICondition v1, ICondition v2) {
    // Ignore non-relevant conditions
    if (v1 == null) {
      return v2;
    }
    if (v2 == null) {
      return v1;
    }
    // Check for short cut
    if (v1.equals(alwaysTrue())) {
      return alwaysTrue();
    }
    if (v2.equals(alwaysTrue())) {
      return alwaysTrue();
    }
    return BaseConditions.or(v1, v2);
  }

  @Override
  public ICondition or(List<ICondition> values) {
    // Check for short cut
    if (values.contains(alwaysTrue())) {
      return alwaysTrue();
    }
    return ConditionUtils.flattenOrCondition(values);
  }

  @Override
  public ICondition not(ICondition v1) {
    // Negating a null, irrelevant condition stays null, so a dropped filter is not turned into its
    // opposite.
    return v1 == null ? null : BaseConditions.not(v1);
  }

  @Override
  public ICondition greater(int mappingCoord, Object value) {
    return compileCondition(mappingCoord, value, BaseConditions::greater);
  }

  @Override
  public ICondition greaterOrEqual(int mappingCoord, Object value) {
    return compileCondition(mappingCoord, value, BaseConditions::greaterOrEqual);
  }

  @Override
  public ICondition less(int mappingCoord, Object value) {
    return compileCondition(mappingCoord, value, BaseConditions::less);
  }

  @Override
  public ICondition lessOrEqual(int mappingCoord, Object value) {
    return compileCondition(mappingCoord, value, BaseConditions::lessOrEqual);
  }

  @Override
  public ICondition like(int mappingCoord, Pattern pattern) {
    // Only the pattern's source string is passed to like, not the compiled Pattern or its flags.
    return compileCondition(mappingCoord, pattern.pattern(), BaseConditions::like);
  }

  @Override
  public boolean shouldIgnoreAnalysisLevels() {
    return ignoreAnalysisHierarchies;
  }

  @Override
  public ICondition complete(ICondition result) {
    // When every filter was dropped as irrelevant, the query matches all rows.
    return result == null ? alwaysTrue() : result;
  }
}
