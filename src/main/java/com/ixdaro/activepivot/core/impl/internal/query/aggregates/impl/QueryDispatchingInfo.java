package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Raw data for the information display of the query dispatching.
 *
 */
public record QueryDispatchingInfo(List<QueryDispatchingInfo.ApplicationDispatching> dispatchingPerApplication) {

	/**
	 * Per application, this maps a level identifier to a cube name, and the cube name to that
	 * cube's dispatched members.
	 */
	public record ApplicationDispatching(
                                         /**The application name */
                                         String applicationName,
                                         /**
                                          * The dispatching information per level. The first key is the application level id, the second key is the cube name.
                                          */
                                         Map<LevelIdentifier, Map<String, CubeDispatching>> dispatchingPerLevel) {

	}

	/**
	 * The members are grouped by how they were dispatched; a type may be missing from the map.
	 */
	public record CubeDispatching(
                                  /**
                                   * The dispatched coordinates of the current level.
                                   */
                                  Map<DispatchingType, List<Object>> dispatchedMembers) {

	}

	/**
	 * A null list is treated the same as an empty one, so callers do not need a separate null
	 * check.
	 */
	public boolean isEmpty() {
		return this.dispatchingPerApplication == null || this.dispatchingPerApplication.isEmpty();
	}

	public enum DispatchingType {
		/** The type of dispatching for the coordinates dispatched on this level. */
		DETERMINISTICALLY_DISPATCHED("deterministicallyDispatched"),
        /** The type of dispatching for the coordinates dispatched on it parent level. */
		RANDOMLY_DISPATCHED("randomlyDispatched");

		@Getter
		private final String value;

		DispatchingType(final String value) {
			this.value = value;
		}

	}

	/**
	 * This instance is shared, and its list is immutable.
	 */
	public static final QueryDispatchingInfo EMPTY = new QueryDispatchingInfo(Collections.emptyList());
}
