package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

/**
 * A cube builder that can describe the epoch dimension of the cube.
 *
 * @param <DescriptionT> the type of the description the cube builder builds
 */
public interface ICanStartBuildingEpochDimension<DescriptionT> {

  /** @return the builder of the epoch dimension */
  IEpochDimensionBuilder<DescriptionT> withEpochDimension();

}
