package com.ixdaro.activepivot.core.impl.private_.location;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.MultiHierarchyIterator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Iterator that given a location containing range coordinates, will produce all combinations of range coordinates
 * until a specified level.
 */
public class PartialExpandIteratorWithHierarchies implements Iterator<ILocation> {

	/** The builder that helps creating each expanded location. */
	private final ILocationPattern locationBuilder;

	/** The multi-hierarchy iterator that returns paths for hierarchies that have been split */
	private final MultiHierarchyIterator multiHierarchyIterator;

	/** {@code true} iff this iterator may return another expanded location. */
	private boolean hasNext;

	/**
	 * Constructor.
	 * @param rangeLocation         The start location, containing range coordinates to expand.
	 * @param expansionLevels       List of the level up to which each coordinate should be split
	 * @param hierarchies           All hierarchies of the cube
	 */
	public PartialExpandIteratorWithHierarchies(@NonNull final ILocation rangeLocation,
												@NonNull final List<? extends ILevelInfo> expansionLevels,
												@NonNull final List<? extends IHierarchy> hierarchies) {
		final Map<Integer, Optional<ILevelInfo>> maxExpansionLevelPerHierarchy = PartialExpandIteratorWithHierarchies.extractMaxExpansionLevelPerHierarchy(rangeLocation, expansionLevels);
		this.locationBuilder = rangeLocation.createPattern(PartialExpandIteratorWithHierarchies.extractPattern(rangeLocation, maxExpansionLevelPerHierarchy));
		this.multiHierarchyIterator = createMultiHierarchyIterator(rangeLocation, maxExpansionLevelPerHierarchy.keySet(), hierarchies);
		// With nothing to split there is no iterator, but exactly one location, the pattern
		// applied to the unchanged range location, is still returned.
		this.hasNext = this.multiHierarchyIterator == null || this.multiHierarchyIterator.hasNext();
	}


	@Override
	public boolean hasNext() {
		return this.hasNext;
	}

	@Override
	public ILocation next() {
		if(!hasNext()) {
			throw new NoSuchElementException();
		}

		final Object[] currentCoordinates = new Object[this.locationBuilder.getPatternCount()];

		if (this.multiHierarchyIterator == null) {
			// if no hierarchies to split, no need to move members into a multi-hierarchy iterator
			this.hasNext = false;
		} else {
			// if hierarchies to split, use values returned by the iterator
			final IAxisMember[] values = this.multiHierarchyIterator.next();

			for (IAxisMember member : values) {
				final int hierarchyId = member.getHierarchyInfo().getOrdinal() - 1;

				// fill each index of the generator
				while (member != null) {
					final int patternId = this.locationBuilder.getPatternIndex(hierarchyId, member.getDepth());
					// A negative pattern index means that depth is not a range slot in the pattern
					// and is skipped.
					if(patternId >= 0) {
						currentCoordinates[patternId] = member.getDiscriminator();
					}
					member = member.getParent();
				}
			}

			this.hasNext = this.multiHierarchyIterator.hasNext();
		}

		return this.locationBuilder.generate(currentCoordinates);
	}

	private static Map<Integer, Optional<ILevelInfo>> extractMaxExpansionLevelPerHierarchy(
			final ILocation rangeLocation,
			final List<? extends ILevelInfo> expansionLevels
	) {
		if (expansionLevels.isEmpty()) {
			// If no expansion levels, no need to compute anything
			return Collections.emptyMap();
		}
		return expansionLevels
				.stream()
				.filter(l -> shouldBeExpanded(rangeLocation, l))
				.collect(
						Collectors.groupingBy(l -> l.getHierarchyInfo().getOrdinal() - 1, Collectors.maxBy(Comparator.comparingInt(ILevelInfo::getOrdinal)))
				);
	}

	private static boolean[][] extractPattern(
			final ILocation rangeLocation,
			final Map<Integer, Optional<ILevelInfo>> maxExpansionLevelPerHierarchy
	) {
		// Hierarchies absent from the map keep a null row in the pattern.
		final boolean[][] pattern = new boolean[rangeLocation.getHierarchyCount()][];
		maxExpansionLevelPerHierarchy.forEach((hierarchyIndex, maxExpansionLevel) ->
				pattern[hierarchyIndex] = getHierarchyPattern(rangeLocation, hierarchyIndex, maxExpansionLevel.orElseThrow().getOrdinal())
		);
		return pattern;
	}

	private static boolean[] getHierarchyPattern(final ILocation rangeLocation, final int hierarchyIndex, final int maxExpandDepth) {
		// Depths 0 through maxExpandDepth inclusive are covered, so ordinal 2 gives a pattern of
		// length 3.
		final boolean[] hierarchyPattern = new boolean[maxExpandDepth + 1];
		for (int levelIndex = 0; levelIndex <= maxExpandDepth; levelIndex++) {
			hierarchyPattern[levelIndex] = LocationUtil.isRangeMember(rangeLocation.getCoordinate(hierarchyIndex, levelIndex));
		}
		return hierarchyPattern;
	}

	private static MultiHierarchyIterator createMultiHierarchyIterator(
			final ILocation rangeLocation,
			final Set<Integer> expansionHierarchies,
			final List<? extends IHierarchy> hierarchies) {
		if (expansionHierarchies == null || expansionHierarchies.isEmpty()) {
			return null;
		}
		final List<? extends IAxisHierarchy> hierarchiesToExpand = expansionHierarchies
				.stream()
				.map(hierarchyIndex -> hierarchies.get(hierarchyIndex + 1))
				.map(IAxisHierarchy.class::cast)
				.toList();
		// Paths are built from the same key set iterated in the same order, so they line up with
		// hierarchiesToExpand.
		final List<Object[]> paths = expansionHierarchies
				.stream()
				.map(hierarchyIndex -> LocationUtil.copyPath(rangeLocation, hierarchyIndex))
				.toList();

		return new MultiHierarchyIterator(hierarchiesToExpand, paths);
	}

	private static boolean shouldBeExpanded(final ILocation scope, final ILevelInfo expandLevel) {
		// ALL levels are never expanded.
		if (expandLevel.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			return false;
		}
		final int hierarchyIdx = expandLevel.getHierarchyInfo().getOrdinal() - 1;
		final int levelOrdinal = expandLevel.getOrdinal();
		// Levels at or below the path's depth have no coordinate in the scope to expand.
		if (levelOrdinal >= scope.getLevelDepth(hierarchyIdx)) {
			// The path is broader than the level
			return false;
		}
		final Object coord = scope.getCoordinate(hierarchyIdx, expandLevel.getOrdinal());
		return LocationUtil.isRangeMember(coord);
	}
}
