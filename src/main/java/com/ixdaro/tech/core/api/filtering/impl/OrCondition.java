package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Collection;

/**
 * Condition that is true if any of its sub-conditions is true. The OR condition can also be empty,
 * in which case it always returns false.
 *
 */
public final class OrCondition extends LogicalCondition {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 8150288022400660174L;

    /**
     * Create a condition with the given conditions. If there is more than one condition this condition
     * is equivalent to <code>OR(cond1, cond2, ...)</code>.
     *
     * @param conditions the conditions to link with an `or`
     */
    public OrCondition(final ICondition[] conditions) {
        super(conditions);
    }

    /**
     * Create a condition with the given conditions. If there is more than one condition this condition
     * is equivalent to <code>OR(cond1, cond2, ...)</code>.
     *
     * @param conditions the conditions to link with an `or`
     */
    public OrCondition(final Collection<? extends ICondition> conditions) {
        super(conditions);
    }

    @Override
    public String getType() {
        return "OR";
    }

    @Override
    public boolean evaluate(final Object objectToEval) {
        // Stops at the first true sub-condition, so later ones are not evaluated. An empty array
        // returns false.
        for (final ICondition condition : this.conditions) {
            if (condition.evaluate(objectToEval)) {
                return true;
            }
        }

        return false;
    }
}
