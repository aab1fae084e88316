package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;

import java.util.function.Function;

/** A cube builder that can start describing the dimensions of the cube. */
public interface ICanStartBuildingDimensions {

  /**
   * @param name the name of the dimension
   * @return the builder of the dimension
   */
  IDimensionBuilder withDimension(String name);

  /**
   * @param adder adds the dimensions to the builder it is given
   * @return the cube builder returned by the adder
   */
  ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(DimensionsAdder adder);

  /** Adds dimensions to a cube builder, and returns the builder reached. */
  @FunctionalInterface
  interface DimensionsAdder
      extends Function<ICanStartBuildingDimensions, ICanBuildCubeDescription<IActivePivotInstanceDescription>> {}

}
