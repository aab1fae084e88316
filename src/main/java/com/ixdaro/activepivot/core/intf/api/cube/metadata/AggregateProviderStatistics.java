package com.ixdaro.activepivot.core.intf.api.cube.metadata;

/**
 * Statistics collected on an aggregate provider.
 *
 * @param cardinality The cardinality of the provider.
 * @param type The type of the provider.
 */
public record AggregateProviderStatistics(long cardinality, String type) {}
