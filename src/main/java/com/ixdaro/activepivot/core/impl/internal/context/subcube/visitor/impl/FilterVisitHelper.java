package com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl.FilterWalker;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.context.filter.QueryFilters;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;

import java.util.List;
import java.util.function.Function;

/**
 * Static helpers that turn a cube filter into a visitor result, optionally memoized in a query
 * cache keyed by filter, mapping, cache key and end epoch.
 */
public class FilterVisitHelper {

	private FilterVisitHelper() {}

	/**
	 * Visit the filter with the {@link FilterWalker} of the specific filter visitor.
	 *
	 * @param <T>              the visited type
	 * @param restriction      the cube restriction to walk
	 * @param hierarchies      the list of available hierarchies
	 * @param hierarchyMapping the hierarchical mapping aligned with the hierarchy list
	 * @param visitor          the specific visitor
	 * @return the visited condition
	 */
	public static <T> T visit(
			AllFilters restriction,
			List<? extends IHierarchy> hierarchies,
			IInternalHierarchicalMapping hierarchyMapping,
			IFilterVisitor<T> visitor) {
		// The walker indexes hierarchies by mapping coordinate, so both must describe the same
		// hierarchy order; the check only runs with assertions enabled.
		assert hierarchies.size() == hierarchyMapping.getHierarchyCount()
				: "The hierarchical mapping must be aligned with the hierarchies.";

		final FilterWalker<T> walker = new FilterWalker<>(visitor, hierarchies, hierarchyMapping);
		return walker.walkFilter(restriction);
	}

	/**
	 * Visits the filter at the given epoch and optionally memoizing it in the query cache of the context.
	 */
	public static <T> T memoizedFilterVisit(
			final QueryFilters allFilters,
			final IContext context,
			final long epoch,
			List<? extends IHierarchy> hierarchies,
			IInternalHierarchicalMapping mapping,
			IFilterVisitor<T> visitor,
			String cacheKey) {
		// Intersect the query filters with the security
		final AllFilters allFilters2 =
				CubeFilterUtil.intersectWithSecurity(allFilters, context);
		// May be null when the context holds no query cache, in which case the visit is computed
		// on every call.
		final IQueryCache queryCache = QueryCache.getFromContext(context);
		// Start and end epochs are the same here, so the entry is only reusable for this exact
		// epoch or narrower requests.
		return memoizedFilterVisit(
				allFilters2, queryCache, epoch, epoch, hierarchies, mapping, visitor, cacheKey, Function.identity());
	}

	/**
	 * Visits the filter between the given start and end epochs and optionally memoizing it in the given query cache.
	 */
	public static <T, R> R memoizedFilterVisit(
			final AllFilters allFilters,
			final IQueryCache queryCache,
			final long startEpoch,
			final long endEpoch,
			List<? extends IHierarchy> hierarchies,
			IInternalHierarchicalMapping mapping,
			IFilterVisitor<T> visitor,
			String cacheKey,
			Function<T, R> wrapVisit) {

		// The cache passes the key to this function; the argument is ignored because the visit
		// depends only on captured values.
		final Function<Object, R> compileFilterFunction =
				i -> wrapVisit.apply(visit(allFilters, hierarchies, mapping, visitor));
		final R pivotCondition;
		if (queryCache != null) {
			// The key hash and equality ignore the start epoch, so requests differing only in
			// start epoch share one cache slot.
			final FilterVisitKey filterKey =
					new FilterVisitKey(allFilters, mapping, cacheKey, startEpoch, endEpoch);
			final FilterVisitEntry<R> visitEntry =
					(FilterVisitEntry<R>) queryCache.get(filterKey);

			// A found entry may still cover a different epoch range than requested, so its range
			// is checked before its value is reused.
			if (visitEntry != null && visitEntry.canReuse(startEpoch, endEpoch)) {
				// If we find a value use it
				pivotCondition = visitEntry.value;
			} else {
				// If we don't have a value compute it
				pivotCondition =
						((FilterVisitEntry<R>)
								queryCache.computeIfAbsent(
										filterKey,
										compileFilterFunction.andThen((r) -> new FilterVisitEntry<>(filterKey, r)))).value;
			}
		} else {
			// Without a cache the visit runs directly; the null argument is unused.
			pivotCondition = compileFilterFunction.apply(null);
		}

		return pivotCondition;
	}

	/**
	 * The visited filter in cache.
	 *
	 * @param <R> the type of the result
	 */
	protected static class FilterVisitEntry<R> {
		/**
		 * The key associated with the condition.
		 */
		protected final FilterVisitKey key;
		/**
		 * The pivot condition
		 */
		protected final R value;

		protected FilterVisitEntry(FilterVisitKey key, R value) {
			super();
			this.key = key;
			this.value = value;
		}

		/**
		 * Return <code>true</code> if the value found by the current entry can be reused for the given coordinates.
		 *
		 * @param startEpoch The start epoch to seek for, or -1 to accept any start epoch.
		 * @param endEpoch   The end epoch to seek for.
		 */
		protected boolean canReuse(
				final long startEpoch,
				final long endEpoch) {
			// Reuse depends only on the stored key's epoch range, not on the filter, which was
			// already matched by cache lookup.
			return this.key.contains(startEpoch, endEpoch);
		}
	}

	/**
	 * Key to retrieve filter visit in cache.
	 *
	 * <p>A visit is considered to be contained in a key iff
	 * the starting and ending epochs between which the filter is the same are included in the ones
	 * specified by {@link #startEpoch} resp. {@link #endEpoch}.
	 */
	protected static final class FilterVisitKey {

		/**
		 * May be null; hashCode and equals treat null fields as equal to each other.
		 */
		private final AllFilters filter;

		/**
		 * The hierarchy mapping
		 */
		protected final IHierarchicalMapping mapping;

		/**
		 * Additional identification string (for example the pivot id to which this filter belongs)
		 */
		protected final String key;

		/**
		 * Starting epoch (included) between which the filter is the same.
		 */
		protected final long startEpoch;

		/**
		 * Ending epoch (included) between which the filter is the same.
		 */
		protected final long endEpoch;

		protected FilterVisitKey(
				final AllFilters filter,
				final IHierarchicalMapping mapping,
				final String key,
				final long startEpoch,
				final long endEpoch) {
			super();
			this.filter = filter;
			this.mapping = mapping;
			this.key = key;
			this.startEpoch = startEpoch;
			this.endEpoch = endEpoch;
		}

		/**
		 * Check if the FilterVisitKey can be reused to compute the visit for that interval.
		 *
		 * @param startEpoch inclusive
		 * @param endEpoch   inclusive
		 */
		protected boolean contains(long startEpoch, long endEpoch) {
			// Do we want to deal with the case of two different filter and a begin epoch < the contained start epoch but < than the contained end epoch?
			return (startEpoch == -1 || this.startEpoch <= startEpoch) && endEpoch <= this.endEpoch;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds the 64-bit epoch into an int the same way Long.hashCode does; the start epoch
			// is deliberately absent so hashing stays consistent with equals.
			result = prime * result + (int) (endEpoch ^ (endEpoch >>> 32));
			result = prime * result + ((filter == null) ? 0 : filter.hashCode());
			result = prime * result + ((mapping == null) ? 0 : mapping.hashCode());
			result = prime * result + ((key == null) ? 0 : key.hashCode());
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
			if (getClass() != obj.getClass()) {
				return false;
			}
			FilterVisitKey other = (FilterVisitKey) obj;
			// Start epoch is not compared, matching hashCode; range coverage is decided separately
			// by contains.
			if (endEpoch != other.endEpoch) {
				return false;
			}
			if (filter == null) {
				if (other.filter != null) {
					return false;
				}
			} else if (!filter.equals(other.filter)) {
				return false;
			}
			if (mapping == null) {
				if (other.mapping != null) {
					return false;
				}
			} else if (!mapping.equals(other.mapping)) {
				return false;
			}
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			return true;
		}


	}

}
