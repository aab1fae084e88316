package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

/**
 * Interface to a builder that can start building a {@link IQueryCubeDescription}.
 */
public interface ICanStartBuildingQueryCube {

	/**
	 * Start the description of a {@link IQueryCubeDescription} of the distribution.
	 *
	 * @return The builder.
	 */
	IQueryCubeDescriptionBuilder asQueryCube();

}
