package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.registry.IPluginValue;

public interface ICopperContextFactory extends IPluginValue {
  /**
   * Plugin key under which the context factory for data cubes is registered.
   */
  String DATA_CUBE_PLUGIN_KEY = "Copper.Context.DataCube";

  /**
   * Plugin key under which the context factory for query cubes is registered; each cube kind picks
   * its factory by one of these two keys.
   */
  String QUERY_CUBE_PLUGIN_KEY = "Copper.Context.QueryCube";

  /**
   * Creates an {@link IInternalCopperContext}.
   *
   * @param schemaDescription the schema description
   * @param databaseSchema the database schema
   * @param cubeDescription the cube description
   * @param distributionDescription the cluster definition of the cube
   */
  IInternalCopperContext create(
      final ISelectionDescription schemaDescription,
      final IDatabaseSchema databaseSchema,
      final IActivePivotDescription cubeDescription,
      IClusterDefinition distributionDescription);
}
