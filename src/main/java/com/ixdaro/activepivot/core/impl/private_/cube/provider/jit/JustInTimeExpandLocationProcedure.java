package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.IsPointGrantedCompiledFilter;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.PointLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Procedure computing what <b>new</b> locations a modified location is contributing to.
 *
 * <p> Because a location may contribute to additional locations if its hierarchy coordinates contains some collections,
 * some of these newly contributed locations may be root points, as if the hierarchy with multiple members was not even in the cube.
 * But some may be sub-locations, having components being other filtered coordinates.
 *
 * <p> Some examples:
 * <pre><code>
 *     pointList position 5: (0,0,1,2,3)
 *     pointList position 7: (1,1,1,2,4)
 *     pointList position 8: (1,2,1,2,4)
 *     pointList position 9: (2,2,1,2,4)
 *     pointList position 10: (2,3,1,2,4)
 *     pointList position 11: (2,3,2,1,2)
 *
 *     First example:
 *     input is the update of 7th position,
 *     that is, a modification of the location (1,1,1,2,4),
 *     then the method return the locations contribution impacted are:
 *      (0,  1, 1, 2, 4),
 *      (1,  1, 1, 2, 4),
 *      (2,  1, 1, 2, 4),
 *      (-1, 1, 1, 2, 4),
 *      (1,  0, 1, 2, 4),
 *      (1,  2, 1, 2, 4),
 *      (1,  3, 1, 2, 4),
 *      (1, -1, 1, 2, 4),
 *
 *     third dimension is of course excluded and cannot be grand-totaled, a member must be chosen.
 *
 *     Other examples:
 *      IN: remove position 11
 *      OUT:(2, 3, 2, 1, -), (2, 3, 2, -, -), ... (2, 3, -, -, -),
 *                                        (2, -, -, -, -), (-, -, -, -, -)
 *      note that all these update also the line (2,3,-,-,-),
 *      and this contribution do not need to be computed individually as this is a common parent contributor !
 * </code></pre>
 */
public class JustInTimeExpandLocationProcedure {

	private static final Logger logger =
			Logger.getLogger(JustInTimeExpandLocationProcedure.class.getName());

	/** The mapping */
	protected final IInternalHierarchicalMapping mapping;

	/** The hierarchies */
	protected final List<? extends IHierarchy> hierarchies;

	/** The original location */
	protected final ILocation originalLocation;

	/** Whether the complete location is a range */
	protected final boolean locationIsRange;

	/**
	 * The complete location with no restriction on range members
	 * (expansions on higher levels are not handled by this procedure)
	 */
	protected final ILocationPattern locationPattern;

	/** Levels (to expand) of the original location */
	protected final List<? extends ILevelInfo> analysisLevelsToExpand;

	/**
	 * Whether the point location pattern of interest is flat or not.
	 * A flat pattern has all its coords (filtered or not).
	 */
	protected boolean locationIsFlat;

	/**
	 * The coordinate of the pattern if it is flat,
	 * integer indicate the coordinate or -1 if this point coordinate can be anything.
	 * Is {@code null} is the point is not flat.
	 */
	protected final int[] flatPattern;

	/**
	 * The coordinate of the pattern if it is not flat,
	 * integer indicate the coordinates */
	protected final int[][] nonFlatPattern;

	/** Array containing indexes of the coordinate columns (filtered or not) we are matching */
	protected final int[] expressedCoordinates;

	/** Range coordinates other than filtered one. */
	protected final int[] rangeCoords;

	/**
	 * The dictionary of the projected partial points.
	 * */
	protected final IntegerArrayDictionary projectionIndex;

	/** Compiled filter to apply */
	protected final IsPointGrantedCompiledFilter compiledFilter;

	/** Maximum number of locations to return. A negative limit means unlimited locations. */
	protected final int maxSize;

	/**
	 * Creates the procedure computing the partially expanded locations.
	 *
	 * @param originalLocation
	 *            location to compare updated positions
	 * @param cleanseLocation
	 * 			  the cleansed original location
	 * @param analysisLevelsToExpand
	 *            levels of the locaton that may need to be expanded, otherwise
	 *            {@code null}
	 * @param hierarchies
	 			  the hierarchies
	 * @param compiledFilter
	 *            the filter on locations
	 * @param mapping
	 *            the mapping to help the procedure processing
	 * @param maxSize the maximum number of locations to return
	 */
	public JustInTimeExpandLocationProcedure(
			final ILocation originalLocation,
			final ILocation cleanseLocation,
			final List<? extends ILevelInfo> analysisLevelsToExpand,
			final List<? extends IHierarchy> hierarchies,
			final IsPointGrantedCompiledFilter compiledFilter,
			final IInternalHierarchicalMapping mapping,
			final int maxSize) {
		this.originalLocation = originalLocation;
		this.analysisLevelsToExpand = analysisLevelsToExpand;
		this.hierarchies = hierarchies;
		this.compiledFilter = compiledFilter;
		this.mapping = mapping;
		this.maxSize = maxSize;

		// The range flag comes from the cleansed location, because only database-discriminating
		// levels decide whether several points can match.
		this.locationIsRange = cleanseLocation.isRange();

		this.locationPattern = cleanseLocation.createRangeCoordPattern();

		// Computes the expressed (filtered) coordinates,
		// and the range (grand total) coordinates (that should match everything at query time)
		this.locationIsFlat = true;
		// Only standard coordinates are scanned. Expressed coordinates are those within the
		// location depth of their hierarchy. rangeCoords stores positions inside
		// expressedCoordinates, not mapping coordinates. Example: if coordinates 0, 2 and 3 are
		// expressed and 2 is a wildcard, expressedCoordinates is [0, 2, 3] and rangeCoords is [1].
		final int length = mapping.getStandardCoordinateCount();
		int expressedCoordsCount = 0;
		final int[] expressedCoords = new int[length];
		int discRangeCoordCount = 0;
		final int[] discRangeCoord = new int[length];
		for (int i = 0; i < length; i++) {
			final int h = mapping.getHierarchyIndex(i) - 1;
			final int l = mapping.getLevelIndex(i);
			// getHierarchyIndex is 1-based, hence the -1 above to index the location.
			if (l < cleanseLocation.getLevelDepth(h)) {
				expressedCoords[expressedCoordsCount] = i;
				final Object coord = cleanseLocation.getCoordinate(h, l);
				if (coord == null) {
					// Range coordinate = grand total, can match everything
					discRangeCoord[discRangeCoordCount++] = expressedCoordsCount;
				} else if (coord instanceof Collection) {
					// IN range.
					discRangeCoord[discRangeCoordCount++] = expressedCoordsCount;
					// As this point will not match with a flat pattern,
					// the location will not be flat
					this.locationIsFlat = false;
				}
				expressedCoordsCount++;
			}
		}

		this.expressedCoordinates = Arrays.copyOf(expressedCoords, expressedCoordsCount);
		this.rangeCoords = Arrays.copyOf(discRangeCoord, discRangeCoordCount);

		// If the location is flat, initializes the flatPattern
		if (this.locationIsFlat) {
			this.flatPattern = mapping.locationToPoint(cleanseLocation);
			this.nonFlatPattern = null;
		} else {
			// At least one IN in this get factorized by not having a fully flat pattern.
			this.flatPattern = null;
			this.nonFlatPattern = mapping.locationToPoints(cleanseLocation);
		}
		// - Prepares the result index
		this.projectionIndex = new IntegerArrayDictionary();
	}

	// Internal processing code

	/**
	 * Processes one point index of an updated location.
	 *
	 * @param pointIndex
	 *            list of positions to check
	 * @return {@code true} to continue, {@code false} to stop
	 */
	public boolean process(final IPointList pointIndex) {
		// The constructor always sets one of the two patterns, so this guard only stops work when
		// the mapping returned no pattern.
		if (this.flatPattern == null && this.nonFlatPattern == null) {
			// Nothing to do here
			return true;
		}

		final int[] filters = this.expressedCoordinates;
		final int[] coordinates = new int[filters.length];
		// The buffer is allocated once per call and reused for every filter test in the loop
		// below.
		final int[] buffer = new int[this.mapping.getStandardCoordinateCount()];

		for (int pos = 0; pos < pointIndex.size(); pos++) {
			pointIndex.transferCoordinates(pos, filters, coordinates);

			if (this.isMatching(coordinates, pointIndex, pos, buffer)) {
				this.addToProjectionIndex(coordinates);

				// A non-range location can match only one projected point, so the first match ends
				// the whole scan.
				if (!this.locationIsRange) {
					// No need to project on grand totals on a single location.
					// Which also means this projection is the only one we need to use.
					return false;
				} else if (this.maxSize >= 0 && this.projectionIndex.size() > this.maxSize) {
					// The expansion produces too many points.
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Tests whether a list of point coordinates matches the model.
	 * A point matches the model if it matches the pattern, and it's granted by the filter.
	 * If the pattern has multiple coordinates for some hierarchy, their union is actually used for matching.
	 *
	 * @param coordinates
	 *            point coordinates to test
	 * @param pointIndex
	 *            point list where the coordinates belong. Correspond to the
	 *            given parameter in {@link #process(IPointList)}
	 * @param pointPos
	 *            the position of the <b>coordinate</b> in the {@code pointIndex}
	 * @param buffer
	 *            a buffer to avoid allocations in the case of testing the coordinates with
	 *            a compiled filter. Used as argument of {@link IPointList#transferCoordinates(int, int[])}.
	 * @return whether the match fails or succeeds
	 */
	protected boolean isMatching(
			final int[] coordinates,
			final IPointList pointIndex,
			final int pointPos,
			final int[] buffer) {

		final int[] expressedCoords = this.expressedCoordinates;
		final int expressedCoordsLen = expressedCoords.length;
		if (this.locationIsFlat) {
			final int[] pattern = flatPattern;
			for (int i = 0; i < expressedCoordsLen; i++) {
				final int patternCoord = pattern[expressedCoords[i]];
				// coordinates[i] is aligned with expressedCoordinates, while the pattern is
				// indexed by mapping coordinate; that is why the lookup goes through
				// expressedCoords[i].
				if (patternCoord != -1 && patternCoord != coordinates[i]) {
					return false;
				}
			}
		} else {
			// At least one IN in this get factorized
			final int[][] nonFlatPatternSnapshot = this.nonFlatPattern;
			for (int i = 0; i < expressedCoordsLen; i++) {
				final int expectedCoord = coordinates[i];
				final int[] coords = nonFlatPatternSnapshot[expressedCoords[i]];
				// Any length other than one is treated as a member set: an empty array can never
				// match, and a multi-element array matches if any element equals the coordinate.
				if (coords.length != 1) {
					// A (flat or non flat) in.
					// Become [-1] and match or [] and not match in case of a single member (as a non flat in/point loc)
					boolean hasMatched = false;
					for (int j = 0; j < coords.length; j++) {
						if (coords[j] == expectedCoord) {
							hasMatched = true;
							break;
						}
					}
					if (!hasMatched) {
						return false;
					}
				} else {
					final int patternCoord = coords[0];
					if (patternCoord != -1 && patternCoord != coordinates[i]) {
						return false;
					}
				}
			}
		}

		/**
		 * IF the coordinates pass through the mapping
		 * AND there is a compiledFilter AND it is not always true,
		 * THEN we need to test the point with the filter.
		 */
		if (this.compiledFilter != null && !this.compiledFilter.isAlwaysTrue()) {
			// Fill the buffer with the coordinates for testing the filter
			pointIndex.transferCoordinates(pointPos, buffer);
			// The filter needs the full point, not only the expressed coordinates, so all
			// coordinates are copied into the buffer.
			return this.compiledFilter.test(buffer);
		}

		return true;
	}

	/**
	 * Adds an expanded coordinate position to the output index.
	 *
	 * @param coordinates
	 *            positions to add
	 */
	protected void addToProjectionIndex(final int[] coordinates) {
		final int length = this.rangeCoords.length;
		final int[] partialPattern = new int[length];
		for (int i = 0; i < length; i++) {
			// Only the range positions are kept. Fixed coordinates are the same for every match,
			// so matches differing only there collapse into one entry of the dictionary.
			partialPattern[i] = coordinates[this.rangeCoords[i]];
		}
		this.projectionIndex.map(partialPattern);
	}

	/**
	 * Processing is over and we want the result.
	 *
	 * @return the list of expanded locations, or {@code null} if the maximum size is exceeded.
	 */
	public List<ILocation> complete() {
		final int distinctPointCount = this.projectionIndex.size();

		final IInternalHierarchicalMapping mappingSnapshot = this.mapping;

		// Without analysis levels to expand, no need to call the expanding iterator.
		// We simply expand to the single possible location.
		if (this.analysisLevelsToExpand == null) {
			if (maxSize >= 0 && distinctPointCount > maxSize) {
				return null;
			}

			final List<ILocation> result = new ArrayList<>(distinctPointCount);

			for (int p = 0; p < distinctPointCount; p++) {

				final int[] partialPoint = this.projectionIndex.read(p);

				// Build the location associated to the partial point.
				final ILocation location = new PointLocation(mappingSnapshot, this.locationPattern, partialPoint);

				result.add(location);
			}

			return result;
		}

		final ILocationExpandingIterator iterator = InternalLocationUtil.expand(
				this.originalLocation,
				mappingSnapshot,
				this.analysisLevelsToExpand,
				this.hierarchies);
		final List<ILocation> result = new ArrayList<>(distinctPointCount);

		for (int p = 0; p < distinctPointCount; p++) {
			final int[] partialPoint = this.projectionIndex.read(p);
			final ILocation location = new PointLocation(
					mappingSnapshot,
					this.locationPattern,
					partialPoint);

			// Each partial point is expanded on the levels that the cleansing removed.
			iterator.reset(location);

			final boolean completed = iterator.forEachInterruptible(locationReader -> {
				result.add(locationReader.asImmutable());
				// The callback stops as soon as the result size reaches maxSize, so hitting
				// exactly maxSize already counts as overflow and null is returned. This limit is
				// stricter than the one in process.
				return this.maxSize < 0 || result.size() < this.maxSize;
			});

			if (!completed) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Computes what <b>new</b> locations the updated points might contribute to.
	 *
	 * <p>
	 * They are the parent location of the updated locations where the hierarchy coordinates have been extended to the discriminating levels.
	 *
	 * @param mapping
	 *            the point mapper to help the procedure processing
	 * @param expansionContext
	 *            the expansion context, holding the compiled filter
	 * @param hierarchies
	 *            the active hierarchies
	 * @param locations
	 *            updated locations
	 * @param impactedContributionsPointsPerCollector
	 *            optional set of points with new or updated contributions
	 * @param impactedRemovalsPointsPerCollector
	 *            optional set of points with deleted contributions
	 * @param maxSize
	 *            the maximum number of locations to return. If the expansion produces more than this amount,
	 *            then the method returns {@code null}
	 * @param printTimings whether to print timing info
	 *
	 * @return the list of locations that should be retrieved to update, or {@code null} if the maximum size is exceeded.
	 */
	public static Set<ILocation> expandLocations(
			final IInternalHierarchicalMapping mapping,
			final JustInTimeTransaction.JustInTimeAggregateCollectorExpansionContext expansionContext,
			final List<? extends IHierarchy> hierarchies,
			final Collection<? extends ILocation> locations,
			final List<IPointList> impactedContributionsPointsPerCollector,
			final List<IPointList> impactedRemovalsPointsPerCollector,
			final int maxSize,
			final boolean printTimings) {
		final long start = System.nanoTime();

		// - Gets the compiled filter

		final IsPointGrantedCompiledFilter compiledFilter = expansionContext.compiledFilter;
		// A filter that grants nothing cannot make any location impacted, so all work is skipped.
		if (compiledFilter.isAlwaysFalse()) {
			// Nothing is granted, no location can be impacted
			return Collections.emptySet();
		}

		// - Creates the result structure
		Set<ILocation> results = new HashSet<>();

		// - Computes what is below this limit

		for (final ILocation location : locations) {
			final boolean success = expandLocation(
					mapping,
					hierarchies,
					location,
					compiledFilter,
					impactedContributionsPointsPerCollector,
					impactedRemovalsPointsPerCollector,
					maxSize,
					printTimings,
					results
			);
			if (!success) {
				// One overflowing location makes the whole result null, meaning too many locations
				// rather than an empty set; the loop stops there.
				results = null;
				break;
			}
		}

		if (printTimings && logger.isLoggable(Level.INFO)) {
			final long elapsed = System.nanoTime() - start;
			logger.info(JustInTimeExpandLocationProcedure.class.getSimpleName() +
					" expanded " + locations.size() + " locations into " + (results == null ? "infinite" : results.size()) +
					" locations, in " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
		}

		return results;
	}

	/**
	 * Computes what <b>new</b> locations the updated point might contribute to.
	 * <p>
	 * That is, the constrained (possibly cleaned) parent location of the updated location where the hierarchy coordinates have been extended to the discriminating levels,
	 *
	 * @param mapping
	 * 		the point mapper to help the procedure processing
	 * @param hierarchies
	 * 		the active hierarchies
	 * @param location
	 * 		updated locations
	 * @param compiledFilter
	 * 		the filter on locations
	 * @param impactedContributionsPointsPerCollector
	 * 		optional set of points with new or updated contributions
	 * @param impactedRemovalsPointsPerCollector
	 * 		optional set of points with deleted contributions
	 * @param maxSize
	 * 		the maximum number of locations to return. If the expansion produces more than this amount,
	 * 		then the method returns {@code false}
	 * @param printTimings
	 * 		whether to print timing info
	 * @param results
	 *		a result result to populate.
	 * @return true if the expansion has been successful and could be added to the result set, false otherwise (the limit of the retrieval has been attained).
	 */
	public static boolean expandLocation(
			final IInternalHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final ILocation location,
			final IsPointGrantedCompiledFilter compiledFilter,
			final List<IPointList> impactedContributionsPointsPerCollector,
			final List<IPointList> impactedRemovalsPointsPerCollector,
			final int maxSize,
			final boolean printTimings,
			final Set<ILocation> results) {
		final long start = System.nanoTime();

		// Identifies undiscriminant levels to match in some way
		final ILocation cleanseLocation = InternalLocationUtil.cleanseLocation(location, mapping, true);
		List<ILevelInfo> levelsToExpand = null;

		final int numHierarchies = location.getHierarchyCount();

		for (int h = 0; h < numHierarchies; h++) {
			// Levels come from hierarchies.get(h + 1) because index 0 of the hierarchy list is the
			// measures hierarchy.
			final List<ILevelInfo> levels = hierarchies.get(h + 1).getLevels();
			final int cleansedLevelDepth = cleanseLocation.getLevelDepth(h);
			final int cachedPivotLevelDepth = location.getLevelDepth(h);
			// This loop visits the levels that cleansing removed. A removed level below the first
			// one makes the method return false, so that the caller does not rely on this expansion. Only a
			// removed level at depth 0 is expanded afterwards.
			for (int l = cleansedLevelDepth; l < cachedPivotLevelDepth; l++) {
				if (l > 0) {
					return false;
				} else {
					if (levelsToExpand == null) {
						levelsToExpand = new ArrayList<>();
					}
					levelsToExpand.add(levels.get(l));
				}
			}
		}

		final JustInTimeExpandLocationProcedure procedure =
				new JustInTimeExpandLocationProcedure(
						location,
						cleanseLocation,
						levelsToExpand,
						hierarchies,
						compiledFilter,
						mapping,
						maxSize);

		// Contributions and removals are fed to the same procedure, so one projection index
		// gathers both. A false from process only stops the current list.
		if (impactedContributionsPointsPerCollector != null) {
			for (final IPointList impactedPoints : impactedContributionsPointsPerCollector) {
				if (!procedure.process(impactedPoints)) {
					break;
				}
			}
		}
		if (impactedRemovalsPointsPerCollector != null) {
			for (final IPointList impactedPoints : impactedRemovalsPointsPerCollector) {
				if (!procedure.process(impactedPoints)) {
					break;
				}
			}
		}
		final List<ILocation> expansionResult = procedure.complete();
		final boolean contributedResult;

		if (expansionResult != null) {
			results.addAll(expansionResult);
			// Even a non-null expansion is counted as a failure if it is larger than maxSize; it
			// has still been added to the results.
			contributedResult = maxSize < 0 || expansionResult.size() <= maxSize;
		} else {
			contributedResult = false;
		}

		if (printTimings && logger.isLoggable(Level.INFO)) {
			final long elapsed = System.nanoTime() - start;
			logger.info(JustInTimeExpandLocationProcedure.class.getSimpleName() +
					" expanded " + location + " into " + results.size() +
					" locations, in " + TimeUnit.NANOSECONDS.toMillis(elapsed) + "ms.");
		}

		return contributedResult;
	}

}
