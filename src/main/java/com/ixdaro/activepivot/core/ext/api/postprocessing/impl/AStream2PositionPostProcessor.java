package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;

import java.util.Arrays;
import java.util.Collection;

/**
 * Abstract ActivePivot post-processor intending to display the result according to the <em>StreamTime</em> dimension.
 *
 */
public abstract class AStream2PositionPostProcessor<OutputT> extends ATimeLinePostProcessor<OutputT> {

	/**
	 * Constructor
	 *
	 * @param name            see {@link #getName()}
	 * @param creationContext relevant context information
	 */
	protected AStream2PositionPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public Object[] computeRequiredLocations(ILocation location, Collection<Object[]> rangeLocationArrays, Collection<ILocation> locations) {
		// Time locations are built for every level from the first real level down to the
		// location's depth; e.g. depth 3 with an All member gives paths of length 2 and 3.
		int lvlDepth = location.getLevelDepth(this.timeHierarchyIdx);
		final Object[] timeTemplate = LocationUtil.copyPath(location, timeHierarchyIdx);

		// hierarchyHasAll is called with timeHierarchyIdx + 1, so the index it takes is offset by
		// one from timeHierarchyIdx.
		boolean isAllMemberEnabled = getActivePivot().getHierarchicalMapping().hierarchyHasAll(timeHierarchyIdx + 1);

		for (int i = isAllMemberEnabled ? 1 : 0; i < lvlDepth; i++) {
			final Object coordinate = location.getCoordinate(this.timeHierarchyIdx, i);

			// Copy the coordinate stored at the level idx to iterate to fill the stream.
			final Object[] newCoords = Arrays.copyOf(timeTemplate, i + 1);
			// The last coordinate is nulled so each added path covers every member at level i
			// under the same parents.
			newCoords[i] = null;

			// Only add coordinates if the stream holds a value or if this coordinate is the evaluation one
			if (coordinate != null || i == lvlDepth - 1) {
				if (rangeLocationArrays != null) {
					rangeLocationArrays.add(newCoords);
				}

				if (locations != null) {
					locations.add(LocationUtil.createModifiedLocation(location, this.timeHierarchyIdx, newCoords));
				}
			}
		}

		// At the top level of a hierarchy with an "All" member, also require the "All" member location
		if (isAllMemberEnabled && lvlDepth == 1) {
			// At depth 1 the loop adds nothing when an All member exists, so the All member
			// location is required here instead.
			final Object[] newCoords = {"AllMember"};
			if (rangeLocationArrays != null) {
				rangeLocationArrays.add(newCoords);
			}

			if (locations != null) {
				locations.add(LocationUtil.createModifiedLocation(location, this.timeHierarchyIdx, newCoords));
			}
		}

		return timeTemplate;
	}
}
