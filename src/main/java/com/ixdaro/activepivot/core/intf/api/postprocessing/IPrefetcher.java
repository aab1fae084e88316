package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;
import java.util.function.BiFunction;

/**
 * List the queries that need to be adapted before the real computation eventually occurs. For instance it can list all
 * the queries the post-processor will need to compute in order to be able to act on the result.
 *
 */
public interface IPrefetcher<CONTEXT> {

	/**
	 * The default prefetcher name.
	 */
	String DEFAULT_NAME = null;

	/**
	 * For a given {@link ILocation}, lists all of the {@link IAggregatesRetrievalDescription retrieval queries} needed
	 * in order to be able to compute the associated value.
	 *
	 * @param location the location for which to compute the prefetches
	 * @param filter the additional {@link ICubeFilter} that will be applied in the retrievals
	 * @return a {@link Collection} of {@link IAggregatesRetrievalDescription retrieval queries} needed for the value at
	 * the given location to be computed
	 */
	Collection<? extends IPrefetchRequest<CONTEXT>> computePrefetches(
			ILocation location,
			ICubeFilter filter);

	/**
	 * A {@link String} describing the nature of the prefetches.
	 * <p>
	 * When there is more than {@link DynamicAggregationPostProcessor}, each requires its own {@link IPrefetcher}s that
	 * have their own behaviour. This is used by {@link DynamicAggregationContextValue}s for example in order to only
	 * load certain leaf measure records, depending on the need: only the one needed by a certain plugin key will be
	 * loaded building the prefetch's {@link IAggregatesRetrievalDescription queries}.
	 * </p>
	 *
	 * @return the {@link String} describing the nature of the prefetches
	 */
	default String getName() {
		// DEFAULT_NAME is null, so unnamed prefetchers report a null name. Code that compares
		// names must be null-tolerant, for example by using Objects.equals.
		return DEFAULT_NAME;
	}

	/**
	 * Create an {@link IPrefetcher} with a specific <code>name</code> from the <code>prefetcher</code>.
	 *
	 * @param <CONTEXT> the type of context used by the {@link IPrefetcher}.
	 * @param name the name of the new {@link IPrefetcher}.
	 * @param prefetcher the {@link IPrefetcher}.
	 * @return the new {@link IPrefetcher}.
	 */
	static <CONTEXT> IPrefetcher<CONTEXT> create(
			final String name,
			final BiFunction<ILocation, ICubeFilter, Collection<? extends IPrefetchRequest<CONTEXT>>> prefetcher) {
		// Wraps a plain function as a named prefetcher. The anonymous class captures name and
		// prefetcher as given, with no null check on either. A null function only fails later,
		// when computePrefetches is called.
		return new IPrefetcher<CONTEXT>() {
			@Override
			public Collection<? extends IPrefetchRequest<CONTEXT>> computePrefetches(
					final ILocation location,
					final ICubeFilter filter) {
				// Each call is delegated straight to the supplied function. Whatever collection it
				// returns, including null, is handed back unchanged.
				return prefetcher.apply(location, filter);
			}

			// This overrides the default so the given name, which may itself be null, is reported
			// instead of DEFAULT_NAME.
			@Override
			public String getName() {
				return name;
			}
		};
	}
}
