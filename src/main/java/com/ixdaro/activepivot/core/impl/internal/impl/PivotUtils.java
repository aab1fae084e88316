package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import gnu.trove.map.TIntIntMap;

/**
 * Helpers reading the structure of a cube for the post-processors.
 */
public final class PivotUtils {

	private PivotUtils() {
		// Static helpers only
	}

	/**
	 * Collects the depth of each analysis hierarchy of a cube version.
	 * <p>
	 * The key is the index of the hierarchy in a location, i.e. its ordinal minus one (the measure
	 * hierarchy has no coordinate in a location). The value is the depth of the deepest level of the
	 * hierarchy, counted as a member depth: 0 for its first level, so that the coordinates of a
	 * location expressed down to that level are the indexes 0 to the depth.
	 *
	 * @param pivot the cube version
	 * @return the depths of the analysis hierarchies, keyed by location hierarchy index
	 */
	public static TIntIntMap collectAnalysisHierarchyDepths(final IActivePivotVersion pivot) {
		final TIntIntMap depths = new QIntIntHashMap();
		for (final IHierarchy hierarchy : pivot.getHierarchies()) {
			if (hierarchy.getHierarchyInfo() instanceof IAnalysisHierarchyInfo) {
				depths.put(hierarchy.getOrdinal() - 1, hierarchy.getLevels().size() - 1);
			}
		}
		return depths;
	}

	/**
	 * @param pivot a cube version fed from a database
	 * @return the selection of the database that feeds the cube
	 */
	public static ISelection extractSelection(final IActivePivot pivot) {
		return ((ActivePivotVersion) pivot).getBase().getSelectionSession().getCubeSelection();
	}
}
