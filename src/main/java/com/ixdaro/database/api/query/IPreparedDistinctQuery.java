package com.ixdaro.database.api.query;

/**
 * A distinct query compiled for a database: it can be run many times, with different parameter
 * values.
 */
public interface IPreparedDistinctQuery extends IPreparedQuery {}
