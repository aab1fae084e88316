package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.AUnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Prefetcher that only prefetches the measures on the location for which the query was made.
 */
public class UnderlyingMeasuresPrefetcher extends AUnderlyingMeasuresPrefetcher {

	/**
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched underlying measures.
	 */
	public UnderlyingMeasuresPrefetcher(
			final IMeasuresProvider measuresProvider,
			final String... underlyingMeasures) {
		// The varargs array is wrapped by Arrays.asList, so the list is backed by the caller's
		// array.
		this(measuresProvider, Arrays.asList(underlyingMeasures));
	}

	/**
	 * @param name                the unique name of the prefetcher.
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched underlying measures.
	 */
	public UnderlyingMeasuresPrefetcher(
			final String name,
			final IMeasuresProvider measuresProvider,
			final String... underlyingMeasures) {
		// Same as the unnamed varargs constructor, except that a prefetcher name is passed along.
		this(name,
				measuresProvider,
				Arrays.asList(underlyingMeasures));
	}

	/**
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched underlying measures.
	 */
	public UnderlyingMeasuresPrefetcher(
			final IMeasuresProvider measuresProvider,
			final Collection<String> underlyingMeasures) {
		super(measuresProvider, underlyingMeasures);
	}

	/**
	 * @param name                the unique name of the prefetcher.
	 * @param measuresProvider    Set of all measures available in the cube.
	 * @param underlyingMeasures  The prefetched underlying measures.
	 */
	public UnderlyingMeasuresPrefetcher(
			String name,
			IMeasuresProvider measuresProvider,
			Collection<String> underlyingMeasures) {
		super(name, measuresProvider, underlyingMeasures);
	}

	@Override
	protected Collection<ILocation> computeLocations(ILocation location) {
		// The prefetch uses only the queried location itself, never a parent or child location, so
		// computeLocations is never empty here.
		return Collections.singleton(location);
	}
}
