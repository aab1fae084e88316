package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Skeletal implementation of a {@link IPrefetcher prefetcher}.
 * <p>
 * Such a prefetcher computes the needed locations and needed measures candidates for prefetching
 * for a given location to compute, then creates a {@link IPrefetchRequest} for each candidates.
 */
public abstract class APrefetcher implements IPrefetcher<Void> {

	/**
	 * Set of measures available for prefetching, outside those that would have
	 * been returned by {@link #computeMeasures(ILocation)}.
	 */
	protected final IMeasuresProvider availableMeasures;

	/** The unique name of the prefetcher. */
	protected final String name;

	/**
	 * @param measuresProvider Set of all measures available in the cube.
	 */
	protected APrefetcher(
			IMeasuresProvider measuresProvider) {
		this(DEFAULT_NAME, measuresProvider);
	}

	/**
	 * @param name             the unique name of the prefetcher.
	 * @param measuresProvider Set of all measures available in the cube.
	 */
	protected APrefetcher(
			String name,
			IMeasuresProvider measuresProvider) {
		this.availableMeasures = measuresProvider;
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Collection<? extends IPrefetchRequest<Void>> computePrefetches(
			ILocation location,
			ICubeFilter queryFilter) {
		// Retrieve locations for prefetching
		final Collection<ILocation> prefetchLocs = computeLocations(location);
		// A null or empty location set returns no requests and does not go on to compute measures
		// or the filter.
		if (prefetchLocs == null || prefetchLocs.isEmpty()) {
			// No location, nothing to prefetch
			return Collections.emptyList();
		}

		// Retrieve needed measures for prefetching
		final Collection<String> prefetchMeasures = computeMeasures(location);
		// Measures are computed only after locations turn out to be non-empty, and null or empty
		// measures also mean no requests.
		if (prefetchMeasures == null || prefetchMeasures.isEmpty()) {
			// No measures, nothing to prefetch
			return Collections.emptyList();
		}

		// Create filter
		final ICubeFilter filter = computeFilter(location, queryFilter);

		// Create measures
		final Collection<IMeasureMember> prefetchMembers = prefetchMeasures.stream().map(measureName -> {
			// Any name that the provider cannot resolve fails the whole call instead of being
			// skipped.
			final IMeasureMember member = this.availableMeasures.getMeasure(measureName);
			if (member == null) {
				throw new IxdaRoRuntimeException("Unknown prefetched measure: " + measureName);
			}
			// The members are collected into a set, so duplicate measure names give a single
			// member.
			return member;
		}).collect(Collectors.toSet());

		// Create requests
		return prefetchLocs.stream()
				.map(loc -> new PrefetchRequest<Void>(loc, filter, prefetchMembers))
				.collect(Collectors.toList());
	}

	/**
	 * Computes the target locations for prefetching based on the given location for which the
	 * underlying measures need to be computed.
	 *
	 * @param location the given location.
	 *
	 * @return the locations to prefetch.
	 */
	protected abstract Collection<ILocation> computeLocations(ILocation location);

	/**
	 * Computes the measures to prefetch based on the given location for which the underlying
	 * measures need to be computed.
	 *
	 * @param location the given location.
	 *
	 * @return the measures to prefetch.
	 */
	protected abstract Collection<String> computeMeasures(ILocation location);

	/**
	 * Computes prefetching filter.
	 * 
	 * Default implementation returns the original query filter.
	 *
	 * @param location the location for which the underlying measures need to be computed
	 * @param queryFilter the initial query filter
	 * 
	 * @return prefetch filter
	 */
	protected ICubeFilter computeFilter(ILocation location, ICubeFilter queryFilter) {
		// Subclasses override this to narrow prefetching, and the location is there for filters
		// that depend on it.
		return queryFilter;
	}
}
