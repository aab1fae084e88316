package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.impl.internal.impl.SinglePointLocationList;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.RangeLocationPlan;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;

import gnu.trove.set.TIntSet;

/**
 * Factory for {@link IPointListReductionFilter}.
 */
public class PointListReductionFilterFactory {

	private PointListReductionFilterFactory() {
		// Factory
	}
	
	/**
	 * Creates a new instance that accepts or rejects a location read from a given {@link SinglePointLocationList}
	 * knowing that the values from the source list will be summed in the given {@link IScopeLocation}.
	 * 
	 * @param pointList The source of the locations
	 * @param reducedScope The location used as a summing scope
	 * 
	 * @return The newly created instance
	 */
	public static IPointListReductionFilter newInstance(
			final SinglePointLocationList pointList, 
			final IScopeLocation reducedScope) {
		// Every point in the list shares one scope, so a single cover check accepts or rejects all
		// of them.
		return RangeLocationPlan.coversScope(pointList.getScope(), reducedScope) ?
				    AcceptFilter.INSTANCE
				  : RejectFilter.INSTANCE;
	}
	
	/**
	 * Creates a new instance that accepts or rejects a location read from a given {@link IScopeLocation}
	 * knowing that the values from the source will be summed in the given scope location.
	 * 
	 * @param scope The source of the location
	 * @param reducedScope The location used as a summing scope
	 * 
	 * @return The newly created instance
	 */
	public static IPointListReductionFilter newInstance(
			final IScopeLocation scope,
			final IScopeLocation reducedScope) {
		if(!RangeLocationPlan.coversScope(scope, reducedScope)) {
			return RejectFilter.INSTANCE;
		} else {
			// A null filter means every coordinate is "*", so everything under a covering scope is
			// accepted.
			final TIntSet[] filter = computeFilter(scope, reducedScope);
			
			return filter == null ? 
					AcceptFilter.INSTANCE
				:   new ExpressedCoordinatesFilter(
							scope.getRangeCoordinates(),
							filter
						);
		}

	}
	
	/* Computes a filter to evaluate a location in the list */
	protected static TIntSet[] computeFilter(
			final IScopeLocation scope,
			final IScopeLocation reducedScope) {
		final ILocation reducedLoc           = reducedScope.getCleansedLocation();
		final int[]     srcRangeCoords       = scope.getRangeCoordinates();
		
		final IHierarchicalMapping mapping = reducedScope.getHierarchicalMapping();

		final TIntSet[] filter = new TIntSet[srcRangeCoords.length];

		boolean filtering = false;
		for(int i = 0 ; i < srcRangeCoords.length; i++) {
			// 1: Gets the range coordinate value (the mapping index of the location)
			//    We are only interested which values expressed by the location (no "*"/-1)
			
			final int mappingIndex = srcRangeCoords[i];
			final int[] dictionarizedCoordinates = 
					mapping.extractDictionarizedCoordinates(
							reducedLoc,
							mappingIndex);
			
			// The first entry being -1 is taken as the wildcard "*", which places no constraint on
			// that coordinate.
			if(dictionarizedCoordinates != null && dictionarizedCoordinates[0] != -1) {
				// 2: Registers a new set of coordinates to satisfy for source locations
				TIntSet toSatisfy = new QIntSet(-1);
				toSatisfy.addAll(dictionarizedCoordinates);
				
				// Unconstrained positions stay null in this sparse array, and test() skips them.
				filter[i] = toSatisfy;
				
				filtering = true;
			}
		}

		// When filtering is false all coordinates are "*", the accepted instance should be privileged
		if(filtering) {
			return filter;	
		} else {
			return null;
		}
	}
	
	/**
	 * A filter that rejects all locations
	 */
	public static class RejectFilter implements IPointListReductionFilter {
		
		/** The singleton instance */
		public static final RejectFilter INSTANCE = new RejectFilter();
		
		private RejectFilter() {}
		
		@Override
		public boolean test(IPointLocationReader location) {
			return false;
		}
	}

	/**
	 * A filter that accepts all locations
	 */
	public static class AcceptFilter implements IPointListReductionFilter {

		/** The singleton instance */
		public static final AcceptFilter INSTANCE = new AcceptFilter();
		
		private AcceptFilter() {}
		
		@Override
		public boolean test(IPointLocationReader location) {
			return true;
		}
	}
	
	/**
	 * A filter based on expressed values of the filter location
	 */
	public static class ExpressedCoordinatesFilter implements IPointListReductionFilter {

		/** The mapping of the range coordinates evaluated by the filter */
		protected final int[] rangeCoordinates;

		/**
		 * The sets of (dictionarized) values that locations are allowed to have for each of the
		 * range coordinates.<br/>
		 * With N the number of range coordinates, {@code filter} is a sparse array of size N,
		 * where every entry may be null (in that case the range coordinate is not
		 * <i>interesting</i> for this filter).
		 */
		protected TIntSet[] filter;

		/**
		 * Creates a new instance using the given parameters
		 * 
		 * @param rangeCoordinates The mapping of the range coordinates evaluated by the filter
		 * @param filter The dictionarized values allowed for each of the range coordinates
		 */
		public ExpressedCoordinatesFilter(final int[] rangeCoordinates, final TIntSet[] filter) {
			this.rangeCoordinates = rangeCoordinates;
			this.filter = filter;
		}
		
		@Override
		public boolean test(IPointLocationReader location) {
			final TIntSet[] filters = this.filter;
			// A location passes only if it matches an allowed value on every constrained
			// coordinate. With no constraint it passes.
			for(int i = 0; i < filters.length; i++) {
				if(filters[i] != null) {
					// The filter position i reads the mapping index stored at rangeCoordinates[i],
					// so both arrays must stay aligned.
					final int coordinate = location.getDictionarizedCoordinate(this.rangeCoordinates[i]);
					if(!filters[i].contains(coordinate)) {
						return false;
					}
				}
			}
			return true;
		}

	}

}
