package com.ixdaro.tech.core.api.query.realtime;

import java.util.Set;

/**
 * Interface for objects providing continuous querying capabilities.
 *
 */
public interface IContinuouslyQueryable {

    /**
     * @return the names of all registered continuous queries
     */
    Set<String> registeredContinuousQueryNames();

    /**
     * Returns the continuous query registered under the provided contextValue.
     *
     * @param contextValue the name of the continuous query
     * @return the continuous query registered under that name
     */
    IContinuousQuery getContinuousQuery(String contextValue);

    /**
     * Un-registers the continuous query with the provided context value.
     *
     * @param contextValue the name of the continuous query
     */
    void unregisterContinuousQuery(String contextValue);

    /**
     * Un-registers all continuous queries.
     */
    void unregisterAllContinuousQueries();
}
