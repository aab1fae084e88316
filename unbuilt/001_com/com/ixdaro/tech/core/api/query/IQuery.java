package com.ixdaro.tech.core.api.query;

import java.io.Serializable;

/**
 * Base interface for requests to agents.
 *
 */
public interface IQuery extends Serializable {
    /**
     * Returns the type of this query.
     *
     * @return the type
     */
    String getType();
}
