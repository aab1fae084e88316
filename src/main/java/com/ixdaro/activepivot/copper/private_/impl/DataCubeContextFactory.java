/*
 * Builds the Copper context for a data cube and may wrap it in a DeferredContext, depending on a
 * deterministic-order publishing property. That property defaults to true when a cluster
 * definition is given and to false otherwise.
 */
package com.ixdaro.activepivot.copper.private_.impl;

import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.internal.impl.DeferredContext;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;

import jakarta.annotation.Nullable;

/**
 * Factory for contexts used in data cubes.
 *
 */
public class DataCubeContextFactory extends PluginValue implements ICopperContextFactory {

  @Override
  public String description() {
    return "Factory for contexts used in data cubes";
  }

  @Override
  public String key() {
    // Key under which this factory is registered in its plugin.
    return "Copper.Context.DataCube";
  }

  @Override
  public IInternalCopperContext create(final ISelectionDescription selectionDescription,
      final IDatabaseSchema schemaDescription,
      final IActivePivotDescription pivotDescription,
      @Nullable final IClusterDefinition clusterDefinition) {
    // The cluster definition is cast to a data cluster definition. A non-null definition of
    // another type fails here with a ClassCastException, while null passes the cast.
    final IInternalCopperContext context = new DataCubeContext(
        selectionDescription,
        schemaDescription,
        pivotDescription,
        (IDataClusterDefinition) clusterDefinition);

    // Wrap the context if required
    if (clusterDefinition != null) {
      // With a cluster definition, the context is wrapped unless the property is explicitly set to
      // false.
      if (PropertyRegistry.getBoolean(
          IxdaRoInternalProperty.PUBLISH_COPPER_ELEMENTS_AT_BUILD_TIME_IN_DETERMINISTIC_ORDER,
          true)) {
        return new DeferredContext(context);
      }

      return context;
    } else {
      // Without a cluster definition, wrapping is opt-in and happens only when the property is set
      // to true.
      if (PropertyRegistry.getBoolean(
          IxdaRoInternalProperty.PUBLISH_COPPER_ELEMENTS_AT_BUILD_TIME_IN_DETERMINISTIC_ORDER,
          false)) {
        return new DeferredContext(context);
      }

      return context;
    }
  }
}
