package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.ICanStartBuildingQueryCube;

/**
 * Naming the cube comes first; measures, dimensions and query cube steps only open once a name is
 * set.
 */
public interface ICubeDescriptionBuilder {

	/**
	 * Starts building a {@link ICubeDescription}.
	 *
	 * @param name the {@link ICubeDescription name}
	 * @return the builder for the {@link ICubeDescription}
	 */
	INamedCubeDescriptionBuilder withName(String name);

	/**
	 * Builder of a named cube, which can start defining measures, dimensions or a query cube.
	 */
	interface INamedCubeDescriptionBuilder
			extends ICanStartBuildingMeasures,
					ICanStartBuildingDimensions,
					ICanStartBuildingQueryCube {}
}
