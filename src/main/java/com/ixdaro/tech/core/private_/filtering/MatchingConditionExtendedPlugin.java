/*
 * Registers the eight matching condition implementations by key; each add call passes an
 * upper-case key without spaces, a capitalized text with spaces, and the class, for example
 * "GREATEREQUAL", "Greater Equal" and GreaterEqualCondition.
 */
package com.ixdaro.tech.core.private_.filtering;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterCondition;
import com.ixdaro.tech.core.api.filtering.impl.GreaterEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.LikeCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerCondition;
import com.ixdaro.tech.core.api.filtering.impl.LowerEqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.ToStringEqualCondition;
import com.ixdaro.tech.core.internal.registry.impl.ExtendedPlugin;

public class MatchingConditionExtendedPlugin extends ExtendedPlugin<IMatchingCondition> {
  public MatchingConditionExtendedPlugin() {
    this.add("EQUAL", "Equal", EqualCondition.class);
    this.add("GREATER", "Greater", GreaterCondition.class);
    this.add("GREATEREQUAL", "Greater Equal", GreaterEqualCondition.class);
    this.add("IN", "In", InCondition.class);
    this.add("LIKE", "Like", LikeCondition.class);
    this.add("LOWER", "Lower", LowerCondition.class);
    this.add("LOWEREQUAL", "Lower Equal", LowerEqualCondition.class);
    // This key is paired with "String Equal", so key and text differ in wording here, not only in
    // spacing and case.
    this.add("TOSTRINGEQUAL", "String Equal", ToStringEqualCondition.class);
  }
}
