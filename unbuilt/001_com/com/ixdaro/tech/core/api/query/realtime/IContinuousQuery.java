package com.ixdaro.tech.core.api.query.realtime;

import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;

/**
 * Continuous query that provides an agent and its query that should be re-executed.
 *
 */
public interface IContinuousQuery extends IAgent {
    /**
     * Return the name of the continuous query.
     *
     * @return the name
     */
    String getName();

    /**
     * Return the query evaluated by this continuous query.
     *
     * @return the query
     */
    IQuery getQuery();
}
