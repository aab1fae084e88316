package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyAndLevelInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Object describing a hierarchy
 *
 */
public class HierarchyAndLevelInfo implements IHierarchyAndLevelInfo {

	protected IHierarchyInfo hierarchyInfo;
	protected List<ILevelInfo> levels;

	/** Constructor */
	public HierarchyAndLevelInfo(final IHierarchyInfo hierarchyInfo,
			final List<ILevelInfo> levels) {
		this.hierarchyInfo = hierarchyInfo;
		this.levels = levels;
	}

	/**
	 * Copies references from the hierarchy; the list is shared with it, not copied.
	 */
	public HierarchyAndLevelInfo(final IHierarchy hierarchy) {
		this.hierarchyInfo = hierarchy.getHierarchyInfo();
		this.levels = hierarchy.getLevels();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.hierarchyInfo;
	}


	public void setHierarchyInfo(final IHierarchyInfo hierarchyInfo) {
		this.hierarchyInfo = hierarchyInfo;
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return this.levels;
	}

	public void setLevels(final List<ILevelInfo> levels) {
		this.levels = levels;
	}

	/**
	 * Given a cube, returns a list of HierarchyDescription
	 * objects
	 *
	 * @param pivot The cube to get the hierarchies from
	 * 
	 * @return A list of HierarchyDescription of the hierarchies of pivot.
	 */
	public static List<HierarchyAndLevelInfo> buildHierarchyDescriptions(final IActivePivot pivot){
		// One description per cube hierarchy, in the order given by getHierarchies().
		return pivot.getHierarchies()
				.stream()
				.map(HierarchyAndLevelInfo::new)
				.collect(Collectors.toList());
	}

	/**
	 * @return The level info given a levelIdentifier and a list of hierarchies
	 *
	 * @param hierarchyDescriptions A list of HierarchyDescription objects.
	 * @param levelIdentifier The identifier used to find it the given list of hierarchies.
	 * 
	 * @return The level info of the level specified by the levelIdentifier
	 */
	public static ILevelInfo getLevelInfo(
			final Collection<? extends IHierarchyAndLevelInfo> hierarchyDescriptions,
			final LevelIdentifier levelIdentifier) {
		final String level = levelIdentifier.getLevelName();
		final String hierarchy = levelIdentifier.getHierarchyName();
		final String dimension = levelIdentifier.getDimensionName();

		for (final IHierarchyAndLevelInfo h : hierarchyDescriptions) {
			// A null hierarchy name matches every hierarchy, and the first level with that name
			// wins; the dimension name is checked only together with the hierarchy name.
			if ((hierarchy == null) || (h.getHierarchyInfo().getName().equals(hierarchy)
					&& h.getHierarchyInfo().getDimensionInfo().getName().equals(dimension))) {
				for (final ILevelInfo l : h.getLevels()) {
					if (l.getName().equals(level)) {
						return l;
					}
				}
			}
		}
		// Throws instead of returning null when no level matches, including when the collection is
		// empty.
		throw new IxdaRoRuntimeException("Could not find level '" + levelIdentifier + "'");
	}

	/**
	 * @return
	 * 		Level info of a single level in the given levels descriptions
	 *
	 * @param hierarchyDescriptions   the list of hierarchy description to find the level in
	 * @param levelName               the name of the level to find
	 */
	public static ILevelInfo getSingleLevelInfo(
			final Collection<? extends IHierarchyAndLevelInfo> hierarchyDescriptions,
			final String levelName) {
		// Search by level name only: the first match in iteration order is returned, even if other
		// hierarchies share the name.
		for (final IHierarchyAndLevelInfo h : hierarchyDescriptions) {
			for (final ILevelInfo l : h.getLevels()) {
				if (l.getName().equals(levelName)) {
					return l;
				}
			}
		}
		throw new IxdaRoRuntimeException("Could not find level '" + levelName + "'");
	}

}
