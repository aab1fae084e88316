package com.ixdaro.tech.partitioning.api.numa;

/**
 * Describes how the partitions of a store are spread over the NUMA nodes.
 */
public interface INumaSelectorDescription {

}
