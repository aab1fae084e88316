/*
 * Plugin factory, registered under the key "Copper.Context.QueryCube", that builds a
 * QueryCubeContext for each cube. create ignores the selection and the database schema and passes
 * only the pivot description and cluster definition on. Callers must supply a distributed pivot
 * description and a query cluster definition.
 */
package com.ixdaro.activepivot.copper.private_.querycube;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

public class QueryCubeContextFactory extends PluginValue implements ICopperContextFactory {

  @Override
  public String description() {
    return "Factory for contexts used in query cubes";
  }

  @Override
  public String key() {
    return "Copper.Context.QueryCube";
  }

  @Override
  public IInternalCopperContext create(
      ISelectionDescription selection,
      IDatabaseSchema databaseSchema,
      IActivePivotDescription pivotDescription,
      IClusterDefinition clusterDefinition) {
    // Both casts throw ClassCastException if the arguments are not the distributed and
    // query-cluster kinds.
    return new QueryCubeContext(
        (IDistributedActivePivotDescription) pivotDescription,
        (IQueryClusterDefinition) clusterDefinition);
  }
}
