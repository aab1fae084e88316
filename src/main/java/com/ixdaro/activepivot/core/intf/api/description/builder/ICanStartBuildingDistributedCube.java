package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;

import java.util.Properties;
import java.util.function.Function;

/**
 * Interface grouping the permissions to build a distributed cube.
 *
 * @param <ParentBuilderT> Which interface to go to if the work with distributed cubes is finished
 */
public interface ICanStartBuildingDistributedCube<ParentBuilderT> {

  /**
   * Access the part of the application where cube elements can be added, using a internal builder.
   *
   * @param cubeName Name of the cube
   * @param cubeDescription Builder of the distributed cube
   * @return Interface back to the parent
   */
  ParentBuilderT withDistributedCube(
      String cubeName,
      Function<
              ICubeDescriptionBuilder.INamedCubeDescriptionBuilder,
              ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>>
          cubeDescription);

  /**
   * Access the part of the application where cube elements can be added.
   *
   * @param cubeDescription Distributed cube
   * @return Interface back to the parent
   */
  ParentBuilderT withDistributedCube(IDistributedActivePivotInstanceDescription cubeDescription);

  /**
   * Access the part of the application where cube elements can be added.
   *
   * @param cubeName Name of the cube
   * @param queryClusterDefinition {@linkplain IQueryClusterDefinition} describing the cluster this
   *     cube is part of
   * @param description {@link IDistributedActivePivotDescription description} of the cube
   * @param queryClusterOptions properties needed to configure the build
   * @return Interface back to the parent
   */
  ParentBuilderT withDistributedCube(
      String cubeName,
      IQueryClusterDefinition queryClusterDefinition,
      IDistributedActivePivotDescription description,
      Properties queryClusterOptions);
}
