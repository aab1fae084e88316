package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 *
 * Coordinates of an active provider.
 *
 *
 */
@Value
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ProviderCoordinate {

	String pivotId;

	String providerName;

	/**
	 * Creates provider coordinates.
	 *
	 * @param pivotId      Pivot ID
	 * @param providerName Name of the provider for this pivot
	 * @return New instance of {@link ProviderCoordinate}
	 */
	public static ProviderCoordinate at(String pivotId, String providerName) {
		// The constructor is private, so this factory is the only way to make a coordinate.
		return new ProviderCoordinate(pivotId, providerName);
	}

	/**
	 * Returns {@code true} if given coordinate is for the global provider.
	 *
	 * @param coordinate the coordinate to test
	 *
	 * @return {@code true} if given coordinate is for the global provider.
	 */
	public static boolean isGlobal(ProviderCoordinate coordinate) {
		// The name is compared by its exact text, so a provider given any other name is never
		// treated as global. A null coordinate throws.
		return "GLOBAL_PROVIDER".equals(coordinate.getProviderName());
	}

}
