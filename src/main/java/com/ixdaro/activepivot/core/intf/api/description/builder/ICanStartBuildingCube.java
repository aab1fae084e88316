package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;

import java.util.List;
import java.util.function.Function;

/**
 * Interface grouping the permissions to build a cube.
 *
 * @param <ParentBuilderT> Which interface to go to if the work with cubes is finished
 */
public interface ICanStartBuildingCube<ParentBuilderT> extends ICanStartBuildingDistributedCube<ParentBuilderT> {

  /**
   * Access the part of the application where cube elements can be added, using a internal
   * builder.
   *
   * @param cubeName        Name of the cube
   * @param cubeDefinition Builder of the cube
   * @return Interface back to the parent
   */
  ParentBuilderT withCube(
      String cubeName,
      Function<
              ICubeDescriptionBuilder.INamedCubeDescriptionBuilder,
              ICanBuildCubeDescription<IActivePivotInstanceDescription>>
          cubeDefinition);

  /**
   * Access the part of the application where cube elements can be added.
   *
   * @param cubeDefinition Non-distributed cube
   * @return Interface back to the parent
   */
  ParentBuilderT withCube(IActivePivotInstanceDescription cubeDefinition);

  /**
   * Access the part of the application where cube elements can be added.
   *
   * @param cubeDefinitions Non-distributed cubes
   * @return Interface back to the parent
   */
  ParentBuilderT withCubes(List<? extends IActivePivotInstanceDescription> cubeDefinitions);
}
