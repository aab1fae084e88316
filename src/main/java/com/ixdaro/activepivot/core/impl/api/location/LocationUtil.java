package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.HierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.LocationBuilder;
import com.ixdaro.activepivot.core.impl.private_.location.ModifiedLocation;
import com.ixdaro.activepivot.core.impl.private_.location.PartialExpandIteratorWithHierarchies;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * Utility class, used to compute {@link ModifiedLocation}s.
 */
public final class LocationUtil {

	private LocationUtil() {
		super();
	}

	/**
	 * Efficient sub-location generator on a given parent location, given a hierarchy in that location.
	 * <p>
	 * <ul>
	 * <li>If the hierarchy does not intersect the location, this method returns the empty iterator.</li>
	 * <li>If the hierarchy is fully included into the location without range coordinates, this method returns the
	 * empty iterator.</li>
	 * </ul>
	 *
	 * <p>
	 * {@link #partialExpand(ILocation, List, List)} could be used to achieve the same result, and more.
	 *
	 * @param hierarchyInfo
	 *            the hierarchy metadata chosen to generate each children
	 *
	 * @param parentLocation
	 *            the location to expand
	 *
	 *
	 * @return the locations can be expanded
	 */
	public static Iterator<ILocation> childrenLocationIterator(
			final IAxisHierarchy hierarchyInfo,
			final ILocation parentLocation) {

		// Hierarchy ordinals in the info objects are one higher than the hierarchy indices used by
		// locations, so ordinal 1 maps to index 0. The same shift is applied everywhere an
		// IHierarchyInfo is turned into an index in this class.
		final int hierarchyIdx = hierarchyInfo.getOrdinal() - 1;

		// Fast checks and reads for extended use of this method.
		if (hierarchyIdx < 0 || hierarchyIdx >= parentLocation.getHierarchyCount()) {
			throw new IllegalArgumentException("Invalid hierarchy " + hierarchyInfo
					+ " for children location computation.");
		}
		final int levelDepth = parentLocation.getLevelDepth(hierarchyIdx);
		// A location already at the deepest level of the hierarchy has no children to generate.
		if (levelDepth >= hierarchyInfo.getLevels().size()) {
			return Collections.emptyIterator();
		} else {
			final Object[] parentKey = new Object[levelDepth];
			for (int l = 0; l < levelDepth; l++) {
				parentKey[l] = parentLocation.getCoordinate(hierarchyIdx, l);
				// Children can only be enumerated under a single concrete member, so a null or
				// collection coordinate anywhere in the path is rejected instead of being
				// expanded.
				if (isRangeMember(parentKey[l])) {
					throw new IllegalArgumentException(
							"Cannot compute children locations because the hierarchy path at " + hierarchyIdx
									+ " is range in " + parentLocation);
				}
			}
			// A fully concrete path identifies at most one member. An empty result means the path
			// does not exist in the hierarchy, so no children are produced.
			final List<? extends IAxisMember> parentMembers = hierarchyInfo.retrieveMembers(parentKey);
			assert parentMembers.size() <= 1 : Arrays.toString(parentKey);
			if (parentMembers.isEmpty()) {
				return Collections.emptyIterator();
			}

			// Ready for iteration
			// Create a location pattern restricted to this hierarchy.
			final boolean[][] pattern = new boolean[parentLocation.getHierarchyCount()][];
			pattern[hierarchyIdx] = new boolean[levelDepth + 1];
			Arrays.fill(pattern[hierarchyIdx], false);
			// The single true entry marks the one coordinate to fill, placed just below the parent
			// path. Each generated location therefore has depth levelDepth + 1 on this hierarchy,
			// with the prefix copied from the parent.
			pattern[hierarchyIdx][levelDepth] = true;
			final ILocationPattern locationPattern = parentLocation.createPattern(pattern);

			final IAxisMember parentMember = parentMembers.get(0);
			final Iterator<? extends IAxisMember> it = hierarchyInfo.getChildrenIterator(parentMember);

			return new Iterator<>() {
				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public ILocation next() {
					final IAxisMember child = it.next();
					// The array has exactly one element because the pattern has exactly one true
					// slot.
					return locationPattern.generate(new Object[]{child.getDiscriminator()});
				}
			};
		}
	}

	/**
	 * <p>
	 * When the drillup would overtake to existing level, it's the parent location that will be presented.
	 *
	 * @param location
	 *            the location to apply a drillup on
	 * @param hierarchiesAndSkippedLevels
	 *            the hierarchy to drill up and the number of levels to skip for the new location. Each int[] contains
	 *            at index 0 the index of a hierarchy and at index 1 the degree of the drillup to apply on this
	 *            hierarchy.
	 * @param dropTheLocationIfNoParent
	 *            if flag is true, method will return null if the location is already a the top of the wanted hierarchy
	 * @return the new instance almost similar to the original, but with some level removed (up on the hierarchy)
	 */
	public static ILocation drillupLocation(
			final ILocation location,
			final int[][] hierarchiesAndSkippedLevels,
			final boolean dropTheLocationIfNoParent) {
		final List<Object[]> parentCoordinates = new ArrayList<>();
		final List<Integer> modifiedCoordinates = new ArrayList<>();
		for (final int[] hierarchiesAndSkippedLevel : hierarchiesAndSkippedLevels) {
			final int hierarchyIdx = hierarchiesAndSkippedLevel[0];
			int drillupNb = hierarchiesAndSkippedLevel[1];
			final int hierarchyCount = location.getHierarchyCount();
			// The depth is read before the index is validated, so an out-of-range index fails
			// inside getLevelDepth rather than reaching the check below.
			final int levelDepth = location.getLevelDepth(hierarchyIdx);
			if (hierarchyIdx < 0 || hierarchyIdx >= hierarchyCount) {
				throw new IllegalArgumentException(
						"Hierarchy index " + hierarchyIdx + " is not valid for location " + location);
			}

			// Drilling up by the full depth or more would leave nothing on the hierarchy. The call
			// either returns null or clamps the drill-up so one coordinate remains. For example,
			// with depth 3 and a drill-up of 5, the result is clamped to 2 and keeps a path of
			// length 1.
			if (drillupNb >= levelDepth) {
				if (dropTheLocationIfNoParent) {
					return null;
				} else {
					drillupNb = levelDepth - 1;
				}
			}
			// With depth 0 or 1 there is nothing to remove after clamping, so the hierarchy is
			// left untouched and not recorded as modified.
			if (levelDepth > 1) {
				final Object[] parentCoordsOnHierarchy = new Object[levelDepth - drillupNb];
				for (int l = 0; l < levelDepth - drillupNb; l++) {
					parentCoordsOnHierarchy[l] = location.getCoordinate(hierarchyIdx, l);
				}
				parentCoordinates.add(parentCoordsOnHierarchy);
				modifiedCoordinates.add(hierarchyIdx);
			}
		}
		// Returns the same instance, not a copy, when no hierarchy needed to change.
		if (modifiedCoordinates.isEmpty()) {
			return location;
		}
		final int[] hierarchyIndices = new int[modifiedCoordinates.size()];
		Arrays.setAll(hierarchyIndices, modifiedCoordinates::get);
		return createModifiedLocation(location, hierarchyIndices, parentCoordinates.toArray(new Object[0][]));
	}

	/**
	 * Checks if a given discriminator, being of various possible types, matches another given discriminator.
	 *
	 * @param scope      the discriminator {@link Object} that matches (all or) the discriminator {@link Object}s that represents a selection
	 * @param coordinate the discriminator {@link Object} that has to be tested.
	 * @return true if <code>coordinate</code> is inside <code>scope</code>.
	 */
	public static boolean doesCoordinateBelongToScope(final Object scope, final Object coordinate) {
		if (scope == null) {
			// Any coordinate is included into the null discriminator
			return true;
		}

		// A collection scope is a set of allowed members. A collection coordinate belongs to it
		// only if every one of its members is in the scope. A null coordinate stands for all
		// members and so never fits inside a finite set.
		if (scope instanceof Collection<?>) {
			final Collection<?> scopeDiscriminators = (Collection<?>) scope;
			if (coordinate == null) {
				return false;
			} else if (coordinate instanceof Collection<?>) {
				final Collection<?> coordinateDiscriminators = (Collection<?>) coordinate;
				return scopeDiscriminators == coordinateDiscriminators || scopeDiscriminators
						.containsAll(coordinateDiscriminators);
			} else {
				return scopeDiscriminators.contains(coordinate);
			}
		} else {
			// A non-collection scope matches only an equal coordinate. A null or collection
			// coordinate never matches a single member, unless it equals the scope object.
			return scope == coordinate || scope.equals(coordinate);
		}
	}

	/**
	 * Generates the {@link ILocation} resulting from the expansion of a given {@link ILocation} that only matches some
	 * of its hierarchies, which is used to describe more specifically the contents of the ActivePivot cube at this
	 * location. If the given {@link ILocation} does not match the hierarchies, it is expanded nevertheless until it
	 * matches the hierarchies, to finally return a list of {@link ILocation}s that each match the given list of
	 * {@link IHierarchy}.
	 * <p>
	 * Expansion is supported only for the List of levels and hierarchies given as an argument. For instance: the pair
	 * location = (0·0·0f) and hierarchies = (Year) will produce one generated location per year: (<i>year</i>·0·0f).
	 * <br/>
	 * When there are several levels defined in the considered hierarchies, all the levels are considered for expansion.
	 * This means that if the preceding given pair also defines Quarter and Month levels, the generated locations would
	 * be all the existing months for each day, in each month, in each year: (<i>year</i>·<i>quarter</i>·<i>month</i>).
	 * If we want it to stay at the year level the Quarter and Month levels must be added to the region. This can be done
	 * by creating a range member on the level with null value: (0·[Quarter=null]·[Month=null]·0f) or (0·[Month=null]·0f)
	 * <p>
	 * The number of locations generated depends on the number of levels in the location, the number of positions in the
	 * dictionaries of the corresponding levels and the number of hierarchies given in argument. The order of generation
	 * is not by definition guaranteed by this method, including if it happens to be currently approximately ordered in
	 * the order of instantiations of the destination space.
	 *
	 * @param location   the {@link ILocation} to expand
	 * @param expansionLevels The {@link ILevelInfo levels} to expand
	 * @param hierarchies the {@link IHierarchy hierarchies} to expand
	 *
	 *
	 * @return an {@link Iterator} on the expanded {@link ILocation} that only matches the given hierarchies, for all
	 *         combinations of the members they contain. Locations are unique by definition, and are generated with the
	 *         hierarchy which are exclusively present in the <code>location</code> and <code>expansionLevels</code> argument.
	 *         In other words, if the <code>location</code> predates a subset of the hierarchies given as arguments, the
	 *         returned {@link ILocation expanded locations} may have more coordinates on the non-predating hierarchies
	 *         within the given arguments, depending on the content of those hierarchies.
	 *         <p>
	 *         Note that even when all (or part of) the hierarchies given as argument are already predated in the
	 *         <code>location</code>, the order is not guaranteed, including if it happens to be currently approximately
	 *         ordered in the order of instantiations of the destination space. For instance, if the <code>location</code>
	 *         hierarchy order is A·B·C and the <code>hierarchies</code> list is A·C·B, the resulting {@link ILocation}s
	 *         hierarchy order may all be differently ordered as any of the following examples: (<i>B</i>·A·C) /
	 *         (<i>C</i>·A·B) / (<i>A</i>·B·C) / (<i>B</i>·A·C) / etc.
	 */
	public static Iterator<ILocation> partialExpand(@NonNull final ILocation location,
	                                                @NonNull final List<? extends ILevelInfo> expansionLevels,
	                                                @NonNull final List<? extends IHierarchy> hierarchies) {
		return new PartialExpandIteratorWithHierarchies(location, expansionLevels, hierarchies);
	}

	/**
	 * Iterator over the intersection of given {@link ILocation} and every existing point of the cube, including the given
	 * {@link ILocation} range levels.
	 *
	 * @param location This location is intersected with all existing locations in the cube.
	 * @param pivot    A datacube to explore
	 *
	 * @return An iterator over the intersection between the given {@link ILocation} and all existing points in
	 *         the cube
	 */
	public static Iterator<IPointLocationReader> expandRangeLevels(@NonNull final ILocation location, @NonNull final IActivePivot pivot) {
		final ILocation cleansedLocation = InternalLocationUtil.cleanseLocation(location,
				pivot.getHierarchicalMapping(),
				false);

		final List<ILevelInfo> levelsToExpand = computeRangeLevels(
				cleansedLocation,
				pivot.getHierarchies(),
				ArrayList::new);

		// The range-level list is never null here, because ArrayList::new always supplies a list.
		// The null guard only protects against other suppliers.
		return InternalLocationUtil.expand(
				cleansedLocation,
				pivot.getHierarchicalMapping(),
				levelsToExpand == null ? Collections.emptyList() : levelsToExpand,
				pivot.getHierarchies());
	}

	/**
	 * Adds the levels of the given <code>hierInfos</code> that are range to the given <code>result</code> list.
	 * <p>
	 * Null coordinates and Collection coordinates are considered as range members.
	 *
	 * @param location      given location
	 * @param hierInfos     restriction of the hierarchies to explore. Can be null, in which case, all the hierarchies of
	 *                      the location will be considered.
	 * @param result        list where range levels will be added. Must not be null
	 */
	public static void addRangeLevels(
			final ILocation location,
			final List<? extends IHierarchy> hierInfos,
			@NonNull final Collection<ILevelInfo> result) {
		computeRangeLevels(location, hierInfos, () -> result);
	}

	/**
	 * Computes the hierarchies and levels in range in a given {@link ILocation}, and
	 * add it to the given list.
	 * <p>
	 * Null coordinates and Collection coordinates are considered as range members.
	 *
	 * @param location           given location
	 * @param hierInfos          restriction of the hierarchies to explore. Can be null, in which case, all the hierarchies of
	 *                           the location will be considered.
	 * @param rangeLevelsSupplier supplies the list where the ranged {@link ILevelInfo} will be added
	 * @param                    <T> kind of list
	 *
	 * @return a collection containing all the {@link ILevelInfo} in the {@link ILocation} that have null or range coordinates
	 */
	public static <T extends Collection<ILevelInfo>> T computeRangeLevels(
			final ILocation location,
			final List<? extends IHierarchy> hierInfos,
			final Supplier<? extends T> rangeLevelsSupplier) {
		return InternalLocationUtil.computeRangeLevels(location, hierInfos, null, rangeLevelsSupplier);
	}

	/**
	 * Browses the given {@link ILocation} to find the range coordinates on it.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param location to browse
	 * @return array of the position of the coordinates in range.
	 *         In the returned array, each element consists in 2 integers: [0] is the hierarchy index [1] is the
	 *         level index of the coordinate which is in range.
	 */
	public static int[][] computeRangeCoordinates(final ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); lvlIdx++) {
				final Object coord = location.getCoordinate(hierIdx, lvlIdx);
				if (isRangeMember(coord)) {
					rangeCoords.add(new int[]{hierIdx, lvlIdx});
				}
			}
		}
		return rangeCoords.toArray(new int[rangeCoords.size()][]);
	}

	/**
	 * Browses a given {@link ILocation} to find the range coordinates on it. Will fill an array of range coordinates in the {@link IHierarchicalMapping}.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param location to browse
	 * @param mapping a mapping
	 * @return array of the positions in the mapping of the range coordinates.
	 */
	public static int[] computeRangeCoordsForMapping(
			final ILocation location,
			final IHierarchicalMapping mapping
	) {
		final int length = mapping.getCoordinateCount();
		int rangeCoords = 0;
		final int[] rangeCoordsForMapping = new int[length];

		for (int i = 0; i < length; i++) {
			// Mapping hierarchy indices are one higher than location indices, as with ordinals.
			final int d = mapping.getHierarchyIndex(i) - 1;
			final int l = mapping.getLevelIndex(i);
			// Levels deeper than the location's path on that hierarchy are skipped, so they are
			// never reported as range.
			if (location.getLevelDepth(d) > l) {
				final Object coordinate = location.getCoordinate(d, l);
				if (isRangeMember(coordinate)) {
					// Matches are packed at the front in mapping order, and the unused tail is cut
					// off below. Because i increases, the result is already sorted.
					rangeCoordsForMapping[rangeCoords++] = i;
				}
			}
		}
		return Arrays.copyOf(rangeCoordsForMapping, rangeCoords);
	}

	/**
	 * Browses a given {@link ILocationPattern} to find the range coordinates on it. Will fill an array of range coordinates in the {@link IHierarchicalMapping}.
	 * <p>
	 * In <code>pattern</code>, mermbers in range are specified with <code>true</code>.
	 *
	 * @param pattern to browse
	 * @param mapping a mapping
	 * @return the sorted array of the positions in the mapping of the range coordinates, without filler.
	 */
	public static int[] computeRangeCoordsForMapping(
			final ILocationPattern pattern,
			final IHierarchicalMapping mapping
	) {
		final int numRangeCoords = pattern.getPatternCount();
		final int[] rangeCoordsForMapping = new int[numRangeCoords];

		for (int i = 0; i < numRangeCoords; i++) {
			final int patternHier = pattern.getHierarchy(i);
			final int patternLvl = pattern.getLevel(i);
			// The pattern works with location indices while the mapping expects ordinals, hence
			// the + 1.
			rangeCoordsForMapping[i] = mapping.getCoordinate(patternHier + 1, patternLvl);
		}
		// Pattern order need not follow mapping order, so the result is sorted to keep the same
		// contract as the ILocation overload.
		Arrays.sort(rangeCoordsForMapping);
		return rangeCoordsForMapping;
	}

	/**
	 * Browses the given {@link ILocation} to find the range coordinate on all hierarchies, except the given exclude
	 * hierarchy.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param excludeHier hierarchy to exclude.
	 * @param location    to browse
	 * @return array of the position of the coordinates in range.
	 *         In the returned array, each element consists in 2 integers: [0] is the hierarchy index [1] is the
	 *         level index of the coordinate which is in range.
	 */
	public static int[][] computeRangeCoordsOutsideHierarchy(
			final IHierarchyInfo excludeHier,
			final ILocation location) {
		return computeRangeCoordsOutsideHierarchy(excludeHier.getOrdinal() - 1, location);
	}

	/**
	 * Browses the given {@link ILocation} to find the range coordinate on all hierarchies, except the given exclude
	 * hierarchy.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param hierIdx  hierarchy index to exclude.
	 * @param location to browse
	 * @return array of the position of the coordinates in range.
	 *         In the returned array, each element consists in 2 integers: [0] is the hierarchy index [1] is the
	 *         level index of the coordinate which is in range.
	 */
	public static int[][] computeRangeCoordsOutsideHierarchy(
			final int hierIdx,
			final ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		for (int d = 0; d < location.getHierarchyCount(); d++) {
			if (d == hierIdx) {
				continue;
			}
			for (int l = 0; l < location.getLevelDepth(d); l++) {
				final Object coordinate = location.getCoordinate(d, l);
				if (coordinate == null || coordinate instanceof Collection) {
					rangeCoords.add(new int[]{d, l});
				}
			}
		}
		return rangeCoords.toArray(new int[rangeCoords.size()][]);
	}

	/**
	 * Browses the given {@link ILocation} to find the range coordinate on a given hierarchy.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param targetedHier hierarchy to target.
	 * @param location     to browse
	 * @return array of the position of the coordinates in range.
	 *         In the returned array, each element consists in 2 integers: [0] is the hierarchy index [1] is the
	 *         level index of the coordinate which is in range.
	 */
	public static int[][] computeRangeCoordsOnHier(
			final IHierarchyInfo targetedHier, final ILocation location) {
		return computeRangeCoordsOnHier(targetedHier.getOrdinal() - 1, location);
	}

	/**
	 * Browses the given {@link ILocation} to find the range coordinate on a given hierarchy.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param targetedHierIdx hierarchy index to target.
	 * @param location        to browse
	 * @return array of the position of the coordinates in range.
	 *         In the returned array, each element consists in 2 integers: [0] is the hierarchy index [1] is the
	 *         level index of the coordinate which is in range.
	 */
	public static int[][] computeRangeCoordsOnHier(
			final int targetedHierIdx, final ILocation location) {
		final List<int[]> rangeCoords = new ArrayList<>();
		// An out-of-range index yields an empty array instead of an exception.
		if (0 <= targetedHierIdx && targetedHierIdx < location.getHierarchyCount()) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(targetedHierIdx); lvlIdx++) {
				final Object coord = location.getCoordinate(targetedHierIdx, lvlIdx);
				if (isRangeMember(coord)) {
					rangeCoords.add(new int[]{targetedHierIdx, lvlIdx});
				}
			}
		}
		return rangeCoords.toArray(new int[0][]);
	}

	/**
	 * Checks and returns the unique range coordinates of a given {@link ILocation} on a given Hierarchy.
	 * If several coordinates are range, then this method returns the index of the first encountered range coordinate.
	 * <p>
	 * Range coordinates are null coordinates or collections.
	 *
	 * @param targetedHier hierarchy to target.
	 * @param location     to browse
	 * @return the level index of the coordinate in range on the targeted hierarchy.
	 */
	public static int computeUniqueRangeCoordOnHier(
			final int targetedHier, final ILocation location) {
		if (0 <= targetedHier && targetedHier < location.getHierarchyCount()) {
			for (int depth = 0; depth < location.getLevelDepth(targetedHier); depth++) {
				final Object coord = location.getCoordinate(targetedHier, depth);
				if (coord == null || coord instanceof Collection) {
					return depth;
				}
			}
		}
		// Returning -1 means there is no range coordinate, or that the hierarchy index is invalid.
		return -1;
	}

	/**
	 * Extract a tuple of coordinate at some targeted levels.
	 *
	 * @param location        Location to use
	 * @param targetLevelsInfo Levels wanted
	 * @return The tuple of coordinates at targetedLevels in location
	 */
	public static Object[] extractValues(final ILocation location, final ILevelInfo[] targetLevelsInfo) {
		final int[][] targetLevels = new int[targetLevelsInfo.length][2];
		for (int i = 0; i < targetLevelsInfo.length; ++i) {
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}

		return extractValues(location, targetLevels);
	}

	/**
	 * Extract a tuple of coordinate at some targeted levels.
	 *
	 * @param location   Location to use
	 * @param targetLevels Pair (hierarchy, level) to extract coordinates at
	 * @return The tuple of coordinates at targetedLevels in location
	 */
	public static Object[] extractValues(final ILocation location, final int[][] targetLevels) {
		final Object[] key = new Object[targetLevels.length];
		for (int i = 0; i < targetLevels.length; ++i) {
			key[i] = location.getCoordinate(targetLevels[i][0], targetLevels[i][1]);
		}
		return key;
	}

	/**
	 * Builds a location from a template and a tuple of coordinates.
	 *
	 * @param template        the template used as a base for the location
	 * @param targetLevelsInfo a list of levels to replace in the template location.
	 * @param values          new values to put in the template instead of the existing ones
	 * @return the new location
	 */
	public static ILocation valuesToLocation(final ILocation template,
	                                         final ILevelInfo[] targetLevelsInfo,
	                                         final Object[] values) {
		final int[][] targetLevels = new int[targetLevelsInfo.length][2];
		for (int i = 0; i < targetLevelsInfo.length; ++i) {
			targetLevels[i][0] = targetLevelsInfo[i].getHierarchyInfo().getOrdinal() - 1;
			targetLevels[i][1] = targetLevelsInfo[i].getOrdinal();
		}
		return valuesToLocation(template, targetLevels, values);
	}

	/**
	 * Builds a location from a template and a tuple of coordinates.
	 *
	 * @param template     the template used as a base for the location
	 * @param targetLevels a list of levels to replace in the template location.
	 * @param values       new values to put in the template instead of the existing ones
	 * @return the new location
	 */
	public static ILocation valuesToLocation(final ILocation template, final int[][] targetLevels, final Object[] values) {
		// The template is copied first so writing the new values does not alter it. Each target
		// level must lie within the template's existing path depth on that hierarchy, or the array
		// write fails.
		final Object[][] result = template.arrayCopy();
		for (int i = 0; i < targetLevels.length; ++i) {
			result[targetLevels[i][0]][targetLevels[i][1]] = values[i];
		}
		return new Location(result);
	}

	/**
	 * Returns a location with the same coordinates as the given location, except that its path on the given hierarchy
	 * is extended to <code>childDepth</code> levels with null (wildcard) coordinates.
	 *
	 * @param location       the location whose coordinates will be copied to the resulting location
	 * @param hierInfoToAdd  the hierarchy whose path is extended
	 * @param childDepth the number of levels that the child location should have on that hierarchy
	 * @return the child location, or null if the location is already at or below <code>childDepth</code> on that
	 *         hierarchy
	 */
	public static ILocation childLocation(
			final ILocation location,
			final IHierarchyInfo hierInfoToAdd,
			final int childDepth) {
		return childLocation(location, hierInfoToAdd.getOrdinal() - 1, childDepth);
	}

	/**
	 * Returns a location with the same coordinates as the given location, except that its path on the given hierarchy
	 * is extended to <code>childDepth</code> levels with null (wildcard) coordinates.
	 *
	 * @param location       the location whose coordinates will be copied to the resulting location
	 * @param hierIdxToAdd  index of the hierarchy whose path is extended
	 * @param childDepth the number of levels that the child location should have on that hierarchy
	 * @return the child location, or null if the location is already at or below <code>childDepth</code> on that
	 *         hierarchy
	 */
	public static ILocation childLocation(
			final ILocation location,
			final int hierIdxToAdd,
			final int childDepth) {
		final int locationHierLevelDepth = location.getLevelDepth(hierIdxToAdd);
		// Returns null when the depth is negative or already at least childDepth. For example,
		// depth 2 with childDepth 2 returns null.
		if (locationHierLevelDepth < 0 || locationHierLevelDepth >= childDepth) {
			// Invalid depth, or the location is already deep enough
			return null;
		}

		// Slots beyond the copied prefix stay null, and null means a wildcard on those levels.
		final Object[] coordinatesOnChildHierarchy = new Object[childDepth];
		for (int j = 0; j < locationHierLevelDepth; j++) {
			coordinatesOnChildHierarchy[j] = location.getCoordinate(hierIdxToAdd, j);
		}
		return LocationUtil.createModifiedLocation(location, hierIdxToAdd, coordinatesOnChildHierarchy);
	}

	/**
	 * Given a location and a hierarchy, returns the location with the latest coordinate (at deepest level) on the
	 * specified hierarchy removed. If the location's depth is at most 1 on the specified Hierarchy,
	 * null is returned.
	 *
	 * @param childLocation the location whose parent location is wanted
	 * @param hierInfo      the hierarchy whose coordinates will be reduced
	 * @return the parent location
	 */
	public static ILocation parentLocation(final ILocation childLocation, final IHierarchyInfo hierInfo) {
		return parentLocation(childLocation, hierInfo.getOrdinal() - 1);
	}

	/**
	 * Given a location and a hierarchy, returns the location with the latest coordinate (at deepest level) on the
	 * specified hierarchy removed. If the location's depth is at most 1 on the specified Hierarchy,
	 * null is returned.
	 *
	 * @param childLocation the location whose parent location is wanted
	 * @param hierIdx      index of the hierarchy whose coordinates will be reduced
	 * @return the parent location
	 */
	public static ILocation parentLocation(final ILocation childLocation, final int hierIdx) {
		final Object[] parentCoordsOnHierarchy = parentCoordinatesOnHierarchy(childLocation, hierIdx);
		if (parentCoordsOnHierarchy == null) {
			return null;
		}
		return LocationUtil.createModifiedLocation(childLocation, hierIdx, parentCoordsOnHierarchy);
	}

	/**
	 * Given a location and some hierarchies, returns the location with all coordinates on the specified hierarchies
	 * restricted to their penultimate level. If the location's depth is at most 1 on a specified Hierarchy,
	 * null is returned.
	 * <p>
	 * The resulting location is equivalent to chaining several {@link #parentLocation(ILocation, int)} calls.
	 *
	 * @param childLocation     the location whose parent location is wanted
	 * @param parentHierarchiesIdx the hierarchies whose coordinates will be reduced
	 * @return the parent location
	 */
	public static ILocation parentLocation(final ILocation childLocation, final int[] parentHierarchiesIdx) {
		final int parentHierarchiesCount = parentHierarchiesIdx.length;
		final Object[][] parentCoordinates = new Object[parentHierarchiesCount][];
		for (int i = 0; i < parentHierarchiesCount; i++) {
			parentCoordinates[i] = parentCoordinatesOnHierarchy(childLocation, parentHierarchiesIdx[i]);
			// A single hierarchy with no parent makes the whole result null, rather than a
			// location that is only partly reduced.
			if (parentCoordinates[i] == null) {
				return null;
			}
		}
		return LocationUtil.createModifiedLocation(childLocation, parentHierarchiesIdx, parentCoordinates);
	}

	/**
	 * Returns the path of the given location on the given hierarchy without its deepest coordinate, or null if the
	 * index is invalid or the depth on that hierarchy is at most 1.
	 */
	public static Object[] parentCoordinatesOnHierarchy(ILocation childLocation, int hierIdx) {
		final int hierarchyCount = childLocation.getHierarchyCount();
		// As in drillupLocation, the depth is read before the index is range-checked.
		final int levelDepth = childLocation.getLevelDepth(hierIdx);
		if (hierIdx < 0 || hierIdx >= hierarchyCount || levelDepth <= 1) {
			return null;
		}

		final Object[] parentCoordsOnHierarchy = new Object[levelDepth - 1];
		for (int l = 0; l < levelDepth - 1; l++) {
			parentCoordsOnHierarchy[l] = childLocation.getCoordinate(hierIdx, l);
		}
		return parentCoordsOnHierarchy;
	}

	/**
	 * Checks that all the coordinates in <code>locationToTest</code> belong to the
	 * discriminator scope defined by <code>parentLocation</code>, which could be predated or ragged.
	 *
	 * @param parentLocation the {@link ILocation} which represents a predated or ragged scope of discriminators
	 * @param locationToTest the {@link ILocation} representing the suffix of coordinates to test
	 * @return true if the <code>locationToTest</code> belongs to the <code>parentLocation</code> scope,
	 *         false otherwise.
	 */
	public static boolean belongsToScope(final ILocation parentLocation, final ILocation locationToTest) {
		if (parentLocation == null) {
			throw new UnsupportedOperationException("The parent location cannot be null");
		}
		if (locationToTest == null) {
			throw new UnsupportedOperationException("The location to test cannot be null");
		}

		final int hierarchyCount = parentLocation.getHierarchyCount();
		if (hierarchyCount != locationToTest.getHierarchyCount()) {
			return false;
		}
		// The depth check is a separate pass so a shape mismatch returns false before any
		// coordinate is compared.
		for (int d = 0; d < hierarchyCount; d++) {
			if (parentLocation.getLevelDepth(d) != locationToTest.getLevelDepth(d)) {
				return false;
			}
		}

		for (int d = 0; d < hierarchyCount; d++) {
			final int levelDepth = parentLocation.getLevelDepth(d);
			for (int l = 0; l < levelDepth; l++) {
				final Object scopeCoordinate = parentLocation.getCoordinate(d, l);
				final Object coordinateToTest = locationToTest.getCoordinate(d, l);
				if (!doesCoordinateBelongToScope(scopeCoordinate, coordinateToTest)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks if a {@link ILocation} is valid given a cube schema. <br>
	 *
	 * @param location location to check for validity
	 * @param mapping cube {@link IHierarchicalMapping mapping}
	 *
	 *
	 * @return true if the {@link ILocation}'s structure matches the mapping structure and if all coordinates are valid
	 *         within the mapping
	 * @throws IllegalArgumentException if the location doesn't have the same amount of hierarchies as the mapping, or
	 *                                  if one of the hierarchies have more levels set than in the mapping.
	 */
	public static boolean isValid(final ILocation location, final IHierarchicalMapping mapping) throws IllegalArgumentException {
		final int hierCount = location.getHierarchyCount();
		// The mapping counts the measure hierarchy at ordinal 0, so a matching location has one
		// hierarchy fewer and uses h + 1 for mapping lookups.
		if (hierCount != mapping.getHierarchyCount() - 1) {
			throw new IllegalArgumentException("This location has " + hierCount + " hierarchies instead of "
					+ (mapping.getHierarchyCount() - 1) + ": " + location);
		}
		for (int h = 0; h < hierCount; h++) {
			final int depth = location.getLevelDepth(h);
			if (depth > mapping.getLevels(h + 1).size()) {
				throw new IllegalArgumentException("This location expressed " + depth + " levels for hierarchy "
						+ mapping.getHierarchy(h + 1) + " instead of " + mapping.getLevels(h + 1).size() + ": " + location);
			} else if (!mapping.getHierarchy(h + 1).isVirtual()) {
				// Check if each member actually exists along their hierarchy
				for (int l = mapping.hierarchyHasAll(h + 1) ? 1 : 0; l < depth; l++) {
					final Object coord = location.getCoordinate(h, l);
					// A null wildcard coordinate is always accepted.
					if (coord != null) {
						final IDictionary<Object> dic = mapping.getDictionaries()[mapping.getCoordinate(h + 1, l)];
						if (coord instanceof Collection<?>) {
							final Collection<?> coords = (Collection<?>) coord;
							boolean hasValid = false;
							for (final Object c : coords) {
								// A collection is valid as soon as one member is known. An empty
								// collection is therefore invalid.
								if (dic.getPosition(c) >= 0) {
									hasValid = true;
									break;
								}
							}
							if (!hasValid) {
								return false;
							}
						} else {
							if (dic.getPosition(coord) < 0) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Checks if a hierarchyPath is in range. A path is in range if on some level: <br>
	 * - coordinates at this level are null <br>
	 * - coordinates at this level is a collection<br>
	 *
	 * @param hierarchyPath
	 *            hierarchyPath being checked
	 * @return true if this hierarchy is in range, false otherwise
	 */
	public static boolean isRange(final Object[] hierarchyPath) {
		if (null != hierarchyPath) {
			for (final Object discriminator : hierarchyPath) {
				if (discriminator == null || discriminator instanceof Collection) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a hierarchy is in range. A hierarchy is in range if on some level: <br>
	 * - coordinates at this level are null <br>
	 * - coordinates at this level is a collection<br>
	 *
	 * @param location
	 *            location to check range on
	 * @param hierInfo
	 *            hierarchy to check for range
	 * @return true is this hierarchy is range, false otherwise
	 */
	public static boolean isRange(final ILocation location, final IHierarchyInfo hierInfo) {
		return isRange(location, hierInfo.getOrdinal() - 1);
	}

	/**
	 * Checks if a hierarchy is in range. A hierarchy is in range if on some level: <br>
	 * - coordinates at this level are null <br>
	 * - coordinates at this level is a collection<br>
	 *
	 * @param location       location to check range on
	 * @param hierarchyIndex index of the hierarchy checked for range
	 * @return true is this hierarchy is range, false otherwise
	 */
	public static boolean isRange(final ILocation location, final int hierarchyIndex) {
		for (int i = 0; i < location.getLevelDepth(hierarchyIndex); i++) {
			final Object discriminator = location.getCoordinate(hierarchyIndex, i);
			if (isRangeMember(discriminator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if at least one of given hierarchies is in range (in the given location).
	 * <p>
	 * A hierarchy is in range if on some level the coordinates are user defined ranges: <br>
	 * - collection of members at this level <br>
	 * - null at this level <br>
	 *
	 * @param location         location to check
	 * @param hierarchiesInfos hierarchies to check for range
	 * @return true if at least one of given hierarchies is range, false otherwise
	 */
	public static boolean isRange(final ILocation location, final IHierarchyInfo[] hierarchiesInfos) {
		final int[] hierarchiesIndex = new int[hierarchiesInfos.length];
		for(int i=0; i < hierarchiesInfos.length; ++i) {
			hierarchiesIndex[i] = hierarchiesInfos[i].getOrdinal() - 1;
		}
		return isRange(location, hierarchiesIndex);
	}

	/**
	 * Checks if at least one of given hierarchies is in range (in the given location).
	 * <p>
	 * A hierarchy is in range if on some level the coordinates are user defined ranges: <br>
	 * - collection of members at this level <br>
	 * - null at this level <br>
	 *
	 * @param location         location to check
	 * @param hierarchiesIndex hierarchies to check for range
	 * @return true if at least one of given hierarchies is range, false otherwise
	 */
	public static boolean isRange(final ILocation location, final int[] hierarchiesIndex) {
		for (final int hierarchyIndex: hierarchiesIndex) {
			if(isRange(location, hierarchyIndex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the path defined on the given hierarchy in the given location.
	 *
	 * @param location location to copy the path from
	 * @param hierInfo hierarchy of the location
	 * @return a copy of the path stored in this location.
	 * e.g. if the path is (2000, Q1, Jan), this method creates a new {@link Object} array.
	 * Mutating the returned value will not mutate the original location, depending on the default implementation of the location
	 */
	public static Object[] copyPath(final ILocation location, final IHierarchyInfo hierInfo) {
		return copyPath(location, hierInfo.getOrdinal() - 1);
	}

	/**
	 * Copies the path defined on the given hierarchy in the given location.
	 *
	 * @param location      location to copy the path from
	 * @param hierarchyIndex index of hierarchy of the location to copy path on
	 * @return a copy of the path stored in this location.
	 * e.g. if the path is (2000, Q1, Jan), this method creates a new {@link Object} array.
	 * Mutating the returned value will not mutate the original location, depending on the default implementation of the location
	 */
	public static Object[] copyPath(final ILocation location, final int hierarchyIndex) {
		final int levelDepth = location.getLevelDepth(hierarchyIndex);
		// A negative depth is treated as "no path", so this returns null instead of an array.
		if (levelDepth < 0) {
			return null;
		}
		final Object[] path = new Object[levelDepth];
		copyPath(location, hierarchyIndex, path);
		return path;
	}

	/**
	 * Copies the path defined on the given hierarchy in the given location to the given path object.
	 * It is the caller responsibility to create the <code>path</code> object with the right size corresponding to the
	 * path length in the given hierarchy.
	 *
	 * @param location      location to copy the path from
	 * @param hierarchyIndex index of the hierarchy of the location
	 * @param path the 1D array to copy the path to
	 */
	public static void copyPath(final ILocation location, final int hierarchyIndex, final Object[] path) {
		// The path array must be at least levelDepth long, or the copy will fail.
		final int levelDepth = location.getLevelDepth(hierarchyIndex);
		for (int i = 0; i < levelDepth; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
	}

	/**
	 * Partially copies the path defined on the given hierarchy in the given location. It means that the first
	 * <code>nbCoordinates</code> will be copied from location's hierarchy path.
	 *
	 * @param location      location to copy the path from
	 * @param hierarchyIndex index the hierarchy of the location
	 * @param nbCoordinates the number of coordinates to copy
	 * @return a copy of the truncated path stored in this location until a given number of coordinates.
	 * This method creates a new {@link Object} array even for a number of coordinates equals to the hierarchy of the initial location.
	 * Mutating the returned value will not mutate the original location, depending on the default implementation of the location.
	 * @throws IxdaRoRuntimeException if the location is not deep enough to match the required amount of coordinate.
	 */
	public static Object[] copyPath(final ILocation location,
	                                final int hierarchyIndex,
	                                final int nbCoordinates) throws IxdaRoRuntimeException {
		// A negative count returns null instead of throwing. A count of 0 gives an empty array.
		if (nbCoordinates < 0) {
			return null;
		} else if (nbCoordinates > location.getLevelDepth(hierarchyIndex)) {
			throw new IxdaRoRuntimeException("Using copyPath method with a number of coordinates (" + nbCoordinates
					+ ")  greater than the number of coordinates in the hierarchy index " + hierarchyIndex);
		}

		final Object[] path = new Object[nbCoordinates];
		for (int i = 0; i < nbCoordinates; i++) {
			path[i] = location.getCoordinate(hierarchyIndex, i);
		}
		return path;
	}

	/**
	 * Returns a value indicating whether this location has wildcard (ALL member) coordinates.
	 *
	 * @param  givenLoc the location to check for wildcards
	 * @return <code>true</code> if some coordinate is a wildcard, <code>false</code> otherwise.
	 */
	public static boolean hasWildcard(final ILocation givenLoc) {
		// Checking the location's own isRange flag first lets non-range locations skip the
		// coordinate scan.
		if(!givenLoc.isRange()) {
			return false;
		}

		for(int i = 0; i < givenLoc.getHierarchyCount(); i++) {
			for(int j = 0; j < givenLoc.getLevelDepth(i); j++) {
				// Only null counts as a wildcard here. Collection coordinates are range members
				// but are not wildcards.
				if(givenLoc.getCoordinate(i,j) == null) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if a discriminator at a given level is a range member. A range member can be null or a collection
	 *
	 * @param member the discriminator to check
	 * @return true is the <code>discriminator</code> is a range member, false otherwise
	 */
	public static boolean isRangeMember(final Object member) {
		return member == null || member instanceof Collection;
	}

	/**
	 * Returns the depth of a location for a given hierarchy.
	 *
	 * @param location location to get the depth from
	 * @param hierInfo the hierarchy to reach
	 *
	 * @return the depth of specified location for hier
	 */
	public static int getDepth(final ILocation location, final IHierarchyInfo hierInfo) {
		return location.getLevelDepth(hierInfo.getOrdinal() - 1);
	}

	/**
	 * Checks if a location is the last coordinate on a level or under (deeper).
	 *
	 * @param location location whose depth should be checked
	 * @param lvlInfo  the wanted level
	 * @return true if the depth of the specified hierarchy reaches the specified level or goes below it
	 */
	public static boolean isAtOrBelowLevel(final ILocation location, final ILevelInfo lvlInfo) {
		// Depth counts coordinates while level ordinals start at 0, so a depth greater than the
		// ordinal means a coordinate exists at that level. For example, ordinal 1 needs depth 2 or
		// more.
		return getDepth(location, lvlInfo.getHierarchyInfo()) > lvlInfo.getOrdinal();
	}

	/**
	 * Checks if a location is above the specified level of a given hierarchy.
	 *
	 * @param location location whose depth should be checked
	 * @param lvlInfo  the wanted level
	 * @return true if the depth of the specified hierarchy is above the specified level
	 */
	public static boolean isAboveLevel(final ILocation location, final ILevelInfo lvlInfo) {
		// This is the exact negation of isAtOrBelowLevel, so the two methods always disagree for
		// the same location and level.
		return getDepth(location, lvlInfo.getHierarchyInfo()) <= lvlInfo.getOrdinal();
	}

	/**
	 * Checks if a location is the last coordinate on a level.
	 *
	 * @param location location whose depth should be checked
	 * @param lvlInfo  the wanted level
	 * @return true if the depth of the specified hierarchy is exactly the specified level
	 */
	public static boolean isAtLevel(final ILocation location, final ILevelInfo lvlInfo) {
		final int depth = getDepth(location, lvlInfo.getHierarchyInfo());
		final int ordinal = lvlInfo.getOrdinal();
		// A location sits exactly at a level when its last coordinate is at that level, so the
		// depth is the level ordinal plus one. For example, ordinal 2 requires depth 3.
		return depth == ordinal + 1;
	}

	/**
	 * Extract the coordinate of the given location at the deepest level, if the location is at the
	 * given level or further.
	 *
	 * @param location The location at the deepest level.
	 *                 Throw {@link IxdaRoRuntimeException} if the location is above the given level
	 * @param lvlInfo  the targeted level for the coordinate
	 * @return The coordinate if 'location' is at 'level'
	 * @throws IxdaRoRuntimeException if the given location is not at the right level.
	 */
	public static Object getCoordinate(final ILocation location, final ILevelInfo lvlInfo) throws IxdaRoRuntimeException {
		if (isAtOrBelowLevel(location, lvlInfo)) {
			// Reads the coordinate at the level itself, not the deepest one, whenever the location
			// reaches that level.
			return location.getCoordinate(lvlInfo.getHierarchyInfo().getOrdinal() - 1, lvlInfo.getOrdinal());
		} else {
			throw new IxdaRoRuntimeException("Cannot get coordinate of location at level "
					+ lvlInfo.getOrdinal() + " of hierarchy "
					+ (lvlInfo.getHierarchyInfo().getOrdinal() - 1)
					+ " because the depth for this hierarchy is "
					+ getDepth(location, lvlInfo.getHierarchyInfo()));
		}
	}

	/**
	 * Creates a {@link ILocation} with partially ranged coordinates.
	 *
	 * <p>E.g. for an existing location A.B.C (on hierarchies H1, H2, H3) and a list of new level infos
	 * (0, 0), (1, 0) and (1, 1)
	 * <p>this method creates a location A.[BC]..</p>
	 *
	 *
	 * @param levelInfos       the hierarchies and levels to create as range members in the new location.
	 * @param originalLocation the original location to build the new one from
	 * @return a new location with the same coordinates as the original location for hierarchies that did
	 *         not have a {@link ILevelInfo} provided for a range level, and with ranges collection of members
	 *         on range coordinates.
	 */
	public static ILocation createRangeLocation(final List<? extends ILevelInfo> levelInfos,
	                                            final ILocation originalLocation) {
		final Map<Integer, Integer> hierToDeepestLevelOrdinal = new HashMap<>();

		for (final ILevelInfo levelInfo : levelInfos) {
			if (levelInfo == null) {
				throw new IllegalArgumentException("Illegal level info: null");
			}
			// The measure hierarchy cannot become a range, so it is rejected before any entry is
			// recorded.
			if (HierarchiesUtil.isMeasureHierarchy(levelInfo.getHierarchyInfo())) {
				throw new IllegalArgumentException("Cannot use the measure hierarchy with this method");
			}

			final int hierOrdinal = levelInfo.getHierarchyInfo().getOrdinal();
			final int levelOrdinal = levelInfo.getOrdinal();
			// Several levels of the same hierarchy collapse into the deepest ordinal. For example,
			// levels (1,0) and (1,1) keep only ordinal 1 for hierarchy 1.
			hierToDeepestLevelOrdinal.compute(hierOrdinal, (k, v) -> v != null && v >= levelOrdinal ? v : levelOrdinal);
		}

		return InternalLocationUtil.createRangelocation(originalLocation, hierToDeepestLevelOrdinal);
	}

	/**
	 * Creates a modified location from a given one, setting a new coordinate on a specific hierarchy in this location,
	 * according to the given parameters.
	 *
	 * @param originalLocation       the original location to build the new one from
	 * @param modifiedHierarchyIndex the index of the only hierarchy that has been
	 *                               modified to produce the resulting location
	 * @param path                   the new path that replaces the old one from the specified hierarchy. The
	 *                               coordinates of other hierarchies are the same as in the original location.
	 * @return a modified location from the original location, with the modified value on the right hierarchy
	 */
	public static ILocation createModifiedLocation(final ILocation originalLocation,
	                                               final int modifiedHierarchyIndex, final Object[] path) {
		return createModifiedLocation(
				originalLocation,
				new int[]{modifiedHierarchyIndex},
				new Object[][]{path});
	}

	/**
	 * Creates a modified location from a given one, setting a new coordinate on a specific hierarchy in this location,
	 * according to the given parameters.
	 *
	 * @param originalLocation       the original location to build the new one from
	 * @param modifiedHierarchy      the only hierarchy that has been
	 *                               modified to produce the resulting location
	 * @param path                   the new path that replaces the old one from the specified hierarchy. The
	 *                               coordinates of other hierarchies are the same as in the original location.
	 * @return a modified location from the original location, with the modified value on the right hierarchy
	 */
	public static ILocation createModifiedLocation(final ILocation originalLocation,
	                                               final IHierarchyInfo modifiedHierarchy, final Object[] path) {
		return createModifiedLocation(originalLocation, modifiedHierarchy.getOrdinal() - 1, path);
	}

	/**
	 * Creates a modified location from a given one, setting new coordinates on given hierarchies in this location.
	 *
	 * @param originalLocation       the original location to build the new one from
	 * @param modifiedHierarchies    the hierarchies that are modified to produce the resulting modified
	 *                               location
	 * @param modifiedCoordinates    the new path of coordinates that will replace the old one on the specified hierarchies.
	 *                               The coordinates of other hierarchies are the same as in the original location.
	 *                               Each array can be equal to the original coordinates array.
	 * @return a modified location from the original location, with the modified hierarchies
	 */
	public static ILocation createModifiedLocation(
			final ILocation originalLocation, final List<IHierarchyInfo> modifiedHierarchies,
			final Object[][] modifiedCoordinates) {
		final int numberOfModifications = modifiedHierarchies.size();
		final int[] modifiedHierarchiesIdx = new int[numberOfModifications];
		for(int j=0; j< numberOfModifications; j++) {
			final IHierarchyInfo hierInfo = modifiedHierarchies.get(j);
			modifiedHierarchiesIdx[j] = hierInfo.getOrdinal() - 1;
		}
		return createModifiedLocation(originalLocation, modifiedHierarchiesIdx, modifiedCoordinates);
	}

	/**
	 * Creates a modified location from a given one, setting new coordinates on given hierarchies in this location.
	 *
	 * @param originalLocation       the original location to build the new one from
	 * @param modifiedHierarchiesIndexes    the hierarchies' indexes that are modified to produce the resulting modified
	 *                               location
	 * @param modifiedCoordinates    the new path of coordinates that will replace the old one on the specified hierarchies.
	 *                               The coordinates of other hierarchies are the same as in the original location.
	 *                               Each array can be equal to the original coordinates array.
	 * @return a modified location from the original location, with the modified hierarchies
	 */
	public static ILocation createModifiedLocation(
			@NonNull final ILocation originalLocation,
			final int @NonNull [] modifiedHierarchiesIndexes,
			@NonNull final Object[][] modifiedCoordinates) {
		if (modifiedHierarchiesIndexes.length != modifiedCoordinates.length) {
			throw new IllegalArgumentException("The number of modified hierarchies indexes and modified coordinates should be the same."+
					" Modified hierarchies indexes: " + Arrays.toString(modifiedHierarchiesIndexes)
					+ ". Modified coordinates: " + Arrays.deepToString(modifiedCoordinates));
		}
		// With nothing to modify, the original instance is returned unchanged.
		if (modifiedHierarchiesIndexes.length == 0) {
			return originalLocation;
		}
		return ModifiedLocation.createModifiedLocation(originalLocation, modifiedHierarchiesIndexes, modifiedCoordinates);
	}

	/**
	 * Returns whether the <code>parentLocation</code> is a prefix of the <code>childLocation</code>.<br>
	 * This is the case if both have the same hierarchy count, the child is at least as deep as the parent on every
	 * hierarchy, and every coordinate in <code>parentLocation</code> is equal to the matching one in
	 * <code>childLocation</code>.
	 * <p>For instance:</p>
	 * <ul>
	 *  <li>(A,B,C,) is a sub-location of (A,B,C,D)</li>
	 *  <li>(A,B,) is a sub-location of (A,B,C,D)</li>
	 *  <li>(A,B,E,) is <b>not</b> a sub-location of (A,B,C,D)</li>
	 * </ul>
	 *
	 * @param parentLocation A "potential" predecessor.
	 * @param childLocation  The location to compare (can be suffixed).
	 * @return <code>true</code> if the parent location is a prefix of the child location
	 */
	public static boolean isSubLocation(final ILocation parentLocation, final ILocation childLocation) {
		final int hCount = parentLocation.getHierarchyCount();
		// Check hierarchyCount
		if (hCount != childLocation.getHierarchyCount()) {
			return false;
		}
		for (int hierarchyIndex = 0; hierarchyIndex < hCount; hierarchyIndex++) {
			// Check hier depth
			final int parentDepth = parentLocation.getLevelDepth(hierarchyIndex);
			// A child may be deeper than the parent on a hierarchy but never shallower.
			if (childLocation.getLevelDepth(hierarchyIndex) < parentDepth) {
				return false;
			}
			for (int levelIndex = 0; levelIndex < parentDepth; levelIndex++) {
				// Coordinates are compared with plain equality, so a null or collection in the
				// parent only matches the same value in the child, not a scope.
				if (!Objects.equals(
						parentLocation.getCoordinate(hierarchyIndex, levelIndex),
						childLocation.getCoordinate(hierarchyIndex, levelIndex))) {
					return false;
				}
			}
		}
		// Everything is correct
		return true;
	}

	/**
	 * Prints an {@link ILocation} given a multidimensional mapping.
	 *
	 * @param location location to print
	 * @param mapping the hierarchy triplet defining the output of the location
	 * @return a String representing the path to draw the location
	 */
	public static String printLocation(
			final ILocation location, final IHierarchicalMapping mapping) {
		return printLocation(new StringBuilder(), location, mapping).toString();
	}

	/**
	 * Prints an {@link ILocation} given a multidimensional mapping in a given StringBuilder.
	 *
	 * @param sb       the StringBuilder used to fill the location
	 * @param location location to print
	 * @param mapping  the hierarchy triplet defining the output of the location
	 * @return the {@link StringBuilder} given as an argument
	 */
	public static StringBuilder printLocation(
			final StringBuilder sb, final ILocation location, final IHierarchicalMapping mapping) {
		final Collection<? extends IHierarchyAndLevelInfo> hierarchiesAndLevels = mapping.getHierarchies()
				.stream()
				.filter(h -> !HierarchiesUtil.isMeasureHierarchy(h))
				.map(h -> new HierarchyAndLevelInfo(
						h,
						(List) mapping.getLevels(h.getOrdinal())))
				.toList();
		// An internal mapping can give its own hierarchy ordinal, which may differ from the
		// ordinal stored in the hierarchy info. Otherwise the info's ordinal is used.
		if (mapping instanceof final IInternalHierarchicalMapping internalMapping) {
			return InternalLocationUtil.printLocation(
					sb,
					location,
					hierarchiesAndLevels,
					internalMapping::getHierarchyOrdinal);
		} else {
			return InternalLocationUtil.printLocation(
					sb,
					location,
					hierarchiesAndLevels,
					IHierarchyInfo::getOrdinal);
		}
	}

	/**
	 *
	 * @param startLocation a location used as template to build a new location from using updating methods.
	 * @param flags the operation flags of the returned {@link ILocationBuilder}.
	 * @return a new location builder using the given <code>startLocation</code>.
	 */
	public static ILocationBuilder createLocationBuilder(ILocation startLocation, ILocationBuilder.OperationFlag... flags) {
		return LocationBuilder.createLocationBuilder(startLocation, flags);
	}


	/**
	 * Default member path of the ALL member.
	 */
	public static final Object[] ALLMEMBER_PATH = new Object[]{"AllMember"};
}
