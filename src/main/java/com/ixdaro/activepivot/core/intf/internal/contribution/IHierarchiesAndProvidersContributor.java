package com.ixdaro.activepivot.core.intf.internal.contribution;

/**
 * Contributor that is not tied to a database.
 *
 * Used when there is not any {@link com.ixdaro.activepivot.core.intf.api.cube.IActivePivotSchema database schema}
 * to load the cube metadata, but just contribute directly in the hierarchies and aggregate providers.
 *
 */
public interface IHierarchiesAndProvidersContributor extends IDataContributor {

	/**
	 * Performs the contribution.
	 */
	void performContribution();

}
