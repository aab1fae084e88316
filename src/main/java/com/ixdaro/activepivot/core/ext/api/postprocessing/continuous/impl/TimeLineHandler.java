package com.ixdaro.activepivot.core.ext.api.postprocessing.continuous.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ITimeLinePostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.realtime.AAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.api.realtime.AAsyncAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.private_.postprocessing.TimeLineHelpers;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.api.realtime.IMeasureDependentAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.IExpandLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import gnu.trove.set.hash.TCustomHashSet;
import gnu.trove.strategy.HashingStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * An {@link IAggregatesContinuousHandler} used with {@link ITimeLinePostProcessor timeline post
 * processors}.
 *
 * <p>
 * Handles updates by computing the impact of the event using its {@link ITimeLinePostProcessor
 * PostProcessor} when possible.
 *
 */
public class TimeLineHandler extends AAggregatesContinuousHandler<IActivePivotTransactionInfo>
		implements IMeasureDependentAggregatesContinuousHandler<IActivePivotTransactionInfo> {

	/** Class' logger. */
	private static final Logger LOGGER = MessagesQueries.getLogger(TimeLineHandler.class);

	/** Key of this type of handler in the factory. */
	public static final String PLUGIN_KEY = "TIMELINE";

	/**
	 * The PostProcessor that will be used to compute the impact of a transaction.
	 */
	protected ITimeLinePostProcessor timeLinePostProcessor;

	/** The measure tracked for computing position update impact. */
	protected final IMeasureMember measure;

	/**
	 * @param pivot the pivot whose updates are monitored
	 * @param measuresProvider the postprocessor provider
	 * @param properties must contain, under the <code>continuousQueryHandlerMeasure</code> key, the
	 *     measure the query handler will compute the position update impact from
	 */
	public TimeLineHandler(
			IActivePivotVersion pivot, IMeasuresProvider measuresProvider, Properties properties) {
		super(pivot);
		// The measure name comes from the continuousQueryHandlerMeasure property; the constructor
		// below rejects any measure that does not resolve to a timeline post processor.
		measure = measuresProvider.getMeasure(properties.getProperty("continuousQueryHandlerMeasure"));

		if (measure instanceof IPostProcessedMeasure) {
			final IPostProcessor postProcessor = ((IInternalMeasuresProvider) measuresProvider)
					.getPostProcessor((IPostProcessedMeasure) measure);
			if (postProcessor instanceof ITimeLinePostProcessor) {
				this.timeLinePostProcessor = (ITimeLinePostProcessor) postProcessor;
			}
		}
		// Reached when the measure is not post processed or its post processor is not a timeline
		// one, so a constructed handler always has a non-null timeLinePostProcessor.
		if (timeLinePostProcessor == null) {
			throw new IxdaRoRuntimeException(
					"This handler handles only " + ITimeLinePostProcessor.class + " postprocessors.");
		}
	}

	@Override
	protected TimeLineHandlerInfo createInfo() {
		return new TimeLineHandlerInfo(getType(), getStreamKey(), measure.getName());
	}

	@Override
	public IImpact computeImpact(ILocation location, IActivePivotTransactionInfo event) {
		// Distributed pivots are not narrowed down: the whole requested location is refreshed.
		if (((ActivePivotVersion) this.pivot).isDistributed()) {
			return Impact.fullRefresh(location);
		}

		// The constructor guarantees a non-null post processor, so this branch is only reachable
		// if a subclass clears the field.
		if (timeLinePostProcessor == null) {
			return computeStandardImpact(location, event);
		} else {
			// Use the postprocessor to narrow down the impact
			return computeImpactUsingPostProcessor(location, event);
		}
	}

	private IImpact computeStandardImpact(ILocation location, IActivePivotTransactionInfo event) {
		try {
			// Copied into a new set so that adding the removed-object impact does not modify the
			// set returned by the transaction.
			final Set<ILocation> impact =
					new HashSet<>(event.computeAddedObjectsImpact(Collections.singleton(location)));
			final Set<ILocation> removedPointCandidates =
					event.computeRemovedObjectsImpact(Collections.singleton(location));
			impact.addAll(removedPointCandidates);
			return new Impact(location, impact, removedPointCandidates);
		} catch (final ActivePivotTransactionException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	private IImpact computeImpactUsingPostProcessor(
			ILocation location, IActivePivotTransactionInfo event) {
		// Builds the impact data first because the reference timeline is derived from its range
		// location arrays.
		final ImpactData impactData = createImpactData(location, event);
		// Build the reference timeline from the time range locations
		final SortedSet<IAxisMember> refTimeline =
				timeLinePostProcessor.buildReferenceTimeLine(impactData.getRangeLocationArrays());

		// Identify the removed members
		final List<Object[]> removedMembers = computeRemovedMembers(impactData, refTimeline, event);
		// We group the known impact leaves by ordinary non time locations
		final Map<TimeLineHelpers.LocationKey, SortedSet<ILocation>> accumulatedPositions =
				accumulatePositionsFromReferenceTimeLine(impactData, refTimeline);
		// In order to compute the impact, we iterate over the reference timeline
		// and generate a new position value each time a new position is added to this timeline,
		// or whenever the time constraints on the impact requested for this query are fulfilled.
		final Set<ILocation> impact =
				computeTimeLocationImpact(impactData, accumulatedPositions, refTimeline, location);

		// When no members were removed, both sets are the same instance, so the loop below adding
		// to impact also fills the removed candidates. With removed members they must be distinct
		// so removed points do not leak into the added impact.
		final Set<ILocation> removedPointCandidates;
		if (!removedMembers.isEmpty()) {
			// Ensure that the removed points candidates and the impact are two separate sets
			removedPointCandidates = new HashSet<>(impact);
		} else {
			removedPointCandidates = impact;
		}

		// Finally, as we only know about the positions that exist in the reference timeline,
		// we have to identify which ordinary non time locations actually exist in the
		// cube and complement the removed and added points to match the cube state.
		if (!removedMembers.isEmpty() || !impactData.getMembersNotInImpact().isEmpty()) {
			// Create a pattern to retrieve all the ordinary non time locations having this transaction
			// impact for some dates in the time range.
			final ILocation nonTimeLocationPattern =
					LocationUtil.createModifiedLocation(
							location, timeLinePostProcessor.getTimeHierarchyIdx(), new Object[] {null});
			// Any failure of the expand query or of the removed-object computation is rethrown
			// unchecked, aborting the whole impact computation.
			try {
				final IExpandLocationsQuery expandQuery =
						Registry.create(
								IExpandLocationsQuery.class, Collections.singleton(nonTimeLocationPattern));
				// Copied so that the removed-object candidates can be merged without touching the
				// query result.
				final Set<ILocation> nonTimeLocations = new HashSet<>(pivot.execute(expandQuery));
				// Also add removed points candidates
				nonTimeLocations.addAll(
						event.computeRemovedObjectsImpact(Collections.singleton(nonTimeLocationPattern)));

				// Get the removed members and the added members and complete these
				// sets for each values located by ordinary non time points which exist in the cube.
				for (final ILocation nonTimeLocation : nonTimeLocations) {
					// The time coordinates are reset to one null per template level, so generate
					// fills exactly the time path of each removed or added member.
					final ILocationPattern parentLocation =
							LocationUtil.createModifiedLocation(
											nonTimeLocation,
											timeLinePostProcessor.getTimeHierarchyIdx(),
											new Object[impactData.getTimeTemplate().length])
									.createRangeCoordPattern();
					for (final Object[] removedMemberPath : removedMembers) {
						final ILocation removedPoint = parentLocation.generate(removedMemberPath);
						removedPointCandidates.add(removedPoint);
					}
					for (final Object[] addMemberPath : impactData.getMembersNotInImpact()) {
						final ILocation addedPoint = parentLocation.generate(addMemberPath);
						impact.add(addedPoint);
					}
				}
			} catch (final Exception e) {
				throw new IxdaRoRuntimeException(e);
			}
		}

		return new Impact(location, impact, removedPointCandidates);
	}

	/**
	 * Create the Impact data containing all the relevant data to compute the impact of the
	 * transaction.
	 *
	 * @param location The initial location
	 * @param event the transaction
	 * @return the Impact data
	 */
	private ImpactData createImpactData(ILocation location, IActivePivotTransactionInfo event) {
		final List<Object[]> rangeLocationArrays = new ArrayList<>();
		final List<ILocation> locations = new ArrayList<>();
		final Object[] timeTemplate =
				this.timeLinePostProcessor.computeRequiredLocations(
						location, rangeLocationArrays, locations);

		final Set<ILocation> addedObjectsImpact = new HashSet<>();
		Set<Object[]> newTimeLineMembers;
		Set<Object[]> membersNotInImpact;

		try {
			// Added impact is computed before the removed one so that filterCoveredImpacts only
			// sees locations from added objects.
			addedObjectsImpact.addAll(event.computeAddedObjectsImpact(locations));
			newTimeLineMembers = computePotentialAddedMembers(timeTemplate, event);
			membersNotInImpact =
					filterCoveredImpacts(addedObjectsImpact, timeTemplate, newTimeLineMembers);
			addedObjectsImpact.addAll(event.computeRemovedObjectsImpact(locations));
		} catch (final ActivePivotTransactionException e) {
			// On a transaction error the impact falls back to whatever was gathered so far, with
			// no added or uncovered members, and the error is only logged.
			membersNotInImpact = Collections.emptySet();
			newTimeLineMembers = Collections.emptySet();
			LOGGER.log(
					MessageUtil.logRecord(
							Level.SEVERE,
							e,
							"Error while computing the impact of the following transaction on the Stream2Position measure: {0}",
							event));
		}
		return new ImpactData(
				timeTemplate,
				rangeLocationArrays,
				addedObjectsImpact,
				membersNotInImpact,
				newTimeLineMembers,
				computeTimeRangeCoords(location),
				computeNonTimeRangeCoords(location));
	}

	/**
	 * Returns the potential added member paths not covered by any impacted location deep enough on
	 * the time hierarchy. For example, with a two-level template, a path [d1, t1] is dropped if
	 * some location has time coordinates [d1, null], null acting as a wildcard scope.
	 */
	private Set<Object[]> filterCoveredImpacts(
			Set<ILocation> impact, Object[] timeTemplate, Set<Object[]> potentialAddedMembers) {
		Set<Object[]> filteredImpact = new HashSet<>(potentialAddedMembers);
		final Object[] tmpPath = new Object[timeTemplate.length];
		final int timeHierarchyOrdinal = this.timeLinePostProcessor.getTimeHierarchyIdx();
		for (final ILocation loc : impact) {
			// Stops early once every path is covered; nothing more can be filtered.
			if (filteredImpact.isEmpty()) {
				break;
			} else if (loc.getLevelDepth(timeHierarchyOrdinal) < timeTemplate.length) {
				continue;
			} else {
				// tmpPath is reused for each location; only the first template length coordinates
				// are read.
				for (int i = 0; i < tmpPath.length; i++) {
					tmpPath[i] = loc.getCoordinate(timeHierarchyOrdinal, i);
				}
				filteredImpact =
						filteredImpact.stream()
								.filter(
										path -> {
											boolean isCovered = true;
											// A path is covered only when every one of its levels
											// lies in the location's scope at the same level.
											for (int i = 0; i < path.length; i++) {
												isCovered &=
														LocationUtil.doesCoordinateBelongToScope(path[i], tmpPath[i]);
											}
											return !isCovered;
										})
								.collect(Collectors.toSet());
			}
		}
		return filteredImpact;
	}

	/**
	 * Returns a map associating time timelines to their corresponding ordinary non time location key.
	 *
	 * @param impactData the impact data
	 * @param refTimeline a reference timeline
	 * @return The {@link Map} describing the timelines associated to the ordinary non time location
	 *     keys
	 */
	private Map<TimeLineHelpers.LocationKey, SortedSet<ILocation>> accumulatePositionsFromReferenceTimeLine(
			ImpactData impactData, SortedSet<IAxisMember> refTimeline) {
		final Map<TimeLineHelpers.LocationKey, SortedSet<ILocation>> accumulatedPositions = new HashMap<>();
		for (final ILocation loc : impactData.getAddedImpact()) {
			// Only leaves present in the reference timeline are grouped; other added impacts are
			// ignored here.
			if (refTimeline.contains(loc)) {
				final TimeLineHelpers.LocationKey locationKey =
						new TimeLineHelpers.LocationKey(loc, impactData.getNonTimeRangeCoords());
				SortedSet<ILocation> timeline = accumulatedPositions.get(locationKey);
				if (timeline == null) {
					// Each group is sorted with the post processor's time comparator so that the
					// walk below meets impacted leaves in time order.
					timeline = new TreeSet<>(this.timeLinePostProcessor.getTimeComparator());
					accumulatedPositions.put(locationKey, timeline);
				}
				timeline.add(loc);
			}
		}
		return accumulatedPositions;
	}

	/**
	 * Computes and returns the impact of a transaction.
	 *
	 * @param impactData the impact data
	 * @param accumulatedPositions the positions associated to the ordinary non time locations
	 * @param refTimeline the reference timeline
	 * @param location the location used as an initial seed for the impact computation (typically the
	 *     requested update target)
	 * @return the impact
	 */
	private Set<ILocation> computeTimeLocationImpact(
			ImpactData impactData,
			Map<TimeLineHelpers.LocationKey, SortedSet<ILocation>> accumulatedPositions,
			SortedSet<IAxisMember> refTimeline,
			ILocation location) {
		final Set<ILocation> impact = new HashSet<>();
		final int[][] timeRangeCoords = impactData.getTimeRangeCoords();
		final Comparator<Object> timeComparator =
				this.timeLinePostProcessor.getTimeComparator();
		for (final Map.Entry<TimeLineHelpers.LocationKey, SortedSet<ILocation>> entry :
				accumulatedPositions.entrySet()) {
			final TimeLineHelpers.LocationKey locationKey = entry.getKey();
			// Create position template and get the timeline
			final ILocation timelineTemplate =
					LocationUtil.valuesToLocation(
							location, impactData.getNonTimeRangeCoords(), locationKey.key);
			final ILocationPattern locationPattern = timelineTemplate.createRangeCoordPattern();
			final SortedSet<ILocation> timeline = entry.getValue();
			// Once set, includeInImpact stays true for the rest of the reference timeline: every
			// later point of this group depends on an impacted earlier value.
			boolean includeInImpact = false;
			boolean isFirstTimeLineMember = true;
			final Iterator<ILocation> it = timeline.iterator();
			// The timeline is never empty: it is only created when a location is added to it
			ILocation nextEntry = it.next();
			// Explore the reference timeline and stop at each point belonging to the impact
			// and compute the resulting position of this impact as long as the target location,
			// this leaf is associated to, is in the stream window.
			for (final IAxisMember curMember : refTimeline) {
				final Object[] timeValues = curMember.getObjectPath();
				final boolean isNewTimeLineMember =
						impactData.getNewTimeLineMembers().stream()
								.anyMatch(m -> Arrays.equals(m, timeValues));

				// To determine which kind of position is required,
				// we have to track evolving position values along the timeline. A position value starts
				// to be updated as soon as the time coordinate it is affected by belongs to the current
				// stream.
				if (nextEntry != null
						&& (hasPreviousValue(curMember, nextEntry, timeComparator)
								// If the position is required for a previous stream and depends on the values in the
								// past,
								// we extend the treated timeline as soon as a new point is to be added at the end of
								// this timeline.
								|| includeAsNewTimeLineMember(isNewTimeLineMember, isFirstTimeLineMember))) {
					// Each consumed leaf advances nextEntry; after the last one it becomes null
					// and no further leaf can trigger inclusion.
					includeInImpact = true;
					if (it.hasNext()) {
						nextEntry = it.next();
					} else {
						nextEntry = null;
					}
				}
				if (isFirstTimeLineMember) {
					isFirstTimeLineMember = false;
				}
				// Finally check whether the position is required
				if (includeInImpact
						&& TimeLineHelpers.templateMatching(impactData.getTimeTemplate(), timeValues)) {
					final Object[] childValues = new Object[timeRangeCoords.length];
					// Add a modified range coord: <a, b> --> <a, b, curMember>
					for (int wcIdx = 0; wcIdx < timeRangeCoords.length; wcIdx++) {
						// Each range coordinate column takes the time value at the level stored in
						// its second slot, e.g. timeRangeCoords {{0, 2}} takes timeValues[2].
						childValues[wcIdx] = timeValues[timeRangeCoords[wcIdx][1]];
					}
					final ILocation currentLocation = locationPattern.generate(childValues);
					impact.add(currentLocation);
				}
			}
		}
		return impact;
	}

	/**
	 * Checks, depending on the position type of the postprocessor, whether the impacted location
	 * is before the given member of the timeline (inclusive for the current stream, exclusive for
	 * the previous stream).
	 *
	 * @param member the member of the timeline used to compute other positions
	 * @param impactedLocation the first known impacted location not yet treated
	 * @param timeComparator the position time comparator
	 * @return <code>true</code> if <code>member</code> is bound to compute more positions,
	 *     <code>false</code> otherwise
	 */
	private boolean hasPreviousValue(
			IAxisMember member, ILocation impactedLocation, Comparator<Object> timeComparator) {
		// CURRENT_STREAM includes the point equal in time to the impacted leaf; PREVIOUS_STREAM
		// only includes points strictly after it, because a previous-stream position is first
		// affected by the next point.
		switch (timeLinePostProcessor.getPositionType()) {
			case CURRENT_STREAM:
				if (timeComparator.compare(member, impactedLocation) >= 0) {
					return true;
				}
				break;
			case PREVIOUS_STREAM:
				if (timeComparator.compare(member, impactedLocation) > 0) {
					return true;
				}
				break;
			default:
				return false;
		}
		return false;
	}

	private boolean includeAsNewTimeLineMember(
			boolean isNewTimeLineMember, boolean isFirstTimeLineMember) {
		// The first reference member never counts as new, since a previous-stream position has no
		// earlier point to shift.
		boolean newAndNotFirst = isNewTimeLineMember && !isFirstTimeLineMember;
		return timeLinePostProcessor.getPositionType() == ITimeLinePostProcessor.PositionTypes.PREVIOUS_STREAM
				&& newAndNotFirst;
	}

	/**
	 * Compute the removed time members matching the time template and add them to the timeline.
	 *
	 * @param impactData the impact data
	 * @param timeLine an order collection containing the timeline used for computing this position
	 * @param event the current transaction
	 * @return the paths of the removed members that were not yet in the timeline
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> computeRemovedMembers(
			ImpactData impactData, SortedSet<IAxisMember> timeLine, IActivePivotTransactionInfo event) {
		for (final Map.Entry<IHierarchy, List<? extends IMember>> entry :
				event.getRemovedMembers().entrySet()) {
			// The removed member map is keyed by hierarchy; the ordinal sits one above the post
			// processor's time hierarchy index, which this comparison assumes.
			if (entry.getKey().getOrdinal() != timeLinePostProcessor.getTimeHierarchyIdx() + 1) {
				continue;
			}

			final List<? extends IAxisMember> removedLeafMembers = (List<? extends IAxisMember>) entry.getValue();
			final Collection<? extends IAxisMember> potentialRemovedMembers =
					retrieveMembers(removedLeafMembers, impactData.getTimeTemplate());
			final List<Object[]> removedObjectPaths = new ArrayList<>(potentialRemovedMembers.size());
			// Add the removed members to the timeline, keeping those that were missing from it
			for (final IAxisMember removedMember : potentialRemovedMembers) {
				final Object[] objectPath = removedMember.getObjectPath();
				// SortedSet.add returns false for members already present, so only paths newly
				// added to the timeline are reported as removed; the timeline itself is modified
				// in place.
				if (timeLine.add(removedMember)) {
					removedObjectPaths.add(objectPath);
				}
			}
			// Only the first matching time hierarchy entry is processed.
			return removedObjectPaths;
		}
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	protected Set<Object[]> computePotentialAddedMembers(
			Object[] timeTemplate, IActivePivotTransactionInfo event) {
		for (final Map.Entry<IHierarchy, List<? extends IMember>> entry :
				event.getNewMembers().entrySet()) {
			// Check if the entry matches to the appropriate TS
			if (entry.getKey().getOrdinal() != timeLinePostProcessor.getTimeHierarchyIdx() + 1) {
				continue;
			}

			final List<? extends IAxisMember> addedLeafMembers = (List<? extends IAxisMember>) entry.getValue();
			final Collection<? extends IAxisMember> potentialAddedMembers =
					retrieveMembers(addedLeafMembers, timeTemplate);
			// Uses array content hashing so duplicate paths collapse, unlike a plain HashSet of
			// arrays which compares by identity.
			final Set<Object[]> paths =
					new TCustomHashSet<>(ArrayHashingStrategy.instance());
			for (final IAxisMember member : potentialAddedMembers) {
				paths.add(member.getObjectPath());
			}
			return paths;
		}
		return Collections.emptySet();
	}

	/**
	 * Find, for each given member, its ancestor at the depth of the provided path, and keep it if it
	 * matches the path.
	 */
	private static Collection<IAxisMember> retrieveMembers(
			List<? extends IAxisMember> members, Object[] path) {
		final Set<IAxisMember> result = new HashSet<>();
		for (IAxisMember member : members) {
			// Template levels are matched from the deepest one upward; depth mirrors the member
			// depth after trimming.
			int depth = path.length - 1;
			// Remove the sub-levels
			while (member.getDepth() > depth) {
				member = member.getParent();
			}
			final IAxisMember m = member;
			// Try to check the location by going upward
			while (depth >= 0) {
				// A null template value matches any member at that level; a collection matches any
				// contained discriminator; any other value must be equal.
				if (null == path[depth]) {
					// OK, just a wildcard
				} else if (path[depth] instanceof Collection<?>) {
					if (!((Collection<?>) path[depth]).contains(member.getDiscriminator())) {
						// Not part of the scope, get away
						break;
					}
				} else if (!path[depth].equals(member.getDiscriminator())) {
					// Not the same value, get away
					break;
				}
				// Still seems part of the scope
				member = member.getParent();
				depth--;
			}
			// depth below zero means every level matched; a break leaves depth non-negative and
			// the member is skipped. Duplicates ancestors collapse in the result set.
			if (depth < 0) {
				result.add(m);
			}
		}
		return result;
	}

	/**
	 * @param location the location whose range coordinates are computed
	 * @return the range coordinates of <code>location</code> on the time hierarchy idx
	 */
	public int[][] computeTimeRangeCoords(final ILocation location) {
		return LocationUtil.computeRangeCoordsOnHier(
				this.timeLinePostProcessor.getTimeHierarchyIdx(), location);
	}

	/**
	 * @param location the location whose range coordinates are computed
	 * @return the range coordinates of <code>location</code> outside the time hierarchy idx
	 */
	public int[][] computeNonTimeRangeCoords(final ILocation location) {
		return LocationUtil.computeRangeCoordsOutsideHierarchy(
				this.timeLinePostProcessor.getTimeHierarchyIdx(), location);
	}

	@Override
	public String getStreamKey() {
		return "TRANSACTION";
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Only the time hierarchy index of the post processor is hashed, consistent with equals.
		result =
				prime * result
						+ (this.timeLinePostProcessor == null
								? 0
								: this.timeLinePostProcessor.getTimeHierarchyIdx());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final TimeLineHandler other = (TimeLineHandler) obj;
		// Two handlers with the same base state and time hierarchy index are equal regardless of
		// which post processor instance they hold.
		if (this.timeLinePostProcessor == null && other.timeLinePostProcessor == null) {
			return true;
		} else if (this.timeLinePostProcessor != null && other.timeLinePostProcessor != null) {
			if (this.timeLinePostProcessor.getTimeHierarchyIdx()
					!= other.timeLinePostProcessor.getTimeHierarchyIdx()) {
				return false;
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * A data class used to store the relevant data necessary to compute the impact of a delta.
	 */
	@Data
	private static class ImpactData {
		/**
		 * The position template, a timestamp value array.<br>
		 * Delta locations can be located by the leaves of the stream or by some parent.
		 *
		 * @see ITimeLinePostProcessor#computeRequiredLocations(ILocation, List, List)
		 */
		private final Object[] timeTemplate;
		/** An array of all the objects paths generated by the time range locations pattern. */
		private final List<Object[]> rangeLocationArrays;
		/** The set of potential impacted locations. */
		private final Set<ILocation> addedImpact;
		/**
		 * The set of values located by existing ordinary non time locations that were not part of the
		 * locations required by the query but should be added to the result. Aka the new values that
		 * actually shifted other positions and were not added in the query patch.
		 */
		private final Set<Object[]> membersNotInImpact;
		/**
		 * The set of time members added to the time hierarchy, remains useful only when the position
		 * type is {@link ITimeLinePostProcessor.PositionTypes#PREVIOUS_STREAM}.
		 */
		private final Set<Object[]> newTimeLineMembers;
		/** The range coordinates set on the timestamp hierarchy. */
		private final int[][] timeRangeCoords;
		/** The range coordinates set somewhere out the timestamp hierarchy. */
		private final int[][] nonTimeRangeCoords;
	}

	/**
	 * Hashing strategy specialised for array objects.
	 *
	 * @param <E> the class of array to hash
	 */
	public static final class ArrayHashingStrategy<E> implements HashingStrategy<E[]> {

		/** Mandatory serialVersionUID. */
		private static final long serialVersionUID = 1L;

		/** Unique instance of {@link ArrayHashingStrategy}. */
		public static final ArrayHashingStrategy INSTANCE = new ArrayHashingStrategy();

		/** Hidden constructor. */
		private ArrayHashingStrategy() {
			// nothing
		}

		@Override
		public int computeHashCode(E[] object) {
			return Arrays.hashCode(object);
		}

		@Override
		public boolean equals(E[] o1, E[] o2) {
			return Arrays.equals(o1, o2);
		}

		/**
		 * Get the instance of {@link ArrayHashingStrategy}.
		 *
		 * @param <T> the type of objects to hash
		 * @return the instance of {@link ArrayHashingStrategy}
		 */
		public static <T> HashingStrategy<T[]> instance() {
			return INSTANCE;
		}
	}

	/** TimeLineHandler specific info for this queryHandler types. */
	public static class TimeLineHandlerInfo
			extends AAsyncAggregatesContinuousHandler.AggregatesContinuousHandlerInfo {

		/** The measure id to monitor */
		protected final String measureName;

		/**
		 * Constructor.
		 *
		 * @param pluginKey The plugin key.
		 * @param streamKey The name of the stream this queryHandler is tracking.
		 * @param measureName The measure id to monitor.
		 */
		public TimeLineHandlerInfo(String pluginKey, String streamKey, String measureName) {
			super(pluginKey, streamKey);
			this.measureName = measureName;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			return super.hashCode() * prime + (this.measureName == null ? 0 : this.measureName.hashCode());
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj)) {
				return false;
			}

			// The cast relies on super.equals having already rejected objects of another class.
			final TimeLineHandlerInfo other = (TimeLineHandlerInfo) obj;
			if (this.measureName == null) {
				if (other.measureName != null) {
					return false;
				}
			} else if (!this.measureName.equals(other.measureName)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName()
					+ " [pluginKey()="
					+ getPluginKey()
					+ ", streamKey="
					+ getStreamKey()
					+ ", measure="
					+ measureName
					+ "]";
		}
	}
}
