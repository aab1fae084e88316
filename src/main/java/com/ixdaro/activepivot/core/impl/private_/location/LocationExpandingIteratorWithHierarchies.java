package com.ixdaro.activepivot.core.impl.private_.location;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.MultiHierarchyIterator;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 *
 * Iterates over a location with ranges and returns
 * expanded locations with only single coordinates on every level.
 */
public final class LocationExpandingIteratorWithHierarchies implements ILocationExpandingIterator {

	private final IPointLocationBuilder locationBuilder;
	private final List<HierarchyExpansionData> hierarchiesExpansionData;
	private final MultiHierarchyIterator multiHierarchyIterator;
	/**
	 * Starts true so that, even with nothing to expand, the base location is returned exactly
	 * once.
	 */
	private boolean hasNext = true;

	/**
	 * Creates a new {@link LocationExpandingIteratorWithHierarchies}, expanding points on the given
	 * {@link ILocation location} to the specified expansion levels.
	 * @param rangeLocation A location of the coordinates with ranges expressing the axes to
	 *        be shown.
	 * @param mapping the {@link IHierarchicalMapping} used to construct the
	 *        {@link IPointLocationBuilder builders} used to return the next locations
	 * @param expansionLevels the levels to expand
	 * @param hierarchies list of hierarchies to find members of the expanded levels
	 */
	public LocationExpandingIteratorWithHierarchies(@NonNull final ILocation rangeLocation,
		@NonNull final IHierarchicalMapping mapping,
		@NonNull final List<? extends ILevelInfo> expansionLevels,
		@NonNull final List<? extends IHierarchy> hierarchies) {
		this(
			new PointLocationBuilder(mapping, rangeLocation),
			(IInternalHierarchicalMapping) mapping,
			expansionLevels,
			hierarchies
		);
	}

	/**
	 * Constructor taking the builder.
	 *
	 * @param locationBuilder the builder in which the expanded coordinates are written
	 * @param mapping the {@link IHierarchicalMapping} used to construct the
	 *        {@link IPointLocationBuilder builders} used to return the next locations
	 * @param expansionLevels the levels to expand
	 * @param hierarchies list of hierarchies to find members of the expanded levels
	 */
	LocationExpandingIteratorWithHierarchies(
		@NonNull final IPointLocationBuilder locationBuilder,
		@NonNull final IInternalHierarchicalMapping mapping,
		@NonNull final List<? extends ILevelInfo> expansionLevels,
		@NonNull final List<? extends IHierarchy> hierarchies) {
		this.locationBuilder = locationBuilder;
		// Expansion decisions are based on the builder's scope rather than on the raw range
		// location.
		final ILocation cleansedScope = locationBuilder.getScope();
		this.hierarchiesExpansionData = extractHierarchyExpansionData(
			cleansedScope,
			mapping,
			this.locationBuilder,
			hierarchies, expansionLevels
		);
		// Null when no level needs expanding; nextBuilder then returns the builder unchanged,
		// once.
		this.multiHierarchyIterator = this.hierarchiesExpansionData.isEmpty() ? null
			: createMultiHierarchyIterator(this.hierarchiesExpansionData);
	}

	@Override
	public void reset(final ILocation baseLocation) {
		if (multiHierarchyIterator != null) {
			this.multiHierarchyIterator.reset();
		}
		for (final HierarchyExpansionData data: this.hierarchiesExpansionData) {
			// Providing the range path levels from the new base location lets the multi-hierarchy
			// iterator enumerate members under the new scope.
			data.resetPath(baseLocation);
		}
		this.locationBuilder.setCoordinatesFrom(baseLocation);
		// Re-arms the single pass used when there is nothing to expand.
		this.hasNext = true;
	}

	@Override
	public void reset(ILocation baseLocation, IAggregatesLocationResult aggregatesLocationResult) {
		reset(baseLocation);
	}

	@Override
	public boolean hasNext() {
		return this.hasNext;
	}

	@Override
	public IPointLocationReader next() {
		return nextBuilder().buildWithoutReset();
	}

	/**
	 * Returns the shared builder, which later calls overwrite; callers must copy anything they
	 * need to keep.
	 */
	IPointLocationBuilder nextBuilder() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		if (multiHierarchyIterator == null) {
			this.hasNext = false;
		} else {
			final IAxisMember[] values = multiHierarchyIterator.next();
			final int len = values.length;
			for (int i = 0; i < len; i++) {
				// Entry i of the iterator's output belongs to the hierarchy at the same index,
				// because createMultiHierarchyIterator adds hierarchies and paths in this same
				// list order.
				this.hierarchiesExpansionData.get(i).putMemberCoordinateInBuilder(this.locationBuilder, values[i]);
			}
			this.hasNext = this.multiHierarchyIterator.hasNext();
		}
		return locationBuilder;
	}

	private MultiHierarchyIterator createMultiHierarchyIterator(List<HierarchyExpansionData> expansionData) {
		final int numHierarchies = expansionData.size();
		final List<IAxisHierarchy> hierarchies = new ArrayList<>(numHierarchies);
		final List<Object[]> paths = new ArrayList<>(numHierarchies);
		for (HierarchyExpansionData data: expansionData) {
			hierarchies.add(data.hierarchy);
			paths.add(data.path);
		}
		return new MultiHierarchyIterator(hierarchies, paths);
	}

	private List<HierarchyExpansionData> extractHierarchyExpansionData(final ILocation cleansedScope,
		final IInternalHierarchicalMapping mapping,
		final IPointLocationBuilder locationBuilder,
		final List<? extends IHierarchy> hierarchies, final List<? extends ILevelInfo> expansionLevels) {
		if (expansionLevels == null) {
			return Collections.emptyList();
		}
		// Groups levels by hierarchy ordinal so each hierarchy is expanded by a single member
		// walk; level ordinals are sorted in ascending order so putMemberCoordinateInBuilder can
		// match ancestors from the deepest level upward.
		return expansionLevels.stream()
			.filter(l -> shouldBeExpanded(cleansedScope, mapping, l))
			.collect(Collectors.groupingBy(
				l -> mapping.getHierarchyOrdinal(l.getHierarchyInfo()),
				Collectors.mapping(
					ILevelInfo::getOrdinal,
					Collectors.toList()
				)
			))
			.entrySet().stream()
			.map(e -> new HierarchyExpansionData(
				(IAxisHierarchy) hierarchies.get(e.getKey()),
				e.getKey(),
				LocationUtil.copyPath(cleansedScope, e.getKey() - 1),
				sortLevelOrdinals(e.getValue()),
				locationBuilder
			))
			.collect(Collectors.toList());
	}

	private static int[] sortLevelOrdinals(List<Integer> levelOrdinals) {
		return levelOrdinals.stream()
			.mapToInt(Integer::intValue)
			.sorted()
			.toArray();
	}

	/**
	 * @param scope the scope to expand
	 * @param mapping mapping containing hierarchies and levels
	 * @param expandLevel the level to be expanded (to the leaf level) for higher
	 *        ordinals
	 * @return whether the given level should be expanded based on the given scope
	 */
	private boolean shouldBeExpanded(final ILocation scope, final IInternalHierarchicalMapping mapping, final ILevelInfo expandLevel) {
		// The ALL level always holds a single member, so there is nothing to expand.
		if (expandLevel.getClassificationType() == ILevelInfo.ClassificationType.ALL) {
			return false;
		}
		final int hierarchyIdx = mapping.getHierarchyOrdinal(expandLevel.getHierarchyInfo()) - 1;
		final int levelOrdinal = expandLevel.getOrdinal();

		// Levels beyond the scope depth are not expressed in the location, so they are not
		// expanded.
		if (levelOrdinal >= scope.getLevelDepth(hierarchyIdx)) {
			return false;
		} else {
			final Object coord = scope.getCoordinate(hierarchyIdx, expandLevel.getOrdinal());
			// Only wildcard or collection coordinates need expanding; a single member is already a
			// point.
			return coord == null || coord instanceof Collection<?>;
		}
	}

	private static final class HierarchyExpansionData {
		final IAxisHierarchy hierarchy;

		final int hierarchyOrdinal;

		/**
		 * Path pointing in a specific member of the {@link HierarchyExpansionData#hierarchy}. This path contain only
		 * discriminators on levels not present in {@link HierarchyExpansionData#expandLevels} and <i>should remain
		 * untouched during iteration</i>.
		 */
		final Object[] path;

		/**
		 * An array, containing the levels that <i>remain the same during all iterator lifecycle</i>.
		 */
		final int[] providedLevels;

		/**
		 * An array, containing the levels to expand, sorted in ascending order.
		 */
		final int[] expandLevels;

		/**
		 * Indexes of positions in a {@link IPointLocationBuilder} to put members of the current hierarchy.
		 */
		final int[] rangeCoordIndexes;

		public HierarchyExpansionData(final IAxisHierarchy hierarchy, final int hierarchyOrdinal, final Object[] path, final int[] expandLevels,
			final IPointLocationBuilder builder) {
			this.hierarchy = hierarchy;
			this.hierarchyOrdinal = hierarchyOrdinal;
			this.path = path;
			this.expandLevels = expandLevels;
			this.providedLevels = getProvidedLevels(this.expandLevels, this.path);
			this.rangeCoordIndexes = getRangeCoordIndexes(builder, getOrdinal(), this.expandLevels);
		}

		private int getOrdinal() {
			return hierarchyOrdinal;
		}

		/**
		 * Collects the non-expanded path levels that are wildcards or collections; these are
		 * refreshed from each new base location in resetPath. Both arrays are walked in ascending
		 * order, merge-style.
		 */
		private static int[] getProvidedLevels(int[] expandLevels, Object[] path) {
			final TIntArrayList providedLevels = new TIntArrayList();
			int expandLevelId = 0;
			for (int ordinal = 0; ordinal < path.length; ordinal++) {
				if (expandLevelId >= expandLevels.length || ordinal != expandLevels[expandLevelId]) {
					final Object coord = path[ordinal];
					if (coord == null || coord instanceof Collection<?>) {
						providedLevels.add(ordinal);
					}
				} else {
					// Same level
					expandLevelId++;
				}
			}

			return providedLevels.toArray();
		}

		private static int[] getRangeCoordIndexes(IPointLocationBuilder builder, int hierarchyOrdinal, int[] expandLevels) {
			final int[] rangeCoordIndexes = new int[expandLevels.length];
			for (int expandLevelId = 0; expandLevelId < rangeCoordIndexes.length; expandLevelId++) {
				final int builderCoord = builder.getRangeCoordIndex(hierarchyOrdinal - 1, expandLevels[expandLevelId]);
				// Each expand level is expected to be a range coordinate of the builder, since
				// shouldBeExpanded only keeps wildcard or collection levels.
				assert builderCoord >= 0;
				rangeCoordIndexes[expandLevelId] = builderCoord;
			}
			return rangeCoordIndexes;
		}

		public void resetPath(ILocation location) {
			for (final int lvl: providedLevels) {
				path[lvl] = location.getCoordinate(getOrdinal() - 1, lvl);
			}
		}

		public void putMemberCoordinateInBuilder(final IPointLocationBuilder locationBuilder,
			final IAxisMember member) {
			// Walks from the member up through its ancestors, writing the discriminator of each
			// ancestor whose depth matches an expand level. Deepest levels come first because
			// expandLevels is sorted ascending and is read from the end.
			if (expandLevels.length == 0) {
				return;
			}
			int expandLvlIdx = expandLevels.length - 1;
			IAxisMember ancestor = member;
			while (ancestor != null && expandLvlIdx >= 0) {
				if (ancestor.getDepth() == expandLevels[expandLvlIdx]) {
					locationBuilder.setCoordinate(rangeCoordIndexes[expandLvlIdx], ancestor.getDiscriminator());
					expandLvlIdx--;
				}
				ancestor = ancestor.getParent();
			}
		}
	}
}
