package com.ixdaro.activepivot.core.impl.private_.location;

import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.NoSuchElementException;

import lombok.NonNull;

/**
 * Iterator that given a location containing range coordinates and a location expansion procedure
 * for that range, iterates over intersections over the atomic keys of a range location and the
 * locations given by the expansion procedure.
 *
 */
public final class LocationExpandingIteratorWithProcedure implements ILocationExpandingIterator {

	private final PointLocationBuilder locationBuilder;
	private final TIntArrayList rangeCoordIndexes;
	private final ILocationExpansionProcedure.IExpansionIterator expansionProcedureIt;

	/**
	 * Constructor.
	 *
	 * @param rangeLocation       the locations to iterate on
	 * @param mapping             the {@link IHierarchicalMapping} that will be set to each generated {@link IPointLocationReader}
	 * @param expansionProcedure  the expansion procedure modifying the range coordinates of rangeLocation
	 */
	public LocationExpandingIteratorWithProcedure(
			@NonNull final ILocation rangeLocation,
			@NonNull final IHierarchicalMapping mapping,
			@NonNull final ILocationExpansionProcedure expansionProcedure)
	{
		this(new PointLocationBuilder(mapping, rangeLocation), expansionProcedure);
	}

	/**
	 * Constructor for internal use.
	 *
	 * @param locationBuilder     the input locations to iterate on and the mapping to use
	 * @param expansionProcedure  the expansion procedure modifying the range coordinates of rangeLocation
	 */
	LocationExpandingIteratorWithProcedure(
			@NonNull final PointLocationBuilder locationBuilder,
			@NonNull final ILocationExpansionProcedure expansionProcedure) {
		this.locationBuilder = locationBuilder;
		this.rangeCoordIndexes = getRangeCoordIndexes(this.locationBuilder, expansionProcedure);
		// The iterator is created from the builder's scope, so the builder must already be set up
		// before this runs.
		this.expansionProcedureIt = expansionProcedure.createIterator(this.locationBuilder.getScope());
	}

	private TIntArrayList getRangeCoordIndexes(IPointLocationBuilder locationBuilder, ILocationExpansionProcedure expansionProcedure) {
		final List<ILevelInfo> procedureLevels = expansionProcedure.getExpansionLevels();
		final TIntArrayList expandedProcedureLevels = new TIntArrayList();
		for (final ILevelInfo level : procedureLevels) {
			// Hierarchy ordinals are shifted down by one to get the location's hierarchy index, so
			// ordinal 1 maps to index 0.
			final int hierIndex = level.getHierarchyInfo().getOrdinal() - 1;
			final int levelIndex = level.getOrdinal();
			final int index = locationBuilder.getRangeCoordIndex(hierIndex, levelIndex);
			// A negative index means that level is not a range coordinate of the builder, so the
			// procedure never rewrites it and it is left out.
			if(index >= 0) {
				expandedProcedureLevels.add(index);
			}
		}
		return expandedProcedureLevels;
	}

	@Override
	public void reset(final ILocation baseLocation) {
		this.locationBuilder.setCoordinatesFrom(baseLocation);
		// Clearing has to happen before the procedure iterator is reset, since that iterator reads
		// the builder's current reader as its base.
		resetRangeCoordsOnProcedureLevels(this.locationBuilder);
		this.expansionProcedureIt.reset(this.locationBuilder.getReader());
	}

	@Override
	public void reset(final ILocation baseLocation, final IAggregatesLocationResult aggregatesLocation) {
		this.locationBuilder.setCoordinatesFrom(baseLocation);
		resetRangeCoordsOnProcedureLevels(this.locationBuilder);

		this.expansionProcedureIt.reset(this.locationBuilder.getReader(), aggregatesLocation);
	}

	@Override
	public IPointLocationReader next() {
		// if no next Location, throw Exception
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		// The procedure levels are cleared to -1 before every step so that values written by the
		// previous setNext cannot leak into this location.
		resetRangeCoordsOnProcedureLevels(this.locationBuilder);
		// setNext must come after the reset, because it writes the expanded coordinates over the
		// cleared slots.
		this.expansionProcedureIt.setNext(this.locationBuilder);

		// Construct the PointLocation from the array and feed the result
		return this.locationBuilder.buildWithoutReset();
	}

	private void resetRangeCoordsOnProcedureLevels(final IPointLocationBuilder builder) {
		final int len = this.rangeCoordIndexes.size();
		for (int i = 0; i < len; i++) {
			builder.setDictionarizedCoordinate(this.rangeCoordIndexes.get(i), -1);
		}
	}

	@Override
	public boolean hasNext() {
		return this.expansionProcedureIt.hasNext();
	}
}
