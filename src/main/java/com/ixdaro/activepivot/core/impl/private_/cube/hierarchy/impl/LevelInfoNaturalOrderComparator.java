package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.Comparator;

/**
 * {@link Comparator} for {@link ILevelInfo} in the natural order.
 */
public class LevelInfoNaturalOrderComparator implements Comparator<ILevelInfo> {

	/** Singleton instance */
	public static final LevelInfoNaturalOrderComparator INSTANCE = new LevelInfoNaturalOrderComparator();

	/** Private visibility */
	private LevelInfoNaturalOrderComparator() {
		// Prevent external instantiation
	}

	/**
	 * Compares its two arguments for order, respecting the natural ordinals of the level infos.
	 */
	@Override
	public int compare(ILevelInfo o1, ILevelInfo o2) {
		// Orders first by hierarchy ordinal, then by level ordinal inside a hierarchy; subtraction
		// is safe as long as ordinals are small non-negative ints.
		final int hierDiff = o1.getHierarchyInfo().getOrdinal() - o2.getHierarchyInfo().getOrdinal();
		if (hierDiff != 0) {
			return hierDiff;
		}
		return o1.getOrdinal() - o2.getOrdinal();
	}

}
