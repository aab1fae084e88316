package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Implementation of {@link IPartialProviderDefinition.IPartialProviderFilters}, storing internally a map of
 * {@link LevelIdentifier}s as keys.
 */
@ToString
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class PartialProviderFilters implements IPartialProviderDefinition.IPartialProviderFilters {
	/**
	 * Keys are full level identifiers; the map is immutable since it always comes from Map.of or
	 * Map.copyOf.
	 */
	Map<LevelIdentifier, Object> levelFilters;

	/**
	 * builds default partial provider filters without any level filter.
	 * @return an instance of {@link PartialProviderFilters} without any filter.
	 */
	public static PartialProviderFilters noFilter() {
		return new PartialProviderFilters(Map.of());
	}

	/**
	 * Construct an instance of {@link PartialProviderFilters} containing the given filters.
	 *
	 * @param filters filters as a map with a {@link LevelIdentifier} as key.
	 * @return a new instance of {@link PartialProviderFilters}.
	 */
	public static PartialProviderFilters of(@NonNull final Map<LevelIdentifier, Object> filters) {
		// Every empty input maps to the same noFilter form, so equality with noFilter holds for
		// any empty map.
		if (filters.isEmpty()) {
			// an empty map means no filter
			return noFilter();
		} else {
			// Map.copyOf takes a snapshot and rejects null keys or values.
			return new PartialProviderFilters(Map.copyOf(filters));
		}
	}

	/**
	 * Regroups the filters by dimension and hierarchy, calling the consumer once per hierarchy
	 * with a map from level name to filter value.
	 */
	@Override
	public void forEach(final BiConsumer<HierarchyIdentifier, Map<String, Object>> consumer) {
		final Map<String, Map<String, Map<String, Object>>> filtersAsMap = getAsMap();
		filtersAsMap.forEach((dimension, hierarchyFilters) -> hierarchyFilters.forEach((hierarchy, levelRestrictions) -> consumer.accept(new HierarchyIdentifier(
				dimension,
				hierarchy
		), levelRestrictions)));
	}

	/**
	 * Builds a new nested map on each call; for example two levels of one hierarchy end up as one
	 * inner map holding two entries.
	 */
	private Map<String, Map<String, Map<String, Object>>> getAsMap() {
		final Map<String, Map<String, Map<String, Object>>> filterMap = new HashMap<>();
		levelFilters.forEach((identifier, value) -> {
			final Map<String, Map<String, Object>> dimensionFilters = filterMap.computeIfAbsent(identifier.getDimensionName(), (dim) -> new HashMap<>());
			final Map<String, Object> hierarchyFilters = dimensionFilters.computeIfAbsent(identifier.getHierarchyName(), (hier) -> new HashMap<>());
			hierarchyFilters.put(identifier.getLevelName(), value);
		});

		return filterMap;
	}

	@Override
	public Map<LevelIdentifier, Object> getLevelFilters() {
		return levelFilters;
	}
}
