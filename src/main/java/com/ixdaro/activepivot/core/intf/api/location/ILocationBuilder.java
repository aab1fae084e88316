package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

/**
 * Builds a location by changing the coordinates of a base location. Each kind of change must be
 * allowed by an {@link OperationFlag} given when the builder is created.
 */
public interface ILocationBuilder extends ILocation {

	/** The kinds of change a builder may make to its base location. */
	enum OperationFlag {

		/** Set coordinates deeper than the base location. */
		EXPAND,

		/** Remove expressed levels of the base location. */
		REDUCE,

		/** Change an expressed coordinate of the base location. */
		MODIFY;

		/**
		 * @param mask a mask made by {@link #toMask(OperationFlag...)}
		 * @return whether this flag is in the mask
		 */
		public boolean isAllowed(final int mask) {
			// Each flag owns the bit at its ordinal: EXPAND 1, REDUCE 2, MODIFY 4. Reordering or
			// inserting constants shifts these bits and changes what existing masks allow. For
			// example, REDUCE.isAllowed(5) is false, as 5 & 2 is 0.
			return (mask & (1 << ordinal())) != 0;
		}

		/**
		 * @param flags flags
		 * @return the mask holding the given flags
		 */
		public static int toMask(final OperationFlag... flags) {
			// No flags give 0, a mask allowing nothing. A repeated flag sets the same bit again,
			// so duplicates are harmless.
			int mask = 0;
			for (final OperationFlag flag : flags) {
				mask |= 1 << flag.ordinal();
			}
			return mask;
		}
	}

	/** @return the location the builder started from */
	ILocation getBaseLocation();

	/**
	 * @param hierarchyIdx hierarchy index
	 * @param levelIdx level index
	 * @param coordinate the new coordinate
	 * @return this builder
	 */
	ILocationBuilder setCoordinate(int hierarchyIdx, int levelIdx, Object coordinate);

	/**
	 * Makes the hierarchy of the level at least as deep as that level, new levels being wildcards.
	 *
	 * @param levelInfo the level
	 * @return this builder
	 */
	ILocationBuilder expandToLevel(ILevelInfo levelInfo);

	/**
	 * Cuts the hierarchy of the level below that level.
	 *
	 * @param levelInfo the level
	 * @return this builder
	 */
	ILocationBuilder restrictToLevel(ILevelInfo levelInfo);

	/** @return the location built */
	ILocation build();

	/**
	 * @param mapping the mapping of the cube
	 * @return the location built, cleansed against the mapping
	 */
	ILocation buildCleansed(IHierarchicalMapping mapping);

}
