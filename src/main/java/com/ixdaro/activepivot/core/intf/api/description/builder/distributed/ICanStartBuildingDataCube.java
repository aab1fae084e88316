package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

/**
 * Interface to a builder that can start building a {@link IDataCubeDescription}.
 */
public interface ICanStartBuildingDataCube {

	/**
	 * Start the description of a {@link IDataCubeDescription} of the distribution.
	 *
	 * @return The builder.
	 */
	IDataCubeDescriptionBuilder asDataCube();

}
