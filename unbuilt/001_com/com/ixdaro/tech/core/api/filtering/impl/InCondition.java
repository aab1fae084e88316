package com.ixdaro.tech.core.api.filtering.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

/** Boolean "In" condition. */
@EqualsAndHashCode(callSuper = true)
public final class InCondition extends MatchingCondition {

  private static final long serialVersionUID = 60200L;

  /**
   * Create an {@link InCondition} based on a set of candidate objects. The evaluation of the object
   * is valid if it matches any object of the initial array. The objects can then be of any type,
   * using {@link Object#equals(Object)}.
   *
   * @param values The set of candidates
   */
  public InCondition(final Object... values) {
    // The cast forces the single-Object constructor so the varargs array is treated as the
    // candidate set, not as one element.
    this((Object) values);
  }

  /**
   * Create an {@link InCondition} based on a set of candidate objects. The evaluation of the object
   * is valid if it matches on element from:
   *
   * <ul>
   *   <li>an array of objects
   *   <li>a collection of objects
   *   <li>or a single element
   * </ul>
   * The objects can then be of any type, using {@link Object#equals(Object)}.
   *
   * @param value The set of candidates
   */
  public InCondition(final Object value) {
    setMatchingParameter(value);
  }

  @Override
  public void setMatchingParameter(final Object matchingParameter) {
    final Set<Object> domain =
        switch (matchingParameter) {
          case final Object[] values -> {
            // Duplicates in the array collapse into one set entry; an empty array gives an empty
            // domain that matches nothing.
            final Set<Object> domain1 = HashSet.newHashSet(values.length);
            Collections.addAll(domain1, values);
            yield domain1;
          }
          // A collection is copied, so later changes to the caller's collection do not affect this
          // condition.
          case final Collection<?> collection -> new HashSet<>(collection);
          // Any other value, including null, becomes a one-element domain; a null parameter thus
          // matches only a null input.
          default -> Collections.singleton(matchingParameter);
        };
    this.domain = domain;
    // passing the domain set as parameter rather than the 'matchingParameter' value to prevent
    // multiple conversions to Set when the same instance is updated
    super.setMatchingParameter(domain);
  }

  private Set<Object> domain;

  @Override
  public boolean evaluate(final Object input) {
    // Matching relies on equals and hashCode of the candidates, so mutable candidates changed
    // after insertion may no longer match.
    return domain.contains(input);
  }
}
