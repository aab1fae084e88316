package com.ixdaro.tech.core.api.filtering.impl;

import com.ixdaro.tech.core.api.filtering.IMatchingCondition;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.Objects;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Abstract class that helps to implement conditions that are based on a particular matching
 * parameter. Implementations of this class have to add a type, for example "EQUAL".
 *
 */
public abstract class MatchingCondition extends ACondition implements IMatchingCondition {
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -1943241690900538670L;

    /**
     * The logger for this class.
     */
    static final Logger logger = MessagesComposer.getLogger(MatchingCondition.class);

    /**
     * The matching parameter of the condition.
     */
    @Getter
    protected Object matchingParameter;

    /**
     * Cache of the hash code of the matching parameter, used when computing the hash code of this
     * condition.
     */
    private int matchingParameterHash;

    /**
     * Flag that determines if the hash code of the matching parameter is up to date.
     */
    private boolean matchingParameterHashIsValid = false;

    /**
     * Create the condition without a matching parameter.
     */
    protected MatchingCondition() {
    }

    /**
     * Create the condition with the given matching parameter.
     *
     * @param matchingParameter the matching parameter of the condition
     */
    protected MatchingCondition(Object matchingParameter) {
        // Goes through the setter so the cached hash starts out marked stale, even though the
        // cache flag is already false on a fresh object.
        setMatchingParameter(matchingParameter);
    }

    /**
     * Set the matching parameter. This method makes sure the hash of the condition is updated.
     */
    public void setMatchingParameter(Object matchingParameter) {
        this.matchingParameter = matchingParameter;
        // Any later hashCode call must recompute from the new parameter. A direct write to the
        // protected field skips this, and the cached hash then goes stale.
        this.matchingParameterHashIsValid = false;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;

        // Combines the type and the parameter hash the usual 31-based way. Two conditions with
        // equal parameters but different types thus hash apart, matching equals.
        result = PRIME * result + getType().hashCode();
        result = PRIME * result + getMatchingParameterHashCode();

        return result;
    }

    /**
     * Get the hash code of the matching parameter while ensuring that the cache is up to date.
     *
     * <p>
     * Every class that uses this functionality should make sure that the way they handle the
     * matching parameter can correctly invalidate the cached hash code.
     *
     * @return the hash code of the matching parameter, updating the cache if needed
     */
    private int getMatchingParameterHashCode() {
        if (!this.matchingParameterHashIsValid) {
            // A null parameter hashes to 0, consistent with Objects.equals treating two nulls as
            // equal.
            this.matchingParameterHash =
                    (this.matchingParameter == null) ? 0 : this.matchingParameter.hashCode();
            this.matchingParameterHashIsValid = true;
        }
        return this.matchingParameterHash;
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        // Any MatchingCondition subclass can equal another one when type and parameter agree. The
        // concrete class is not compared, so getType must tell subclasses apart.
        if (obj instanceof MatchingCondition) {
            final MatchingCondition otherCondition = (MatchingCondition) obj;
            // Compares the raw fields rather than the cached hash, so a stale cache cannot make
            // two different conditions equal.
            return getType().equals(otherCondition.getType())
                    && Objects.equals(this.matchingParameter, otherCondition.matchingParameter);
        }

        return false;
    }

    @Override
    public String toString() {
        return getType() + " - " + this.matchingParameter;
    }
}
