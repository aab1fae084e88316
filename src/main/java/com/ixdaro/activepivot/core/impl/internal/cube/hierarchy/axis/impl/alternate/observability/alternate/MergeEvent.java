package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.alternate;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.ALoggableJfrEvent;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import jakarta.annotation.Nullable;

import java.util.Objects;

import jdk.jfr.Category;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * Tracks merge operations made on an alternate mapping delta commit.
 */
public class MergeEvent {
	/** Underlying delegate (nullable). */
	@Nullable private final UnderlyingMergeEvent underlyingMergeEvent;

	/**
	 * Default constructor.
	 *
	 * @param hierarchy Hierarchy to be monitored.
	 * @param threadsNumber Number of committing threads.
	 * @param isAlternate Whether the hierarchy is implemented as alternate.
	 */
	public MergeEvent(
			final HierarchyIdentifier hierarchy,
			final int threadsNumber,
			final boolean isAlternate) {
		// No JFR event is created for non-alternate hierarchies, so begin and endAndCommit then do
		// nothing.
		this.underlyingMergeEvent =
				isAlternate ? new UnderlyingMergeEvent(hierarchy, threadsNumber) : null;
	}

	/** Begin the underlying event. */
	public void begin() {
		if (Objects.nonNull(this.underlyingMergeEvent)) {
			this.underlyingMergeEvent.begin();
		}
	}

	/** End and commit the underlying event. */
	public void endAndCommit() {
		// Ends the timer before commit so the logged total time is set; with a null delegate
		// nothing is recorded or logged.
		if (Objects.nonNull(this.underlyingMergeEvent)) {
			this.underlyingMergeEvent.endGlobal();
			this.underlyingMergeEvent.commitAndLog();
		}
	}

	/**
	 * Tracks merge operations made on an alternate mapping delta commit.
	 */
	@Label("Shared members delta merge")
	@Name(UnderlyingMergeEvent.NAME)
	@Category({"IxdaRo", "Pivot", "Alternate"})
	private static class UnderlyingMergeEvent extends ALoggableJfrEvent {
		// Stable JFR event name that recordings and filters match on.
		public static final String NAME = "atoti.pivot.cube.hierarchy.alternate.AlternateMappingMerge";

		/** Dimension name. */
		@Label("Dimension name")
		public final String dimensionName;
		/** Hierarchy name. */
		@Label("Hierarchy name")
		public final String hierarchyName;
		/** Number of deltas. */
		@Label("Number of deltas")
		public final int numberOfDeltas;

		/**
		 * Default constructor of {@link UnderlyingMergeEvent}.
		 *
		 * @param hierarchy Hierarchy to be monitored.
		 * @param numberOfDeltas Number of deltas.
		 */
		public UnderlyingMergeEvent(
				final HierarchyIdentifier hierarchy, final int numberOfDeltas) {
			this.dimensionName = hierarchy.getDimensionName();
			this.hierarchyName = hierarchy.getHierarchyName();
			// This stores the committing thread count that the outer constructor passes in,
			// reported under the label "Number of deltas".
			this.numberOfDeltas = numberOfDeltas;
		}

		@Override
		public String toString() {
			return "Alternate mapping merge event for hierarchy "
					+ this.hierarchyName
					+ "@"
					+ this.dimensionName
					+ " having "
					+ this.numberOfDeltas
					+ " deltas. "
					+ super.toString();
		}
	}
}
