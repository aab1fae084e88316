package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;

/**
 * Base of the {@link IPointAggregator}s that aggregate the rows of a source point aggregate store
 * into a destination one, projecting each source point on some of its coordinates (the wildcards).
 */
public abstract class APointAggregator implements IPointAggregator {

	/** The points of the source. */
	protected final IFixedLengthIntegerArrayDictionary sourcePoints;

	/** The store the source is aggregated into. */
	protected final PointAggregateStore destination;

	/** The coordinates of a source point that make the destination point, in that order. */
	protected final int[] wildcards;

	/** Copies or aggregates the aggregates of a source row into a destination row. */
	protected final IAggregateStoreBinding binding;

	/**
	 * Constructor.
	 *
	 * @param source IPointAggregateStore with the values to transfer.
	 * @param destination PointAggregateStore to feed; each of its measures must be in the source.
	 * @param wildcards Wildcard coordinates to transfer.
	 */
	protected APointAggregator(
			final IPointAggregateStore source,
			final PointAggregateStore destination,
			final int[] wildcards) {
		// Points are read from the source's own dictionary; the wildcards index into those points.
		this.sourcePoints = source.getPoints();
		this.destination = destination;
		this.wildcards = wildcards;
		// Columns are bound by name, so the source may hold more measures than the destination.
		this.binding = destination.getAggregates().bindAggregates(source.getAggregates());
	}

	/**
	 * @return a new buffer for a destination point
	 */
	protected int[] createDestinationBuffer() {
		// A new array on each call, sized to the points of the destination.
		return new int[this.destination.getPoints().getPointLength()];
	}
}
