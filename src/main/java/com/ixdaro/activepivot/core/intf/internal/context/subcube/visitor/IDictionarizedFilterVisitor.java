package com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.function.IntPredicate;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Visitor interface for filters with dictionarized fields.
 *
 * The visitor returns a visited object.
 */
public interface IDictionarizedFilterVisitor<T> {

  T alwaysFalse();

  T alwaysTrue();

  T equals(int mappingCoord, int value);

  T in(int mappingCoord, TIntArrayList values);

  T and(T filter1, T filter2);

  T and(List<T> filters);

  T or(T filter1, T filter2);

  T or(List<T> filters);

  T not(T filter);

  /**
   * Possible operators to match dictionarized values with the {@link MatchingIntPredicate#matchingPredicate complex
   * logic}.
   */
  enum Operation {
    LESS,
    LESS_OR_EQUAL,
    GREATER,
    GREATER_OR_EQUAL,
    LIKE,
    IS_IN_STR
  }

  /**
   * Wrapper class to materialize predicates with higher logic to match with dictionary marshalled values, namely:
   * <ul>
   *   <li>LIKE on strings</li>
   *   <li>greater than/or equal</li>
   *   <li>less than/or equal</li>
   *   <li>IS_IN_STR</li>
   * </ul>
   *
   * Besides the predicate, it keeps the mapping coordinate, the original value and the operation it was built from.
   */
  @EqualsAndHashCode
  class MatchingIntPredicate {

    @Getter
    final int mappingCoord;

    @Getter
    final Object value;

    @Getter
    final Operation operation;

    /**
     * Excluded from the generated getters; callers go through test, so the predicate can only be
     * applied, never handed out.
     */
    final IntPredicate matchingPredicate;

    public MatchingIntPredicate(
      final int mappingCoord,
      final Object value,
      final Operation operation,
      final IntPredicate matchingPredicate) {
      this.mappingCoord = mappingCoord;
      this.value = value;
      this.operation = operation;
      this.matchingPredicate = matchingPredicate;
    }

    /**
     * Delegates to the wrapped predicate; the int given is a dictionarized value, not the original
     * object kept in value.
     */
    public boolean test(final int value) {
      return matchingPredicate.test(value);
    }
  }

  /**
   * Unlike equals and in, this leaf carries the predicate holding the higher-level logic, so the
   * visitor tests the dictionarized value through it instead of comparing integers directly.
   */
  T match(int mappingCoord, MatchingIntPredicate matchingPredicate, int value);
}
