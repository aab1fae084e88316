package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.internal.log.MessageUtil;

import lombok.EqualsAndHashCode;

/**
 * Base class for comparison based conditions.
 * Declares a boolean flag to decide whether these conditions return false or fails
 * when an input null value is processed.
 */
@EqualsAndHashCode(callSuper = true)
public abstract class ComparisonMatchingCondition extends MatchingCondition {

  /**
   * UID
   */
  private static final long serialVersionUID = 3441356894679053272L;

  /**
   * The flag that decides whether this class passes or fails with null inputs.
   */
  protected boolean ignoreNull;

  /**
   * The cached value of {@link MatchingCondition#matchingParameter}
   * in {@link Comparable} format.
   */
  protected Comparable<Object> comparableMatchingParameter;

  /**
   * Default constructor.
   * </br>
   * <p>Not null is the default behavior.</p>
   */
  protected ComparisonMatchingCondition() {
    // Mute null by default
    this.ignoreNull = true;
  }

  /**
   * Default constructor.
   *
   * <p>Not null is the default behavior.</p>
   *
   * @param matchingParameter the object to be compared
   */
  protected ComparisonMatchingCondition(Object matchingParameter) {
    super(matchingParameter);
    // Mute null by default
    this.ignoreNull = true;
  }

  /**
   * Default constructor.
   *
   * @param matchingParameter the object to be compared
   * @param ignoreNull the flag that decides whether this class passes or fails with null inputs
   */
  protected ComparisonMatchingCondition(Object matchingParameter, boolean ignoreNull) {
    super(matchingParameter);
    // With ignoreNull false, a null input reaches compareTo, whose behaviour then decides the
    // outcome.
    this.ignoreNull = ignoreNull;
  }

  /**
   * Setter of {@link MatchingCondition#matchingParameter}.
   * Checks the input is {@link Comparable} too, and stores the cached
   * value in suitable format.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void setMatchingParameter(Object matchingParameter) {
    // A null parameter is rejected here too, because null is not an instance of Comparable.
    if (!(matchingParameter instanceof Comparable)) {
      String msg = MessageUtil.formMessage(
          "Cannot use comparison condition {0} with non comparable input object {1}.",
          getType(), matchingParameter
      );
      throw new IllegalArgumentException(msg);
    } else {
      this.matchingParameter = matchingParameter;
      // The cast is unchecked: the parameter may reject other input types, and that failure shows
      // up at evaluate time.
      this.comparableMatchingParameter = (Comparable<Object>) matchingParameter;
    }
  }


}
