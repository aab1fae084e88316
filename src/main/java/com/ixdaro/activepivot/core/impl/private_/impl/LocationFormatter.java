/*
 * Writes a location into the caller's StringBuilder as text. Hierarchies come in order, separated
 * by the hierarchy separator, and each hierarchy's level coordinates are separated by the level
 * separator.
 */
package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationFormatter;

/**
 * {@link ILocationFormatter Formatter} for {@link ILocation}s.
 *
 */
public class LocationFormatter implements ILocationFormatter {

	@Override
	public void format(StringBuilder sb, final ILocation location) {
		final int hierarchyCount = location.getHierarchyCount();
		for (int d = 0; d < hierarchyCount; d++) {
			if (d > 0) {
				sb.append(ILocation.HIERARCHY_SEPARATOR);
			}
			final int levelDepth = location.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				if (l > 0) {
					sb.append(ILocation.LEVEL_SEPARATOR);
				}
				final Object coordinate = location.getCoordinate(d, l);
				// A null coordinate is written as the wildcard rather than the text
				// StringBuilder.append gives for null, so a null at the second level of hierarchy
				// [A, null] prints A, the level separator, then the wildcard.
				if (coordinate == null) {
					sb.append(ILocation.WILDCARD);
				} else {
					sb.append(coordinate);
				}
			}
		}
	}

}
