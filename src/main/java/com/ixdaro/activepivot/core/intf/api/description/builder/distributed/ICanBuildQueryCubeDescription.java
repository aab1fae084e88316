package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingEpochDimension;

/**
 * Interface to a builder for {@link IQueryCubeDescription}.
 */
public interface ICanBuildQueryCubeDescription
		extends
		ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>,
		ICanStartBuildingEpochDimension<IDistributedActivePivotInstanceDescription> {
}
