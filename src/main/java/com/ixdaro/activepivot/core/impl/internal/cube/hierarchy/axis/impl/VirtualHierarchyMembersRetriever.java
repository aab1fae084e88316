package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific implementation to retrieve members in a virtual hierarchy.
 *
 */
public class VirtualHierarchyMembersRetriever {

	/** The virtual hierarchy to consider. */
	private final IHierarchyInfo memberHierarchy;
	/** The active pivot to consider. */
	private final IInternalActivePivotVersion activePivot;

	/**
	 * Constructor.
	 *
	 * @param memberHierarchy The hierarchy on which the retrieved members belong
	 * @param activePivot The {@link IInternalActivePivotVersion} to consider
	 */
	public VirtualHierarchyMembersRetriever(
			final IHierarchyInfo memberHierarchy, final IInternalActivePivotVersion activePivot) {
		this.memberHierarchy = memberHierarchy;
		this.activePivot = activePivot;
	}

	/**
	 * Retrieve the members in a virtual hierarchy.
	 *
	 * @param memberPath The path identifying the root of the members to get
	 * @return The retrieved members, sorted
	 */
	public List<IAxisMember> retrieveMembersInVirtualHierarchy(final Object[] memberPath) {
		// Levels are read from this cube version so the built members match its current metadata.
		final List<ILevelInfo> levels =
				activePivot.getHierarchies().get(memberHierarchy.getOrdinal()).getLevels();
		final List<IAxisMember> result = new ArrayList<>();

		// Create a location for retrieving the members
		final int nbHierarchiesInLocation = activePivot.getHierarchies().size() - 1;
		final Object[][] arrayLocation = new Object[nbHierarchiesInLocation][];

		// Add 'All' for the hierarchies whose top level is of type ALL
		for (int i = 1; i <= nbHierarchiesInLocation; i++) {
			if (activePivot.getHierarchies().get(i).getLevels().get(0).getClassificationType()
					== ILevelInfo.ClassificationType.ALL) {
				// Hierarchies whose top level is ALL are pinned to AllMember; the others get an
				// empty coordinate.
				arrayLocation[i - 1] = new Object[] {"AllMember"};
			} else {
				arrayLocation[i - 1] = new Object[] {};
			}
		}

		// Add the given member path for all its levels
		final int hierarchyIndex = memberHierarchy.getOrdinal() - 1;
		// Only the requested hierarchy takes the path; null elements act as wildcards that the
		// query expands.
		arrayLocation[hierarchyIndex] = memberPath;
		final Location location = new Location(arrayLocation);

		// Retrieve the members of the hierarchy
		final IGetAggregatesQuery gaq =
				GetAggregatesQuery.builder()
						.pivotId(activePivot.getId())
						.locations(List.of(location))
						.measureSelections(List.of("contributors.COUNT"))
						.build();
		try {
			// Members are found by querying the contributor count, so only members that have facts
			// are returned.
			final ICellSet gaqResult = activePivot.execute(gaq);
			// Every result location has the same depth as the requested path, so each member is
			// built up to that depth.
			final int locationDepth = location.getLevelDepth(hierarchyIndex);
			gaqResult.forEachLocation(
					(loc, aggregateId) -> {
						IAxisMember axisMember = null;
						for (int i = 0; i < locationDepth; i++) {
							final Object discriminator = loc.getCoordinate(hierarchyIndex, i);
							axisMember = new AxisMember(discriminator, discriminator.toString(), levels.get(i), axisMember);
						}

						result.add(axisMember);
						return true;
					});

		} catch (final QueryException exception) {
			throw new IxdaRoRuntimeException(
					"The query to retrieve the members of the virtual hierarchy "
							+ memberHierarchy.getName()
							+ " failed",
					exception);
		}

		// Query results come back in no guaranteed order; sorting makes the result follow
		// hierarchy order.
		result.sort(new HierarchyComparator(memberHierarchy, levels));
		return result;
	}
}
