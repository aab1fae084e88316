package com.ixdaro.activepivot.core.intf.api.description.builder.distributed;

/**
 * Interface to a builder of {@link IQueryCubeDescription}.
 */
public interface IQueryCubeDescriptionBuilder extends IQueryCubePropertiesBuilder {

	/**
	 * Start building the {@link IClusterDefinition} of the enclosing {@link IDistributedActivePivotInstanceDescription}.
	 *
	 * @return the query {@link IClusterDefinition} builder.
	 */
	IClusterDefinitionBuilder.IQueryClusterDescriptionBuilder withClusterDefinition();
}
