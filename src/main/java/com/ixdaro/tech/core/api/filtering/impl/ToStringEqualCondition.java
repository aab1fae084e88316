package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ConditionEvaluationException;

import java.util.Objects;

/**
 * Condition that checks that the {@link Object#toString()} output of the evaluated object is equal
 * to the given matching parameter.
 *
 */
public final class ToStringEqualCondition extends MatchingCondition {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 56L;

    /**
     * The key of this condition for the plugin manager.
     */
    public static final String TO_STRING_EQUAL = "TOSTRINGEQUAL";

    /**
     * Create the condition with the string to compare against.
     */
    public ToStringEqualCondition(String toString) {
        super(toString);
    }

    @Override
    public boolean evaluate(final Object input) throws ConditionEvaluationException {
        // A null input never matches, even when the parameter is null. Comparison is exact and
        // case-sensitive.
        return input != null && Objects.equals(this.matchingParameter, input.toString());
    }

    @Override
    public String getType() {
        return TO_STRING_EQUAL;
    }

    @Override
    public String getMatchingParameter() {
        // Safe only while the parameter holds a String. A different value set through
        // setMatchingParameter makes this cast throw ClassCastException.
        return (String) super.getMatchingParameter();
    }
}
