package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;

/**
 * Interface of a builder of a dataCube.
 */
public interface IDataCubeDescriptionBuilder {

	/**
	 * Start the build of a {@link IDataClusterDefinition}.
	 *
	 * @return the {@link IDataClusterDefinition} builder
	 */
	IClusterDefinitionBuilder.IDataClusterDescriptionBuilder withClusterDefinition();

	/**
	 * Set a {@link IDataClusterDefinition} and return back to the enclosing {@link ICanBuildCubeDescription}.
	 *
	 * @param clusterDefinition the cluster definition.
	 * @return the enclosing {@link ICanBuildCubeDescription}.
	 */
	ICanBuildCubeDescription<IActivePivotInstanceDescription> withClusterDefinition(IDataClusterDefinition clusterDefinition);
}
