/*
 * Subtype of IPreparedQuery that declares no members of its own, so it only inherits the parameter
 * names, result format and description.
 */
package com.ixdaro.database.api.query;

public interface IPreparedListQuery extends IPreparedQuery {}
