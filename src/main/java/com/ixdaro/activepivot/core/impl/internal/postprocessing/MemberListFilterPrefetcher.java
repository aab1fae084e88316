package com.ixdaro.activepivot.core.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;

import gnu.trove.map.TIntIntMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.NonNull;

/**
 * Prefetcher which only prefetches actually filtered values in case the depth of the location does
 * not match the depth of the queriedHierarchy.
 *
 */
public final class MemberListFilterPrefetcher implements IPrefetcher<Void> {

	/**
	 * Weak reference so this prefetcher does not keep the pivot alive; get() may return null once
	 * the pivot has been collected.
	 */
	private final WeakReference<IActivePivot> pivotReference;
	private final List<String> underlyingMeasures;

	public static final String PREFETCHER_NAME = "MEMBER_LIST_FILTER_PREFETCHER";

	final IHierarchyInfo filteredHierarchy;
	/**
	 * Keyed by 0-based hierarchy index, which is the ordinal minus 1, and used only to check
	 * whether the filtered hierarchy itself needs expanding.
	 */
	final TIntIntMap analysisLevelsToExpand;
	final List<IHierarchyInfo> hierarchiesToExpand;

	public MemberListFilterPrefetcher(final IActivePivot pivot,
									  final List<String> underlyingMeasures,
									  @NonNull final IHierarchyInfo filteredHierarchy,
									  final TIntIntMap analysisLevelsToExpand,
									  final List<IHierarchyInfo> hierarchiesToExpand) {

		this.pivotReference = new WeakReference<>(pivot);
		this.underlyingMeasures = underlyingMeasures;
		this.filteredHierarchy = filteredHierarchy;
		this.analysisLevelsToExpand = analysisLevelsToExpand;
		this.hierarchiesToExpand = hierarchiesToExpand;
	}

	@Override
	public String getName() {
		return PREFETCHER_NAME;
	}

	/**
	 * For Instance the hierarchy is 'Filter' and a location is
	 * (All Underlying) -> (Hierarchy Key 1) -> all
	 * Then only apply the prefetcher on all members of `(All Underlying) -> (Hierarchy Key 1) -> *`
	 * Since other hierarchies can also be sliced, the prefetched locations
	 * `(All Underlying) -> (Hierarchy Key 1) -> a3` and `(All Underlying) -> (Hierarchy Key 1) -> b1`
	 * are translated into
	 * `(All Underlying, , *, *, *) -> (Hierarchy Key 1) -> a3`
	 * `(All Underlying, , *, *, *) -> (Hierarchy Key 1) -> b1` repeating for the other sliced subTrees
	 */
	@Override
	public Collection<? extends IPrefetchRequest<Void>> computePrefetches(
			final ILocation location,
			final ICubeFilter queryFilter) {

		//Avoid prefetching for queries with a mix of filtering in analysis hierarchies
		if (this.filteredHierarchy instanceof IAnalysisHierarchyInfo
				&& this.analysisLevelsToExpand.get(filteredHierarchy.getOrdinal() - 1) > 0) {
			// No prefetch is requested when the filtered analysis hierarchy also has levels to
			// expand.
			return List.of();
		}
		// Ordinals are 1-based here, so the location depth is read at ordinal - 1. One range
		// location is built per level down to that depth: a depth of 2 gives two prefetch
		// locations, one for level 0 and one for level 1.
		final List<ILevelInfo> filteredHierarchyLevels = HierarchiesUtil.getHierarchy(pivotReference.get(), this.filteredHierarchy).getLevels();
		//Get the prefetching location required by this prefetcher
		final List<ILocation> prefetchLocations =
				IntStream.range(0, location.getLevelDepth(filteredHierarchy.getOrdinal() - 1))
						.mapToObj(filteredHierarchyLevels::get)
						.map(List::of)
						.map(levelInfos -> LocationUtil.createRangeLocation(levelInfos, location))
						.toList();

		//Expand the location on the sliced hierarchies
		return expandPrefetchRequestOnSlicingHierarchies(prefetchLocations, queryFilter);
	}

	private Collection<PrefetchRequest<Void>> expandPrefetchRequestOnSlicingHierarchies(final List<ILocation> locations,
																						final ICubeFilter queryFilter) {
		final IActivePivot pivot = pivotReference.get();
		// Fails with a NullPointerException if the pivot has already been collected.
		final IMeasuresProvider measuresProvider = Objects.requireNonNull(pivot).getMeasuresProvider();
		final List<IMeasureMember> underlyingMeasureMembers = underlyingMeasures.stream()
				.map(measuresProvider::getMeasure)
				.toList();
		// Collected into a set so that identical requests produced by different locations are
		// issued only once.
		return expandLocationOnSlicingHierarchies(locations).stream()
				.map(location -> new PrefetchRequest<Void>(location, queryFilter, underlyingMeasureMembers))
				.collect(Collectors.toSet());
	}

	//Generate a new position for each relevant sub-cube
	//For instances expand (All Underlying). -> (Hierarchy Key 1).[a3] on all the sliced hierarchies
	private List<ILocation> expandLocationOnSlicingHierarchies(final List<ILocation> locations) {
		final List<ILocation> result = new ArrayList<>();
		final int[] expandedHierIndexes = getExpandedHierIndexes();
		for (final ILocation location : locations) {
			// Holds one replacement path per expanded hierarchy, in the same order as
			// expandedHierIndexes, since createModifiedLocation pairs the two arrays by position.
			final Object[][] modificationsOnSlicingHiers = new Object[expandedHierIndexes.length][];
			for (int i = 0; i < expandedHierIndexes.length; ++i) {
				final int expandedHierCoordinate = expandedHierIndexes[i];
				// The path is copied, so setting index 0 below leaves the original location
				// unchanged.
				final Object[] pathOnHierarchy = Objects.requireNonNull(LocationUtil.copyPath(location, expandedHierCoordinate));
				pathOnHierarchy[0] = null; //replace the (All ...) at index 0 with a wildcard
				modificationsOnSlicingHiers[i] = pathOnHierarchy;
			}
			result.add(LocationUtil.createModifiedLocation(
							location,
							expandedHierIndexes,
							modificationsOnSlicingHiers));
		}
		return result;
	}

	/**
	 * Converts 1-based hierarchy ordinals to location coordinates, so ordinal 3 becomes index 2.
	 */
	private int[] getExpandedHierIndexes() {
		return hierarchiesToExpand.stream()
				.mapToInt(IHierarchyInfo::getOrdinal)
				.map(i -> i - 1) // Indexes are 0-based
				.toArray();
	}
}
