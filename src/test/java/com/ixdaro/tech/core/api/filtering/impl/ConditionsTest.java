package com.ixdaro.tech.core.api.filtering.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The rules of the conditions. */
class ConditionsTest {

  @Test
  void likeMatchesAnAnchoredExpressionWholeAndAPlainTextAnywhere() {
    // The ^ anchors the match: "xabcz" fails. Null never matches.
    final LikeCondition like = new LikeCondition("^ab.*z$");
    assertThat(like.evaluate("abcz")).isTrue();
    assertThat(like.evaluate("xabcz")).isFalse();
    assertThat(like.evaluate(null)).isFalse();

    // Text without anchors matches anywhere in the value.
    final LikeCondition contains = new LikeCondition("ll");
    assertThat(contains.evaluate("hello")).isTrue();
    assertThat(contains.evaluate("help")).isFalse();

    // A compiled pattern reports its source as the parameter and equals the condition built from
    // the same string.
    assertThat(new LikeCondition(Pattern.compile("^a")).getMatchingParameter()).isEqualTo("^a");
    assertThat(new LikeCondition("^a")).isEqualTo(new LikeCondition(Pattern.compile("^a")));
  }

  @Test
  void logicalConditionsCombineTheirChildren() {
    // Holds for 1 < x < 5: 3 passes, 7 fails, and the negation accepts 7.
    final ICondition between = new AndCondition(new ICondition[] {new GreaterCondition(1), new LowerCondition(5)});
    assertThat(between.evaluate(3)).isTrue();
    assertThat(between.evaluate(7)).isFalse();
    assertThat(new NotCondition(between).evaluate(7)).isTrue();
    assertThat(((AndCondition) between).getConditions()).hasSize(2);
  }

  @Test
  void aComparisonThatCannotBeMadeIsAnEvaluationFailure() {
    // A string compared with a number throws, and the message names the value.
    assertThatThrownBy(() -> new GreaterCondition(1).evaluate("one"))
        .isInstanceOf(ConditionEvaluationException.class)
        .hasMessageContaining("one");
  }
}
