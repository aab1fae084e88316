package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFolder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveFormatter;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHide;

/**
 * Builder of the epoch dimension of a cube: its branch level and its epoch level.
 *
 * @param <DescriptionT> the type of the description the cube builder builds
 */
public interface IEpochDimensionBuilder<DescriptionT>
    extends ICanBuildCubeDescription<DescriptionT>,
        ICanHaveFolder<IEpochDimensionBuilder<DescriptionT>>,
        ICanHide<IEpochDimensionBuilder<DescriptionT>> {

  /**
   * @param groups the measure groups of the dimension
   * @return this builder
   * @throws IllegalArgumentException if no group is given
   */
  IEpochDimensionBuilder<DescriptionT> withMeasureGroups(String... groups) throws IllegalArgumentException;

  /** @return the builder of the branch level */
  EpochLevelBuilder<DescriptionT> withBranchLevel();

  /** @return the builder of the epoch level */
  EpochLevelBuilder<DescriptionT> withEpochLevel();

  /**
   * Builder of a level of the epoch dimension.
   *
   * @param <DescriptionT> the type of the description the cube builder builds
   */
  interface EpochLevelBuilder<DescriptionT>
      extends ICanHaveFormatter<EpochLevelBuilder<DescriptionT>>,
          ICanHaveComparator<EpochLevelBuilder<DescriptionT>> {

    /** @return the builder of the epoch dimension */
    IEpochDimensionBuilder<DescriptionT> end();
  }

}
