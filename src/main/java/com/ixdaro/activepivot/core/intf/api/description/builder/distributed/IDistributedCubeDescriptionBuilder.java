package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

import com.ixdaro.activepivot.core.intf.api.description.builder.ICanHaveProperty;

/**
 * Interface to a builder of a distributed cube description.
 */
public interface IDistributedCubeDescriptionBuilder extends ICanHaveProperty<IDistributedCubeDescriptionBuilder> {

	/**
	 * Start a builder of the cluster description of the enclosing cube.
	 *
	 * @return The cluster description builder.
	 */
	ClusterDescriptionBuilder withClusterDescription();

	/**
	 * Builder of a cluster description.
	 */
	interface ClusterDescriptionBuilder {
	}
}
