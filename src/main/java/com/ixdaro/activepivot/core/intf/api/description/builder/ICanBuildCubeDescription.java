package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanHaveFactFilter;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.ICanStartBuildingDataCube;

/**
 * Interface implemented by interfaces that enable to build an {@link IActivePivotInstanceDescription}.
 *
 * @param <DescriptionT> Type of the description being built.
 */
public interface ICanBuildCubeDescription<DescriptionT>
        extends ICanBuildCommonCubeDescription<DescriptionT>, ICanStartBuildingDataCube, ICanHaveFactFilter, ICanStartBuildingAggregateProvider<DescriptionT> {

  /**
   * Disables the automatic creation of factless hierarchies
   * for the {@link IActivePivotInstanceDescription}.
   *
   * @return The current builder to chain calls.
   */
  ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies();
}
