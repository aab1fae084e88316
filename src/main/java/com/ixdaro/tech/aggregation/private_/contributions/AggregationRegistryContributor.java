/*
 * Registers one plugin contribution for the aggregation module. It binds the
 * IGenericAggregationFunction interface to GenericAggregationFunctionPlugin under the key
 * "Default".
 */
package com.ixdaro.tech.aggregation.private_.contributions;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.internal.impl.GenericAggregationFunctionPlugin;
import com.ixdaro.tech.core.internal.contributions.IPluginContribution;
import com.ixdaro.tech.core.internal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginContribution;

import java.util.Set;

/**
 * Contributions for plugin implementation of the aggregation API.
 */
public class AggregationRegistryContributor implements IRegistryContributor {

  @Override
  public Set<IPluginContribution> getPluginContributions() {
    // Set.of returns an unmodifiable set, so a caller cannot add contributions to the returned
    // value.
    return Set.of(
        new PluginContribution(
            IGenericAggregationFunction.class, GenericAggregationFunctionPlugin.class, "Default"));
  }
}
