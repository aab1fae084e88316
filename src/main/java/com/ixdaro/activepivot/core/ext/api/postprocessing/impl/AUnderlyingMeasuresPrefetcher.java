package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base {@link IPrefetcher} class that deals with only one request for underlying
 * measures for some locations.
 * 
 *
 */
public abstract class AUnderlyingMeasuresPrefetcher implements IPrefetcher<Void> {

	/** underlying measures to be retrieved */
	protected final Set<IMeasureMember> measures;
	/** Name of this prefetcher. */
	protected final String name;

	/**
	 * Constructor that checks the presence of the underlying measures.
	 * 
	 * @param measuresProvider an instance of {@link IMeasuresProvider}
	 * @param underlyingMeasures collection of underlying measures managed by the parent {@link IPostProcessor} 
	 * 
	 * @throws IxdaRoRuntimeException
	 */
	protected AUnderlyingMeasuresPrefetcher(IMeasuresProvider measuresProvider, Collection<String> underlyingMeasures) {
		this(DEFAULT_NAME, measuresProvider, underlyingMeasures);
	}

	/**
	 * Constructor that checks the presence of the underlying measures and the
	 * validity of the provided name.
	 * 
	 * @param prefetcherName name for this prefetcher
	 * @param measuresProvider an instance of {@link IMeasuresProvider}
	 * @param underlyingMeasures collection of underlying measures managed by the parent 
	 * {@link IPostProcessor} 
	 * 
	 * @throws IxdaRoRuntimeException
	 */
	protected AUnderlyingMeasuresPrefetcher(String prefetcherName, IMeasuresProvider measuresProvider, Collection<String> underlyingMeasures) {
		this.name = prefetcherName;
		// Fails fast at construction: a prefetcher with no measures would produce empty requests.
		if (underlyingMeasures == null || underlyingMeasures.isEmpty()) {
			throw new IxdaRoRuntimeException("The list of underlying measures does not contains any entries");
		}
		// A set, so duplicate measure names yield a single measure.
		this.measures = new HashSet<>();
		for(String measureName : underlyingMeasures){
			IMeasureMember measure = measuresProvider.getMeasure(measureName);
			if(measure != null) {
				this.measures.add(measure);
			} else {
				// An unknown name aborts construction rather than silently skipping the measure.
				throw new IxdaRoRuntimeException("Unknown prefetched measure: " + measureName);
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Extension point to compute prefetch locations.
	 * 
	 * @param location Initial location
	 * @return Collection of locations to prefetch
	 */
	protected abstract Collection<ILocation> computeLocations(ILocation location);

	/**
	 * Produces a single request to read the underlying measures at the locations computed
	 * by {@link #computeLocations(ILocation)}.
	 * 
	 * The filter parameter is necessary to ensure we are querying the filtered value (and not the unfiltered value) in case out of range values are computed
	 */
	@Override
	public Collection<? extends IPrefetchRequest<Void>> computePrefetches(ILocation location, ICubeFilter queryFilter) {
		Collection<? extends ILocation> locationsToPrefetch = computeLocations(location);
		// Null or empty locations give no request at all, so nothing is retrieved for this
		// location.
		if(locationsToPrefetch == null || locationsToPrefetch.isEmpty()) {
			return Collections.emptySet();
		}
		// Computed once and shared by every request produced for this location.
		final ICubeFilter filter = computeFilter(queryFilter);
		List<IPrefetchRequest<Void>> retrievals = new ArrayList<>(locationsToPrefetch.size());
		for(ILocation loc : locationsToPrefetch){
			// All requests read the same measure set instance.
			retrievals.add(new PrefetchRequest<>(loc, filter, this.measures));
		}

		return retrievals;
	}

	/**
	 * Give the possibility to overwrite {@link IPrefetchRequest}'s filter
	 * @param queryFilter was supposed to be set to the prefetch request but this is not wanted
	 * @return the filter to use for the prefetch
	 */
	protected ICubeFilter computeFilter(ICubeFilter queryFilter) {
		return queryFilter;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the measures take part in equality and hashing; the name does not, so prefetchers
		// of the same class with equal measures and different names are equal.
		result = prime * result + ((measures == null) ? 0 : measures.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class check, so subclasses never equal each other even with equal measures.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AUnderlyingMeasuresPrefetcher other = (AUnderlyingMeasuresPrefetcher) obj;
		if (measures == null) {
			if (other.measures != null) {
				return false;
			}
		} else if (!measures.equals(other.measures)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder b  = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append(" : measures = ");
		b.append(measures);
		return b.toString();
	}

}
