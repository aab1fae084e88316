package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;

import java.util.List;

/**
 * Expands the range coordinates of some levels of a location into point locations, in a way the
 * hierarchies alone cannot (the members to produce are computed, e.g. buckets).
 */
public interface ILocationExpansionProcedure {

	/** @return the levels whose coordinates the procedure sets */
	List<ILevelInfo> getExpansionLevels();

	/**
	 * @param scope the range location being expanded
	 * @return a new iterator over the expansions of the points of that scope
	 */
	IExpansionIterator createIterator(ILocation scope);

	/**
	 * Iterates over the expansions of one point location: after {@link #reset}, each call to
	 * {@link #setNext} writes the coordinates of the next expansion while {@link #hasNext()} is
	 * {@code true}.
	 */
	interface IExpansionIterator {

		/**
		 * Starts the expansions of a point location.
		 *
		 * @param location the point location, the expansion levels being unset
		 */
		void reset(IPointLocationReader location);

		/**
		 * Starts the expansions of a point location whose aggregates are known. By default the
		 * aggregates are not used.
		 *
		 * @param location the point location, the expansion levels being unset
		 * @param aggregates the aggregates retrieved for that location
		 */
		default void reset(IPointLocationReader location, IAggregatesLocationResult aggregates) {
			// The aggregates are dropped and the one-argument reset does the work, so an iterator
			// that needs them must override this method. The one-argument reset must not call this
			// default in turn, or each would hand off to the other without end and overflow the
			// stack.
			reset(location);
		}

		/** @return whether another expansion follows */
		boolean hasNext();

		/**
		 * Writes the coordinates of the next expansion on the expansion levels.
		 *
		 * @param builder the builder of the expanded location
		 */
		void setNext(IPointLocationBuilder builder);
	}

}
