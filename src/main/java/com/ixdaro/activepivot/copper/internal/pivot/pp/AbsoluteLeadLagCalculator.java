package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.measure.Bronze.MemberPath;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisMember;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Calculates the prefetch used to compute lead/lag for a location.
 *
 */
class AbsoluteLeadLagCalculator {

	/** Up to how many expressed members a straightforward method should be used */
	static final int MULTIPLE_MEMBERS_PREFETCH_THRESHOLD = 1000;
	/** Utility class */
	private AbsoluteLeadLagCalculator() {
	}

	/**
	 * Calculates the prefetch of a lead/lag, depending on the context location and the partitioning
	 * context of the query.
	 *
	 * @param location      For example a location with m1 and (m2, m3).
	 * @param queryFilter   For example a filter that forbids (m1, m2)
	 * @param traversalHierarchy For example the m1 hierarchy
	 * @param partitioningLevelOrdinal For example for (p1, p2) it will be 1 if p1 is the first part
	 *                                 of location and p2 the second part
	 * @param distance the signed number of members to shift by
	 * @return The <em>m1</em> prefetch which is either empty, a wildcard or depends on the location.
	 */
	static Optional<PrefetchRequest<MemberMapping>> calculatePrefetch(final ILocation location,
	                                                                  final ICubeFilter queryFilter,
	                                                                  final IAxisHierarchy traversalHierarchy,
	                                                                  final int partitioningLevelOrdinal,
	                                                                  final int distance) {

		// Expressed as a float so that the product of many collection sizes cannot overflow an int
		// before it is compared with the threshold.
		final float expressedCount = computeExpressedMembers(location, traversalHierarchy.getOrdinal() - 1);


		// A negative count means a wildcard level on the traversal hierarchy, so the location
		// already covers every member and is prefetched as it is.
		if (expressedCount < 0) {
			return Optional.of(createWildcardPrefetch(location, queryFilter, traversalHierarchy));
		} else if (expressedCount == 1) {
			return calculateSingleMemberPrefetch(
				location,
				queryFilter,
				traversalHierarchy,
				partitioningLevelOrdinal,
				distance
			);
		} else if (expressedCount <= MULTIPLE_MEMBERS_PREFETCH_THRESHOLD) {
			return calculateMultipleMembersPrefetch(
				location,
				queryFilter,
				traversalHierarchy,
				partitioningLevelOrdinal,
				distance
			);
		} else {
			return Optional.of(createWildcardPrefetch(
				turnToWildcardLocation(location, traversalHierarchy),
				queryFilter,
				traversalHierarchy
			));
		}
	}

	/**
	 * Computes how many members are expressed for the given hierarchy.
	 *
	 * @param location       the location scope of the post processor
	 * @param hierarchyIndex index of the hierarchy
	 * @return the number of expressed members: <br>
	 * &emsp;-1 if a level of the hierarchy is a wildcard <br>
	 * &emsp;1 if a single member is expressed <br>
	 * &emsp;the number of expressed members otherwise
	 */
	private static float computeExpressedMembers(final ILocation location,
	                                             final int hierarchyIndex) {
		// Starts at 1 so that a location whose levels are all single members yields 1. Each
		// collection level multiplies the count: collections of size 3 and 4 give 12. A zero-depth
		// hierarchy also yields 1.
		float expressedMembers = 1;
		final int depth = location.getLevelDepth(hierarchyIndex);
		for (int i = 0; i < depth; i++) {
			final Object coord = location.getCoordinate(hierarchyIndex, i);
			if (coord == null) {
				// Any null level short-circuits, even after collections have been counted.
				return -1;
			} else if (coord instanceof Collection) {
				expressedMembers *= ((Collection<?>) coord).size();
			}
		}
		return expressedMembers;
	}

	private static Optional<PrefetchRequest<MemberMapping>> calculateSingleMemberPrefetch(final ILocation location,
	                                                                                      final ICubeFilter queryFilter,
	                                                                                      final IAxisHierarchy traversalHierarchy,
	                                                                                      final int partitioningLevelOrdinal,
	                                                                                      final int distance) {
		// Only reached when the count is 1, so every level holds a single member and the path is
		// expected to be fully expressed.
		final Object[] memberPath = Objects.requireNonNull(
			LocationUtil.copyPath(location, traversalHierarchy.getOrdinal() - 1),
			() -> "The location does not express any member for the hierarchy "
				+ traversalHierarchy.getHierarchyInfo().getIdentifier()
		);

		// A member denied by the query filter gets no prefetch, even if its shifted member would
		// be allowed.
		if (isMemberAllowedInFilter(queryFilter, traversalHierarchy.getHierarchyInfo(), memberPath)) {
			return findMemberAt(
				traversalHierarchy,
				memberPath,
				partitioningLevelOrdinal,
				distance
			).map(targetMember -> {
					// The member found at the distance is the data source; its value is mapped
					// back to the original member, so the key is the shifted path and the value is
					// the queried path.
					final Object[] sourcePath = targetMember.getObjectPath();


					final MemberMapping mapping = new MemberMapping(
						Map.of(
							MemberPath.of(sourcePath),
							MemberPath.of(memberPath)
						));

					return new PrefetchRequest<>(
						LocationUtil.createModifiedLocation(
							location,
							traversalHierarchy.getHierarchyInfo(),
							sourcePath
						),
						clearFilter(queryFilter, traversalHierarchy),
						new ArrayList<>(),
						mapping
					);
				}
			);
		}
		return Optional.empty();
	}

	/**
	 * Retrieves the {@link IAxisMember} within a hierarchy at a certain distance (relative to a
	 * reference path in that hierarchy).
	 * If there are not enough members, or a partition boundary is reached before the distance is
	 * covered, an empty {@link Optional} is returned.
	 *
	 * @param traversalHierarchy the hierarchy to traverse
	 * @param memberPath the reference path
	 * @param partitioningLevelOrdinal the ordinal of the level of change in partitioning below
	 *                                 which reachable members should be retrieved.
	 * @param distance the signed number of reachable members to jump over
	 * @return the member found at that distance, if any
	 */
	private static Optional<IAxisMember> findMemberAt(final IAxisHierarchy traversalHierarchy,
	                                                  final Object[] memberPath,
	                                                  final int partitioningLevelOrdinal,
	                                                  final int distance) {
		// The iterator runs forward for a positive distance and backward otherwise. The loop then
		// takes |distance| steps, so the returned member is |distance| positions away.
		final Iterator<? extends IAxisMember> memberIterator = ((IInternalAxisHierarchy) traversalHierarchy).membersIteratorFrom(
			memberPath,
			distance > 0
		);
		IAxisMember current = null;
		// Any step that runs out of members or leaves the partition aborts the whole shift. A
		// partial shift is never returned.
		for (int i = 0; i < Math.abs(distance); i++) {
			if (!memberIterator.hasNext()) {
				return Optional.empty();
			}
			final IAxisMember next = memberIterator.next();
			if (!isSamePartition(memberPath, next, partitioningLevelOrdinal)) {
				// the member we found reached a partition boundary
				return Optional.empty();
			}
			current = next;
		}
		// A distance of 0 never enters the loop and yields an empty result, not the member itself.
		return Optional.ofNullable(current);
	}

	private static boolean isSamePartition(final Object[] sourcePath,
	                                       final IAxisMember candidateMember,
	                                       final int partitioningLevelOrdinal) {
		// A negative ordinal means no partitioning: every member counts as reachable.
		if (partitioningLevelOrdinal < 0) {
			return true;
		}
		// A partitioning level at or below the depth of the source path cannot be compared, so
		// every candidate is treated as crossing a boundary.
		if (partitioningLevelOrdinal >= sourcePath.length) {
			return false;
		}
		IAxisMember ancestor = AxisMember.getAncestorAtDepth(candidateMember, partitioningLevelOrdinal);
		for (int i = partitioningLevelOrdinal; i >= 0; --i) {
			if (!Objects.equals(sourcePath[i], ancestor.getDiscriminator())) {
				return false;
			}
			ancestor = ancestor.getParent();
		}
		return true;
	}

	/**
	 * Checks if a member is allowed in a filter: if it is globally denied, then the member is
	 * forbidden, otherwise it is allowed.
	 *
	 * @param queryFilter         the filter to apply
	 * @param traversalHierarchy  the hierarchy in which to read the member
	 * @param memberPath          the path of the location to check
	 * @return whether the member is allowed in the filter
	 */
	static boolean isMemberAllowedInFilter(final ICubeFilter queryFilter,
	                                       final IHierarchyInfo traversalHierarchy,
	                                       Object[] memberPath) {
		// An unrestricted hierarchy allows every member without consulting the subcube.
		if (queryFilter.isHierarchyRestricted(traversalHierarchy.getIdentifier())) {
			final ISubCubeProperties subcube = CubeFilter.getUnderlyingSubCube(queryFilter);
			final Location singleHierarchyLocation = new Location(new Object[][]{memberPath});
			// first slot reserved for measures, 2nd slot for the hierarchy
			final List<IHierarchyInfo> hierarchies = Arrays.asList(null, traversalHierarchy);
			// Any non-negative grant result is taken as allowed; only a negative result denies the
			// member.
			return subcube.isLocationGranted(
				hierarchies,
				singleHierarchyLocation
			) >= 0;
		}
		return true;
	}

	private static Optional<PrefetchRequest<MemberMapping>> calculateMultipleMembersPrefetch(final ILocation location,
	                                                                                         final ICubeFilter queryFilter,
	                                                                                         final IAxisHierarchy traversalHierarchy,
	                                                                                         final int partitioningLevelOrdinal,
	                                                                                         final int distance) {
		final int hierarchyIdx = traversalHierarchy.getOrdinal() - 1;
		final int levelDepth = location.getLevelDepth(hierarchyIdx);
		final Map<MemberPath, MemberPath> valueMapping = new HashMap<>();
		// Configured without pre-filtering and with post-filtering: source points are shifted
		// whatever the filter says, but targets the filter denies are dropped.
		final DynamicMapping mapping = new DynamicMapping(
			traversalHierarchy,
			queryFilter,
			partitioningLevelOrdinal,
			distance,
			false,
			true
		);
		expandLocation(location, hierarchyIdx,
			path -> {
				final MemberPath memberPath = MemberPath.of(path);
				// Keyed by target path, so if two sources shift to the same target, the last one
				// expanded wins.
				mapping.shiftPoint(memberPath).ifPresent(targetPath -> valueMapping.put(targetPath, memberPath));
			}
		);
		// When no expressed member has a reachable target, no prefetch is issued at all.
		if (valueMapping.isEmpty()) {
			return Optional.empty();
		}
		final Object[] modifiedPath = new Object[levelDepth];
		// Builds one location covering every target: a level where all targets agree keeps a
		// single value, and otherwise takes the list of distinct values. That location can be a
		// superset of the targets, for example the cross product of (a, x) and (b, y) with four
		// points; only the mapped paths are used.
		for (int i = 0; i < levelDepth; i++) {
			final int depth = i;
			final List<Object> distinctValues = valueMapping.keySet()
				.stream()
				.map(path -> path.getPath()[depth])
				.distinct()
				.toList();
			if (distinctValues.size() == 1) {
				modifiedPath[i] = distinctValues.getFirst();
			} else {
				modifiedPath[i] = distinctValues;
			}
		}
		final ICubeFilter clearedFilter = clearFilter(queryFilter, traversalHierarchy);
		return Optional.of(new PrefetchRequest<>(
			LocationUtil.createModifiedLocation(
				location,
				hierarchyIdx,
				modifiedPath
			),
			clearedFilter,
			new ArrayList<>(),
			new MemberMapping(valueMapping)
		));
	}

	/**
	 * The traversal hierarchy is removed from the filter, so the prefetch can read members that
	 * the query itself excludes.
	 */
	private static ICubeFilter clearFilter(final ICubeFilter queryFilter,
	                                       final IAxisHierarchy traversalHierarchy) {
		return queryFilter.edit().clear(traversalHierarchy.getHierarchyInfo().getIdentifier()).build();
	}

	private static void expandLocation(
		final ILocation location,
		final int hierarchyIndex,
		final Consumer<Object[]> action
	) {
		final int levelDepth = location.getLevelDepth(hierarchyIndex);
		final Object[] currentPath = new Object[levelDepth];
		expandLocation(location, hierarchyIndex, 0, currentPath, action);
	}

	private static void expandLocation(
		final ILocation location,
		final int hierarchyIndex,
		final int levelIdx,
		final Object[] currentPath,
		final Consumer<Object[]> action
	) {
		// Each complete path is handed over as a copy, because the working array is overwritten as
		// the recursion continues.
		if (levelIdx == currentPath.length) {
			action.accept(Arrays.copyOf(currentPath, currentPath.length));
		} else {
			final Object coord = location.getCoordinate(hierarchyIndex, levelIdx);
			// Enumerates the cartesian product of collection levels in depth order. An empty
			// collection at any level yields no paths.
			switch (coord) {
				// Callers only expand once the expressed count is non-negative, which rules out
				// wildcards; this guards any other use.
				case null ->
					throw new NullPointerException("Cannot expand a location with wildcards. Get one for hierarchy index "
						+ hierarchyIndex
						+ " level index "
						+ levelIdx);
				case Collection<?> collection -> {
					for (Object item : collection) {
						currentPath[levelIdx] = item;
						expandLocation(location, hierarchyIndex, levelIdx + 1, currentPath, action);
					}
				}
				default -> {
					currentPath[levelIdx] = coord;
					expandLocation(location, hierarchyIndex, levelIdx + 1, currentPath, action);
				}
			}
		}
	}

	private static PrefetchRequest<MemberMapping> createWildcardPrefetch(final ILocation location,
	                                                                     final ICubeFilter queryFilter,
	                                                                     final IAxisHierarchy traversalHierarchy) {
		// A null mapping marks a wildcard prefetch: no per-member mapping is available, so the
		// lead/lag has to be resolved at evaluation time.
		return new PrefetchRequest<>(location, clearFilter(queryFilter, traversalHierarchy), new ArrayList<>(), null);
	}

	private static ILocation turnToWildcardLocation(final ILocation location,
	                                                final IAxisHierarchy traversalHierarchy) {
		// A path of all nulls makes every level of the traversal hierarchy a wildcard.
		final Object[] newPath = new Object[location.getLevelDepth(traversalHierarchy.getOrdinal() - 1)];
		if (HierarchiesUtil.isAllMember(traversalHierarchy)) {
			// With an "AllMember" root, the first level must keep that member rather than become a
			// wildcard.
			newPath[0] = "AllMember";
		}
		return LocationUtil.createModifiedLocation(location, traversalHierarchy.getHierarchyInfo(), newPath);
	}

	/**
	 * Creates a mapper using the hierarchy index and levels from the {@link IPointLocationBuilder}.
	 *
	 * @param traversalHierarchy the hierarchy of interest
	 * @param source             the location where to retrieve the target levels
	 * @return a new location mapper
	 */
	public static LocationMapper createLocationMapper(final IAxisHierarchy traversalHierarchy,
	                                                  final IPointLocationBuilder source) {
		final int depth = source.getScope().getLevelDepth(traversalHierarchy.getOrdinal() - 1);
		final ArrayList<Integer> coordinatesToMap = new ArrayList<>(depth);
		for (int i = 0; i < depth; i++) {
			// Only range levels, those with a non-negative coordinate index in the builder, are
			// mapped; single-valued levels are flagged with -1 and left as they are.
			final int rangeIdx = source.getRangeCoordIndex(traversalHierarchy.getOrdinal() - 1, i);
			coordinatesToMap.add(rangeIdx >= 0 ? rangeIdx : -1);
		}
		return new LocationMapper(
			traversalHierarchy.getOrdinal() - 1,
			coordinatesToMap
		);
	}

	/**
	 * Creates a mapper dynamically from a source location to a restriction of that source location
	 * through a lead/lag function.
	 *
	 * @param traversalHierarchy       the hierarchy of interest
	 * @param partitioningLevelOrdinal the level ordinal below which members should be considered
	 *                                 reachable
	 * @param distance                 the number of members to shift by
	 * @param template                 the template of the source location
	 * @param queryFilter              the query filter
	 * @return a new dynamic mapper
	 */
	public static DynamicMapper createDynamicMapping(final IAxisHierarchy traversalHierarchy,
	                                                 final int partitioningLevelOrdinal,
	                                                 final int distance,
	                                                 final IPointLocationBuilder template,
	                                                 final ICubeFilter queryFilter) {
		return new DynamicMapper(
			new DynamicMapping(
				traversalHierarchy,
				queryFilter,
				partitioningLevelOrdinal,
				distance,
				false,
				true
			),
			createLocationMapper(traversalHierarchy, template)
		);
	}

	/**
	 * Collects the range levels of the location into {@code partitioningLevels}, then removes the
	 * levels of the traversal hierarchy that are below the partitioning level.
	 *
	 * @param traversalHierarchy       The hierarchy on which the traversal is done
	 * @param partitioningLevel        The partitioning level on which the query is partitioned
	 * @param hierarchies              the hierarchies of the location
	 * @param location                 the point from which the partitioning is to be fetched
	 * @param partitioningLevels       the collection in which the partitioning levels will be
	 *                                 added.
	 */
	public static void setPartitioningLevels(final IHierarchyInfo traversalHierarchy,
	                                         final ILevelInfo partitioningLevel,
	                                         final List<? extends IHierarchy> hierarchies,
	                                         final ILocation location,
	                                         final Collection<ILevelInfo> partitioningLevels) {
		final int partitionByLvlOrdinal = partitioningLevel == null ? -1 : partitioningLevel.getOrdinal();
		InternalLocationUtil.computeRangeLevels(
			location,
			hierarchies,
			null,
			() -> partitioningLevels
		);
		// Remove the traversal hierarchy levels below partitioning level
		final int traversalHierarchyOrdinal = traversalHierarchy.getOrdinal();
		// Traversal hierarchy levels deeper than the partitioning level are not partition keys,
		// because the traversal moves along them. With no partitioning level (-1), every traversal
		// hierarchy level is removed.
		partitioningLevels.removeIf(
			level -> level.getHierarchyInfo().getOrdinal() == traversalHierarchyOrdinal &&
				partitionByLvlOrdinal
					< level.getOrdinal()
		);
	}

	/**
	 * Check if the traversal can be distributed on the partition key.
	 * <p>It cannot be distributed on the partition key if the lead/lag hierarchy is present in the
	 * partition key (e.g. as a partial range).
	 *
	 * @param traversalHierarchy    the hierarchy of interest
	 * @param location              the position context of interest
	 * @param distributionLevels    the levels of interest
	 * @return whether every distribution level is expressed in {@code location} and none of them
	 * belongs to the traversal hierarchy
	 */
	public static boolean canBeDistributed(final IHierarchyInfo traversalHierarchy,
	                                       final ILocation location,
	                                       final Collection<ILevelInfo> distributionLevels) {
		final int traversalHierarchyOrdinal = traversalHierarchy.getOrdinal();
		// Any distribution level that is not expressed in the location, or that belongs to the
		// traversal hierarchy, prevents distribution. An empty collection allows it.
		return distributionLevels
			.stream()
			.allMatch(
				level -> LocationUtil.isAtOrBelowLevel(location, level) &&
					level.getHierarchyInfo().getOrdinal() != traversalHierarchyOrdinal
			);
	}

	record MemberMapping(Map<MemberPath, MemberPath> mapping) {
	}

	@RequiredArgsConstructor
	static class DynamicMapping {
		private static final MemberPath NO_TARGET = MemberPath.of();

		private final IAxisHierarchy traversalHierarchy;
		private final ICubeFilter queryFilter;
		private final int partitioningLevelOrdinal;
		private final int distance;
		private final boolean preFiltered;
		private final boolean postFiltered;
		private final Map<MemberPath, MemberPath> mapping = new HashMap<>();

		/**
		 * Reads the whole traversal hierarchy path of the point. A missing path is an error, not
		 * an empty result.
		 */
		public Optional<MemberPath> shiftPoint(final ILocation currentPoint) {
			final Object[] memberPath = Objects.requireNonNull(
				LocationUtil.copyPath(currentPoint, traversalHierarchy.getOrdinal() - 1),
				() -> "The location does not express any member for the hierarchy "
					+ traversalHierarchy.getHierarchyInfo().getIdentifier()
			);
			return shiftPoint(MemberPath.of(memberPath));
		}

		public Optional<MemberPath> shiftPoint(final MemberPath memberPath) {
			// Pre-filtering skips the traversal entirely for sources the filter denies. Such
			// denied sources are never cached.
			if (preFiltered && !isMemberAllowedInFilter(queryFilter, traversalHierarchy.getHierarchyInfo(), memberPath.getPath())) {
				return Optional.empty();
			}
			// Results are cached per source path, including misses stored as NO_TARGET, so a
			// repeated point never traverses the hierarchy again. The identity comparison below
			// depends on NO_TARGET being the single shared sentinel instance.
			final MemberPath targetPath = mapping.computeIfAbsent(
				memberPath,
				path -> findMemberAt(
					traversalHierarchy,
					path.getPath(),
					partitioningLevelOrdinal,
					distance
				)
					.map(IAxisMember::getObjectPath)
					.map(MemberPath::of)
					.orElse(NO_TARGET)
			);
			if (targetPath == NO_TARGET) {
				return Optional.empty();
			}
			if (!postFiltered) {
				return Optional.of(targetPath);
			} else if (isMemberAllowedInFilter(queryFilter, traversalHierarchy.getHierarchyInfo(), targetPath.getPath())) {
				return Optional.of(targetPath);
			} else {
				// Overwrites the cached target, so later calls for the same source return empty
				// without checking the filter again.
				mapping.put(memberPath, NO_TARGET);
				return Optional.empty();
			}
		}
	}

	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	static class DynamicMapper {
		private final DynamicMapping mapping;
		private final LocationMapper mapper;

		/**
		 * Returns false without touching the target builder when no shifted member exists, so the
		 * builder's content is meaningful only after a true result.
		 */
		public boolean shiftPoint(final IPointLocationReader currentPoint,
		                          final IPointLocationBuilder targetPoint) {
			final MemberPath targetPath = mapping.shiftPoint(currentPoint).orElse(null);
			if (targetPath == null) {
				return false;
			}
			// Copies every coordinate first, then overwrites only the range levels of the
			// traversal hierarchy with the shifted path.
			targetPoint.setCoordinatesFrom(currentPoint);
			mapper.rewriteHierarchyCoordinate(targetPoint, targetPath.getPath());
			return true;
		}
	}

	/**
	 * Mapper modifying part of a location.
	 *
	 */
	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	static class LocationMapper {

		private final int hierarchyIdx;
		private final List<Integer> coordinatesToMap;

		/**
		 * Update the location with the mapping.
		 *
		 * @param mapping
		 * 		The mapping used to shift the location.
		 * @param location
		 * 		The location to shift.
		 * @param template
		 * 		The template of the target location.
		 * @return true if a mapping was found; false otherwise.
		 */
		public boolean rewriteHierarchyCoordinate(final MemberMapping mapping, final IPointLocationReader location, final IPointLocationBuilder template) {
			final Object[] currentPath = LocationUtil.copyPath(location, hierarchyIdx);
			// A source path missing from the mapping means it has no shifted member, and the
			// template is left unchanged.
			final MemberPath targetPath = mapping.mapping.get(MemberPath.of(currentPath));
			if (targetPath == null) {
				return false;
			}
			return rewriteHierarchyCoordinate(template, targetPath.getPath());
		}

		/**
		 * Rewrites the restricted hierarchy in a location.
		 *
		 * @param template   the existing location to be modified
		 * @param targetPath the path of the target location
		 * @return always true
		 */
		public boolean rewriteHierarchyCoordinate(final IPointLocationBuilder template,
		                                          final Object[] targetPath) {
			// Position i in the list corresponds to level i of the target path, so the target path
			// must be at least as deep as the list.
			for (int i = 0; i < coordinatesToMap.size(); i++) {
				final int coordIdx = coordinatesToMap.get(i);
				if (coordIdx >= 0) {
					template.setCoordinate(coordIdx, targetPath[i]);
				}
			}

			return true;
		}
	}

}
