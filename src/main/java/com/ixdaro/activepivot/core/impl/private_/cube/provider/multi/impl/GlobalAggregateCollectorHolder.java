/*
 * Bundles one underlying global collector with the partial collectors keyed by provider
 * coordinate. It flattens them into one coordinate-to-collector map so contributions can be routed
 * to each provider.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateCollector;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class GlobalAggregateCollectorHolder {

	private final IGlobalAggregateCollector underlyingCollector;
	private final Map<ProviderCoordinate, IPartialAggregateCollector> partialCollectors;
	private final ProviderCoordinate underlyingCoordinate;

	public boolean isEmpty() {
		return underlyingCollector.isEmpty();
	}

	/**
	 * Builds a new map on each call. putAll runs after the underlying entry is added, so a partial
	 * collector stored under the same coordinate replaces it.
	 */
	public Map<ProviderCoordinate, IGlobalAggregateCollector> indexCollectors() {

		final Map<ProviderCoordinate, IGlobalAggregateCollector> mapping = new HashMap<>();
		mapping.put(underlyingCoordinate, underlyingCollector);
		mapping.putAll(partialCollectors);

		return mapping;
	}

}
