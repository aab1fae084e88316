package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Prefetcher for analytic function measures.
 *
 * <p>For each location, the coordinates of the traversal hierarchy on levels that are not partition
 * levels are cleared, so that all the points of the partition are prefetched.
 *
 * @see AnalyticFunctionPostProcessor
 *
 */
public class AnalyticFunctionPrefetcher implements IPrefetcher<Void> {

	/** Available measures over a cube. */
	protected final IMeasuresProvider availableMeasures;

	/** Underlying measure involved in the analytic function. */
	protected final String underlyingMeasure;

	/** Supplier of the levels used to compute partitioning levels. */
	protected final Function<ILocation, List<ILevelInfo>> partitionByLevelsSupplier;

	/** The analytic function traversal hierarchy definition to fill request template. */
	protected final IHierarchyInfo traversalHierarchyInfo;

	/** Name of the prefetcher. {@link AnalyticFunctionPostProcessor} needs it to retrieve its data. */
	protected final String name;

	/** Whether to apply the query filter directly in the prefetching. */
	protected final boolean applyFilterOnPrefetch;

	/**
	 * Creates a {@link AnalyticFunctionPrefetcher}.
	 *
	 * @param prefetcherName            name of the prefetcher
	 * @param measuresProvider          provider of available measures from the cube
	 * @param underlyingMeasure         underlying measure of the analytic function
	 * @param partitionByLevelsSupplier supplier of partition levels of the analytic function
	 *                                  traversal hierarchy
	 * @param traversalHierarchyInfo    the traversal hierarchy of the analytic function
	 * @param applyFilterOnPrefetch     whether to apply the query filter in the prefetching
	 */
	public AnalyticFunctionPrefetcher(
			final String prefetcherName,
			final IMeasuresProvider measuresProvider,
			final String underlyingMeasure,
			final Function<ILocation, List<ILevelInfo>> partitionByLevelsSupplier,
			final IHierarchyInfo traversalHierarchyInfo,
			final boolean applyFilterOnPrefetch) {
		// The prefetcher name must equal the name the post-processor passes to retrieveAggregates,
		// or compute finds no data.
		this.name = prefetcherName;
		this.availableMeasures = measuresProvider;
		this.underlyingMeasure = underlyingMeasure;
		this.partitionByLevelsSupplier = partitionByLevelsSupplier;
		this.traversalHierarchyInfo = traversalHierarchyInfo;
		this.applyFilterOnPrefetch = applyFilterOnPrefetch;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/** Returns true if a level of ordinal {@code ordinal} is found inside the list of levels. */
	public static boolean hasLevelOfGivenOrdinal(
			final List<ILevelInfo> levels, final int ordinal) {
		for (ILevelInfo lvl : levels) {
			// Ordinals are compared as level indices within the traversal hierarchy, so levels
			// from other hierarchies with the same ordinal also match. An empty list never
			// matches.
			if (lvl.getOrdinal() == ordinal) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<? extends IPrefetchRequest<Void>> computePrefetches(
			final ILocation location,
			final ICubeFilter queryFilter) {
		// A null location yields null rather than an empty list; callers must accept null.
		if (location == null) {
			// Nothing to request
			return null;
		}
		final IMeasureMember measureMember = this.availableMeasures.getMeasure(this.underlyingMeasure);
		// The underlying measure is looked up on every call, so an unknown name fails at prefetch
		// time and not at construction.
		if (measureMember == null) {
			throw new IxdaRoRuntimeException("Unknown measure to prefetch: " + this.underlyingMeasure);
		}

		// The same path drives both the modified location and the filter built from it, so the two
		// request the same partition.
		final Object[] path = buildTraversalPathMember(location);

		// Exactly one request is made per location, for the single underlying measure.
		return Collections.singletonList(
				new PrefetchRequest<>(
						LocationUtil.createModifiedLocation(location, this.traversalHierarchyInfo, path),
						buildCubeFilter(location, queryFilter),
						measureMember));
	}

	/**
	 * Builds the filter of the prefetch.
	 *
	 * <p>When the query filter is applied on prefetch, it is returned as is. Otherwise the query
	 * filter is edited to include the members of the traversal path: collections become
	 * {@link InCondition}s, single values {@link EqualCondition}s, and cleared levels are left
	 * without condition.
	 */
	public ICubeFilter buildCubeFilter(final ILocation location, ICubeFilter queryFilter) {
		// When the filter is applied on prefetch, the query filter is returned unchanged and the
		// traversal path does not restrict the filter.
		if (this.applyFilterOnPrefetch) {
			return queryFilter;
		}
		final Object[] path = buildTraversalPathMember(location);
		final Object[] memberPath = new Object[path.length];
		for (int i = 0; i < path.length; i++) {
			// A null entry is a cleared level and gets no condition, so any member of that level
			// passes.
			if (path[i] != null) {
				if (path[i] instanceof Collection<?>) {
					final Collection<?> collection = (Collection<?>) path[i];
					// A location coordinate holding several members becomes one membership test
					// over all of them.
					memberPath[i] = new InCondition(collection.toArray());
				} else {
					memberPath[i] = new EqualCondition(path[i]);
				}
			}
		}
		// Only the traversal hierarchy is edited; conditions the query filter holds on other
		// hierarchies are kept.
		return queryFilter
				.edit()
				.includeMembersWithConditions(this.traversalHierarchyInfo.getIdentifier(), memberPath)
				.build();
	}

	public Object[] buildTraversalPathMember(final ILocation location) {
		final List<ILevelInfo> traversalPartitionLevels =
				this.partitionByLevelsSupplier.apply(location);

		final int traversalHierarchyIdx = this.traversalHierarchyInfo.getOrdinal() - 1;
		final int levelDepth = location.getLevelDepth(traversalHierarchyIdx);
		final Object[] path = LocationUtil.copyPath(location, this.traversalHierarchyInfo);
		// A leading "AllMember" marks the ALL level, which is left in the path and never cleared.
		// Without one, clearing starts at level 0.
		final boolean hasAllMember = "AllMember".equals(path[0]);
		// Only levels up to the location's depth on the traversal hierarchy are considered; deeper
		// path entries are kept as copied.
		for (int lvl = hasAllMember ? 1 : 0; lvl < levelDepth; lvl++) {
			// We clear the path of the location if the level is not defining a traversing partition
			// -> we will prefetch every fact of the higher levels
			if (!hasLevelOfGivenOrdinal(traversalPartitionLevels, lvl)) {
				// Clearing a non-partition level widens the request, so every member below the
				// partition levels is prefetched and one partition holds all its points. Levels
				// kept in the list stay fixed to the location's coordinates.
				path[lvl] = null;
			}
		}
		return path;
	}

}
