package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.Map;

/** Converts members given per level into a location of a cube version. */
public interface ILocationConverter {

	/**
	 * @param queryParameters the member of each level
	 * @param useDefaultMembers whether the hierarchies that no level names get their default
	 *     member (else a wildcard)
	 * @return the location
	 */
	ILocation convert(Map<LevelIdentifier, ?> queryParameters, boolean useDefaultMembers);

	/**
	 * @param queryParameters the member of each level, the level being given by its name or its
	 *     unique name
	 * @param useDefaultMembers whether the hierarchies that no level names get their default
	 *     member (else a wildcard)
	 * @return the location
	 */
	ILocation computeLocation(Map<String, ?> queryParameters, boolean useDefaultMembers);

}
