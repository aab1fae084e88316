package com.ixdaro.activepivot.core.intf.api.description.builder.dimension;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.tech.core.api.filtering.ICondition;

/** A cube builder that can restrict the facts the cube is fed with. */
public interface ICanHaveFactFilter {

  /**
   * @param condition the condition on the facts of the cube
   * @return the cube builder
   */
  ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(ICondition condition);

}
