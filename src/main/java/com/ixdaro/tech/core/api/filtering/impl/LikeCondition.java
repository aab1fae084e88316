package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import java.util.regex.Pattern;

/**
 * Condition that checks that the {@link Object#toString()} output of the evaluated object contains
 * a match of a regular expression. An anchored expression ({@code ^...$}) must match the whole
 * text; a plain text matches any text containing it.
 *
 * <p>The matching parameter is the regular expression.
 */
public final class LikeCondition extends MatchingCondition {

  private static final long serialVersionUID = 60_000L;

  /** The compiled regular expression. */
  private final Pattern pattern;

  /**
   * Create the condition with the regular expression to find.
   *
   * @param pattern the regular expression, as a {@link String} or a compiled {@link Pattern}
   */
  public LikeCondition(final Object pattern) {
    // Any argument that is neither a Pattern nor a String fails the cast with a
    // ClassCastException.
    this(pattern instanceof Pattern compiled ? compiled : Pattern.compile((String) pattern));
  }

  private LikeCondition(final Pattern pattern) {
    // The parent receives the source text, so a Pattern and the String it was compiled from give
    // the same matching parameter.
    super(pattern.pattern());
    this.pattern = pattern;
  }

  /**
   * Gets the compiled regular expression.
   *
   * @return the pattern
   */
  public Pattern getPattern() {
    return this.pattern;
  }

  @Override
  public boolean evaluate(final Object input) {
    // A null input never matches.
    return input != null && this.pattern.matcher(input.toString()).find();
  }

  @Override
  public String getType() {
    return IMatchingCondition.LIKE;
  }
}
