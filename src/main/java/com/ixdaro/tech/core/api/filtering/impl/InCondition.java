package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * Condition testing whether a single input data is in a given set of objects.
 * <br/>
 * The objects may be given as an array, a collection or a single object. They are
 * stored internally as a set, so duplicates have no incidence on matching.
 *
 * <p>Input data matches the filters if and only if it is equal to any of them
 * (in the {@link Object#equals(Object)} sense).
 *
 */
@EqualsAndHashCode(callSuper = true)
public final class InCondition extends MatchingCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = -6859412878493185358L;

  /**
   * The {@link Set} structure for efficient check of set membership.
   */
  private Set<Object> domain;

  /**
   * Constructor. Builds a new instance from the given values, passed as an array.
   *
   * Complexity be eager in time during construction: it is in O(n),
   * unlike matching that is in O(1).
   *
   * @param values the filters
   */
  public InCondition(Object... values) {
    // Casting to Object routes the array to the single-argument constructor, which unpacks it
    // instead of wrapping it as one value.
    this((Object) values);
  }

  /**
   * Constructor. Builds a new instance from the given values, passed as a single object,
   * or as an array that is unpacked.
   *
   * Complexity be eager in time during construction: it is in O(n),
   * unlike matching that is in O(1).
   *
   * @param values the filters, either already unpacked, or in an {@link Object} array
   */
  public InCondition(Object values) {
    this.setMatchingParameter(values);
  }

  /**
   * Setter of {@link MatchingCondition#matchingParameter}.
   * Transforms the inputs in unpacked set of objects and stores it as the matching parameter.
   *
   * Complexity is (amortized) in O(n), where n is the length of the input.
   *
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void setMatchingParameter(Object matchingParameter) {
    // Only object arrays are unpacked; a primitive array such as int[] falls to the single-value
    // branch and is matched as one object.
    if (matchingParameter instanceof Object[]) {
      Object[] values = (Object[]) matchingParameter;
      this.domain = new HashSet<>(values.length);
      // Duplicates collapse in the set, so {1, 1, 2} becomes a domain of size 2.
      Collections.addAll(domain, values);
    } else if (matchingParameter instanceof Collection) {
      Collection<Object> c = (Collection<Object>) matchingParameter;
      this.domain = new HashSet<>(c);
    } else {
      // A single value, including null, gives an immutable one-element domain.
      this.domain = Collections.singleton(matchingParameter);
    }
    // Stores the set itself as the parameter, so equality and serialization see the unpacked
    // domain, not the raw input.
    super.setMatchingParameter(domain);
  }

  @Override
  public boolean evaluate(Object input) {
    // Hash-based membership relies on the equals and hashCode of the stored values.
    return this.domain.contains(input);
  }

  @Override
  public String getType() {
    return IMatchingCondition.IN;
  }
}
