package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.postprocessing.TimeLineHelpers;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.concurrency.api.interrupt.InterruptionUtil;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.CollectionUtil;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Post-processor which exposes time-line data to consumers.
 *
 * <p>Its purpose is to handle code related to manipulating the time-line values in a uniform way.
 *
 * <p>This class has two main purposes:
 *
 * <ol>
 *   <li>pick time-series data in order to provide it to the underlying post-processor
 *   <li>provide an efficient way to aggregate rolled up time-series
 * </ol>
 *
 * @param <OutputT> type of time series position value produced by this PP
 */
abstract public class ATimeLinePostProcessor<OutputT> extends AAdvancedPostProcessor implements ITimeLinePostProcessor {

	// ------------------------------------------------------------
	// Constants

	/**
	 * Property specifying the hierarchy on which time should be computed.
	 */
	public final static String TIME_HIERARCHY_PROPERTY = "timeHierarchyName";

	/**
	 * Property specifying the order of the hierarchy on which time should be computed.
	 */
	public final static String REVERSE_ORDER_PROPERTY = "reverseHierarchyOrder";

	/**
	 * Property specifying a member on the hierarchy that should be excluded.
	 */
	public final static String MEMBER_TO_EXCLUDE = "memberToExclude";

	/**
	 * Property specifying the kind of positions that should be computed
	 */
	public final static String POSITION_TYPE = "positionType";

	// ------------------------------------------------------------
	// Properties
	/** Hierarchy associated with the time-line. */
	protected IHierarchy timeHierarchy;
	/** Index for the {@link #timeHierarchy} in the hierarchies array. */
	protected int timeHierarchyIdx;
	/** The comparator to use while iterating over the time hierarchy */
	protected HierarchyComparator timeComparator;
	/** The measure used to create time-series */
	protected String streamMeasureName;

	/** The type of positions computed */
	protected ITimeLinePostProcessor.PositionTypes positionType;

	/** The value associated to a potential member of the time hierarchy we should exclude of the computation */
	protected String memberToRemove;

	/** Name of the prefetcher associated to this PP. */
	protected static final String TIMELINE_PREFETCHER_NAME = "TIMELINE";
	// ------------------------------------------------------------

	protected ATimeLinePostProcessor(String name, IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	public IHierarchy getTimeHierarchy() {
		return this.timeHierarchy;
	}

	@Override
	public int getTimeHierarchyIdx() {
		return this.timeHierarchyIdx;
	}

	@Override
	public Comparator<Object> getTimeComparator() {
		return this.timeComparator;
	}

	@Override
	public ITimeLinePostProcessor.PositionTypes getPositionType() {
		return this.positionType;
	}

	/**
	 * Gets the initial position for this post-processor.
	 *
	 * @return the initial position to use
	 */
	protected abstract OutputT getInitialPosition();

	/**
	 * Moves an entry of the sub-stream on top of a position.
	 *
	 * This allows an incremental computation of the time-series on the cube
	 *
	 * @param subContributor the sub-stream to append
	 * @param position the current position of the accumulation
	 * @return the new position of the accumulation computation
	 */
	protected abstract OutputT aggregateNextEntry(OutputT position, Object subContributor);

	/**
	 * Extension point that computes the required locations (usually on the multi dimensional point) from a single location.
	 *
	 * In addition it builds partition and time point templates.
	 *
	 * @param wildcardPoint The location of the wildcard point.
	 * @param rangeLocationArrays An array of risk-periods, each entry of the array being a location list having a single location only.
	 * This basically corresponds to the input to build the template for
	 * @param locations buffer that will be filled with the locations to build the request with.
	 */
	@Override
	public abstract Object[] computeRequiredLocations(final ILocation wildcardPoint, final Collection<Object[]> rangeLocationArrays, Collection<ILocation> locations);

	// ------------------------------------------------------------
	// Methods

	@Override
	public void init(Properties properties) throws IxdaRoException {
		// The stream measure name must be set before super.init, because
		// initializeUnderlyingMeasures and the prefetcher constructor both read streamMeasureName
		// during parent initialisation.
		if (properties.containsKey("underlyingMeasures")) {
			this.streamMeasureName = properties.getProperty("underlyingMeasures");
		} else {
			throw new PostProcessorInitializationException("Post processor " + getName() + " is missing the mandatory property underlyingMeasures");
		}
		super.init(properties);
		if (properties.containsKey(TIME_HIERARCHY_PROPERTY)) {
			final IHierarchy hier = getHierarchyAssociatedWithProperty(TIME_HIERARCHY_PROPERTY);
			final int timeHierarchyOrdinal = hier.getOrdinal();
			this.timeHierarchy = getActivePivot().getHierarchies().get(timeHierarchyOrdinal);
			// Hierarchy ordinals start at 1 while the index into the location's coordinate array
			// starts at 0, so a hierarchy with ordinal 3 maps to index 2.
			this.timeHierarchyIdx = this.timeHierarchy.getOrdinal() - 1;
			final boolean reverseOrder = Boolean.parseBoolean(properties.getProperty(REVERSE_ORDER_PROPERTY, "false"));
			if (reverseOrder) {
				this.timeComparator = new ReverseHierarchyComparator(this.timeHierarchy.getHierarchyInfo(), this.timeHierarchy.getLevels());
			} else {
				this.timeComparator = new HierarchyComparator(this.timeHierarchy.getHierarchyInfo(), this.timeHierarchy.getLevels());
			}

			// Defaults to PREVIOUS_STREAM; an unknown value makes valueOf throw
			// IllegalArgumentException and init fails.
			this.positionType = PositionTypes.valueOf(
					properties.getProperty(POSITION_TYPE, PositionTypes.PREVIOUS_STREAM.name()));

			this.memberToRemove = properties.getProperty(MEMBER_TO_EXCLUDE, null);
		} else {
			throw new PostProcessorInitializationException("Post processor " + getName() + " is missing the mandatory property " + TIME_HIERARCHY_PROPERTY);
		}
	}

	@Override
	protected Set<String> initializeContinuousQueryHandlers(Properties properties) {
		final Set<String> continuousQueryHandlers = super.initializeContinuousQueryHandlers(properties);
		// This PP does not read stored measures
		continuousQueryHandlers.remove("STORED");

		// The PP requires that a prefetcher is associated to it
		if (!continuousQueryHandlers.contains(TIMELINE_PREFETCHER_NAME)) {
			if (this.logger.isLoggable(Level.FINE)) {
				this.logger.log(Level.FINE, "Automatically registering continuous query handler " + TIMELINE_PREFETCHER_NAME + " on " + this.name);
			}
			continuousQueryHandlers.add(TIMELINE_PREFETCHER_NAME);
		}

		return continuousQueryHandlers;
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) throws PostProcessorInitializationException {
		return ArrayUtil.mutableList(
				new IPrefetcher<?>[]{new TimeLinePrefetcher(TIMELINE_PREFETCHER_NAME, this)});
	}

	@Override
	protected List<String> initializeUnderlyingMeasures(Properties properties) {
		return ArrayUtil.mutableList(new String[]{this.streamMeasureName});
	}

	@Override
	public void compute(final ILocation location, IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
		// Every request of this prefetcher carries the same context object content, so only the
		// first one is read below.
		final Collection<? extends IPrefetchRequest<ATimeLinePostProcessor.TimeLinePrefetchRequestContext>> prefetchRequests = retriever.getPrefechRequests(TIMELINE_PREFETCHER_NAME);
		if (prefetchRequests.isEmpty()) {
			return; // Nothing to process
		}
		final TimeLinePrefetchRequestContext prefetchRequestContext = prefetchRequests.iterator().next().getContext();
		final ILocation cleansedScope = ((IScopeLocation) retriever.getLocation()).getCleansedLocation();
		final int[][] timeRangeCoords = computeTimeRangeCoords(cleansedScope);
		final int[][] nonTimeRangeCoords = computeNonTimeRangeCoords(cleansedScope);
		final List<Object[]> rangeLocationArrays = prefetchRequestContext.rangeLocationArrays;
		final Object[] timeTemplate = prefetchRequestContext.timeTemplate;

		// One scope per prefetch request; the scope index assigned in toScopeMap is the position
		// used in every per-scope array here.
		final int numScope = prefetchRequests.size();
		// The scope points, with unique ids - associated with the index of the prefetchRequests
		final TObjectIntMap<ILocation> scopeToIndex = toScopeMap(prefetchRequests);
		// Comparators associated to the scope points
		final Comparator<Object>[] scopeComparators = createScopeComparators(prefetchRequests);
		// The time-line associated to the scope time-points (the time-line can be restricted such that range-filtering is verified)
		final SortedSet<IAxisMember>[] refTimeLinesByScope = buildScopeReferenceTimeLines(rangeLocationArrays, scopeComparators);

		// Groups retrieved values by their coordinates outside the time hierarchy, with one
		// time-sorted map per scope for each group.
		final Map<TimeLineHelpers.LocationKey, SortedMap<ILocation, Object>[]> accumulatedPositions = accumulatePositions(retriever, prefetchRequests, scopeToIndex, refTimeLinesByScope, nonTimeRangeCoords, numScope, scopeComparators);

		// The points to return
		final IPointLocationBuilder locationBuilder = retriever.createPointLocationBuilder();

		// Computes the corresponding range-coordinates in the location builder
		final int[] timeRangeCoordInBuilder = new int[timeRangeCoords.length];
		for (int wcIdx = 0; wcIdx < timeRangeCoords.length; wcIdx++) {
			timeRangeCoordInBuilder[wcIdx] = locationBuilder.getRangeCoordIndex(timeRangeCoords[wcIdx][0], timeRangeCoords[wcIdx][1]);
		}

		// Each non-time key produces its own independent running position, restarted from
		// getInitialPosition.
		for (final Map.Entry<TimeLineHelpers.LocationKey, SortedMap<ILocation, Object>[]> entry : accumulatedPositions.entrySet()) {
			locationBuilder.reset();
			final TimeLineHelpers.LocationKey locationKey = entry.getKey();
			for (int i = 0; i < nonTimeRangeCoords.length; i++) {
				locationBuilder.setCoordinate(nonTimeRangeCoords[i][0], nonTimeRangeCoords[i][1], locationKey.key[i]);
			}
			final SortedMap<ILocation, Object>[] timelines = entry.getValue();
			OutputT currentPosition = getInitialPosition();
			final Iterator<Map.Entry<ILocation, Object>> it = iterator(timelines);
			// Safe only because a key exists in accumulatedPositions only after at least one value
			// was put into one of its maps, so the merged iterator has an entry.
			Map.Entry<ILocation, Object> nextEntry = it.next();
			ILocation nextEntryLocation = nextEntry.getKey();

			// Walks all scope reference time-lines in sequence; buildScopeReferenceTimeLines trims
			// overlaps so parents are not visited twice.
			final Iterator<? extends IAxisMember> iterator = CollectionUtil.iterator(refTimeLinesByScope);

			while(iterator.hasNext()){
				final IAxisMember curMember = iterator.next();

				// All the positions on "memberToExclude" are removed from the timeline.
				if(memberToRemove != null && curMember.getObjectPath()[curMember.getDepth()].toString().equals(memberToRemove)){
					continue;
				}

				checkInterruption();

				// Every stream entry up to the timeline member is consumed. CURRENT_STREAM
				// includes an entry dated on the member itself; PREVIOUS_STREAM includes it only
				// on a strictly later member.
				while(nextEntry != null && ((positionType == PositionTypes.CURRENT_STREAM && timeComparator.compare(curMember, nextEntryLocation) >= 0) || (positionType == PositionTypes.PREVIOUS_STREAM && timeComparator.compare(curMember, nextEntryLocation) > 0))){
					currentPosition = aggregateNextEntry(currentPosition, nextEntry.getValue());
					if (it.hasNext()) {
						nextEntry = it.next();
						nextEntryLocation = nextEntry.getKey();
					} else {
						nextEntry = null;
						nextEntryLocation = null;
					}
				}
				// Points are written only once the position is non-null, so members before the
				// first contributing entry produce nothing when the initial position is null.
				if (currentPosition != null) {
					final Object[] timeValues = curMember.getObjectPath();
					// Only members matching the time template are output; the others still advance
					// the accumulation above.
					if (TimeLineHelpers.templateMatching(timeTemplate, timeValues)) {
						for (int wcIdx = 0; wcIdx < timeRangeCoordInBuilder.length; wcIdx++) {
							locationBuilder.setCoordinate(timeRangeCoordInBuilder[wcIdx], timeValues[timeRangeCoords[wcIdx][1]]);
						}
						// buildWithoutReset keeps the non-time coordinates for the next member of
						// the same key.
						retriever.write(retriever.addPoint(locationBuilder.buildWithoutReset()), currentPosition);
					}
				}
			}
		}
	}

	private Map<TimeLineHelpers.LocationKey, SortedMap<ILocation, Object>[]> accumulatePositions(IAdvancedAggregatesRetriever retriever, Collection<? extends IPrefetchRequest<ATimeLinePostProcessor.TimeLinePrefetchRequestContext>> prefetchRequests, TObjectIntMap<ILocation> scopeToIndex, SortedSet<IAxisMember>[] refTimeLinesByScope, int[][] nonTimeRangeCoords, int numScope, Comparator<Object>[] scopeComparators) {
		// The points retrieved by the prefetches associated to this post-processor
		final Map<TimeLineHelpers.LocationKey, SortedMap<ILocation, Object>[]> accumulatedPositions = new HashMap<>();

		prefetchRequests.forEach(prefetch -> {
			final IAggregatesRetrievalResult result = retriever.retrieveAggregates(prefetch);
			final int streamMeasureIndex = result.getMeasureId(this.streamMeasureName);
			final ILocation scope = result.getLocation();
			// Relies on the result location being equal to the request location used as key in
			// toScopeMap; an unknown location yields the map default 0.
			final int pos = scopeToIndex.get(scope);
			final SortedSet<IAxisMember> refTimeLine = refTimeLinesByScope[pos];
			result.forEachPoint(new int[]{ streamMeasureIndex }, (pointReader, rowId) -> {
				InterruptionUtil.checkInterruption();
				// Points outside the scope's reference time-line are dropped, which enforces
				// range-filtering and the parent trimming.
				if (refTimeLine.contains(pointReader)) {
					final TimeLineHelpers.LocationKey locationKey = new TimeLineHelpers.LocationKey(pointReader, nonTimeRangeCoords);
					final SortedMap<ILocation, Object>[] timelinesByScope = accumulatedPositions.computeIfAbsent(locationKey,
							k -> ArrayUtil.genericArray(SortedMap.class, numScope));
					SortedMap<ILocation, Object> timeline = timelinesByScope[pos];
					if (timeline == null) {
						timeline = new TreeMap<>(scopeComparators[pos]);
						timelinesByScope[pos] = timeline;
					}
					// asImmutable is needed because the point reader is reused across rows and is
					// kept as a map key.
					timeline.put(pointReader.asImmutable(), result.read(rowId, streamMeasureIndex));
				}
				return true;
			});
		});

		return accumulatedPositions;
	}


	/**
	 * Computes the comparators associated to the range scopes.
	 * Each prefetch request has an associated date value (1 particular value of the date hierarchy)
	 * (multiple dates are not supported)
	 *
	 * @param prefetchRequests the prefetch provided to the PP
	 * @return the comparators used to compare points in the timeline restrict to the input scope
	 */
	protected Comparator<Object>[] createScopeComparators(final Collection<? extends IPrefetchRequest<?>> prefetchRequests) {
		final Comparator<Object>[] comparators = new Comparator[prefetchRequests.size()];
		int idx = 0;
		for (final IPrefetchRequest<?> prefetchRequest : prefetchRequests) {
			final ILocation loc = prefetchRequest.getLocation();
			final int[][] timeHierRangeCoords = LocationUtil.computeRangeCoordsOnHier(this.timeHierarchyIdx, loc);
			// With a single range coordinate on the time hierarchy, points are compared only up to
			// that level.
			if (timeHierRangeCoords.length == 1) {
				comparators[idx] = this.timeComparator.createLevelComparator(timeHierRangeCoords[0][1]);
			} else {
				comparators[idx] = this.timeComparator;
			}
			idx++;
		}
		return comparators;
	}

	/**
	 * Computes a map associating the location on the time-dimension to a index. The index is used to be able to use arrays instead of maps.
	 *
	 * @param prefetchRequests the prefetches
	 * @return the map
	 */
	protected TObjectIntMap<ILocation> toScopeMap(final Collection<? extends IPrefetchRequest<?>> prefetchRequests) {
		final TObjectIntMap<ILocation> m = new TObjectIntHashMap<>();
		int idx = 0;
		for (final IPrefetchRequest<?> prefetchRequest : prefetchRequests) {
			m.put(prefetchRequest.getLocation(), idx++);
		}
		return m;
	}

	/**
	 * Creates a sorted-array data-structure.
	 *
	 * For each entry of the input filter values (arrays since multiple time points can be used in the query).
	 * Each position restrains user-defined value on the time-dimension.
	 * This method returns the time-series which matches the filter on the time-dimension for each user defined location.
	 *
	 * The unit is used to make the number of points be equal to the input filter.
	 * The position of the time-series correspond to their position in the input.
	 *
	 * @param rangeLocationArrays the array corresponding to the user-defined locations
	 * @param scopeComparators the comparators to be used to build the time-series
	 * @return the output time-line data-structure
	 */
	protected SortedSet<IAxisMember>[] buildScopeReferenceTimeLines(final List<Object[]> rangeLocationArrays, final Comparator<Object>[] scopeComparators) {
		final SortedSet<IAxisMember>[] scopeTimelines = new SortedSet[rangeLocationArrays.size()];
		int idx = 0;
		for (final Object[] locArray : rangeLocationArrays) {
			scopeTimelines[idx] = new TreeSet<>(scopeComparators[idx]);
			final List<IAxisMember> l = (List<IAxisMember>) this.timeHierarchy.retrieveMembers(locArray);
			scopeTimelines[idx].addAll(l);
			idx++;
		}
		// When a scope starts with a child of a member present in the preceding scope, the
		// preceding scope is cut before that parent, so the parent's range is covered only once.
		for (int i = 1; i < scopeTimelines.length; ++i) {
			if (!scopeTimelines[i].isEmpty()) {
				IAxisMember parent = scopeTimelines[i].first().getParent();
				if (parent != null && scopeTimelines[i - 1].contains(parent)) {
					// headSet is a view, so later contains checks on it still exclude the parent
					// and everything after it.
					scopeTimelines[i - 1] = scopeTimelines[i - 1].headSet(parent);
				}
			}
		}
		return scopeTimelines;
	}

	/**
	 * Returns an iterator which iterates over time-series passed as parameter.
	 *
	 * These time-series correspond to the time-line of the filter provided to the PP.
	 * The iterator returns the entries of the provided time-series in the correct order (defined by {@link #timeComparator})
	 *
	 * @param sets the sets to be iterated over
	 * @return the sorted iterator
	 */
	protected Iterator<Map.Entry<ILocation, Object>> iterator(final SortedMap<ILocation, Object>[] sets) {
		final List<Iterator<Map.Entry<ILocation, Object>>> l = new ArrayList<>(sets.length);
		for (SortedMap<ILocation, Object> e : sets) {
			if (e != null) {
				l.add(e.entrySet().iterator());
			}
		}
		// Each map is already sorted, so merging the iterators yields one globally ordered
		// sequence; null slots are scopes without data.
		return CollectionUtil.merge(l.toArray(new Iterator[0]));
	}

	/**
	 * @param rangeLocationArrays the locations
	 * @return an iteratable containing the time-series associated with the input locations
	 * It is sorted according to {@link #timeComparator} and never contains twice the same non-leaf member (e.g 2 Q1 if the time hierarchy is Date>Quarter)
	 */
	@Override
	public SortedSet<IAxisMember> buildReferenceTimeLine(final List<Object[]> rangeLocationArrays) {
		final SortedSet<IAxisMember> timeLine = new TreeSet<IAxisMember>(this.timeComparator);
		for (final Object[] rangeLocationArray : rangeLocationArrays) {
			timeLine.addAll((Collection<? extends IAxisMember>) this.timeHierarchy.retrieveMembers(rangeLocationArray));
		}
		final Iterator<IAxisMember> iterator = timeLine.iterator();
		IAxisMember previousMember = null;
		while(iterator.hasNext()){
			final IAxisMember curMember = iterator.next();
			// Relies on the comparator placing a parent right after its children; a parent
			// following its child is dropped.
			if (previousMember != null && curMember.equals(previousMember.getParent())) {
				iterator.remove();
			} else if(memberToRemove != null && curMember.getObjectPath()[1].equals(memberToRemove)){
				iterator.remove();
			}
			previousMember = curMember;
		}
		return timeLine;
	}

	public int[][] computeTimeRangeCoords(ILocation location) {
		return LocationUtil.computeRangeCoordsOnHier(this.timeHierarchyIdx, location);
	}

	public int[][] computeNonTimeRangeCoords(ILocation location) {
		return LocationUtil.computeRangeCoordsOutsideHierarchy(this.timeHierarchyIdx,location);
	}

	/**
	 * Produces requests retrieving the underlying measures. Even if these measures are stored
	 * at any location, we assume that they can be retrieved only at the leaf level in range on the time hierarchy.
	 * This prefetcher generates:
	 * one or more wildcard points for the parent variable location (see {@link ILocation}),
	 * on the given measures,
	 * in range on the time hierarchy, using the base law evaluation.
	 *
	 * TODO: the use-case associated to this prefetcher is the following:
	 * The PP requires the list of ranges in input, iterates over these ranges, and for each member of this range,
	 * it needs to access the values of the stream time-line after the time corresponding to these ranges.
	 *
	 * The initial value of the fetch could be passed as native attribute, in order to avoid returning zero points (no time-series)
	 *
	 */
	protected static class TimeLinePrefetcher implements IPrefetcher<TimeLinePrefetchRequestContext> {
		/** Name of this prefetcher. */
		protected final String name;
		/** Underlying measures to be retrieved. */
		protected final Collection<IMeasureMember> streamMeasure;
		/** The associated post-processor */
		final protected ATimeLinePostProcessor<?> timeLinePostProcessor;

		/**
		 * Constructs a prefetcher that retrieves underlying measures in range
		 * on the time hierarchy of the PP.
		 *
		 * @param name name of this prefetcher.
		 * @param timeLinePP the post processor to prefetch for
		 */
		public TimeLinePrefetcher(final String name, final ATimeLinePostProcessor<?> timeLinePP) {
			this.name = name;
			this.timeLinePostProcessor = timeLinePP;
			this.streamMeasure = Collections.<IMeasureMember>singleton(timeLinePP.getMeasuresProvider().getMeasure(this.timeLinePostProcessor.streamMeasureName));
		}

		/*
		 * rangeLocationArrays and timeTemplate are buffers that will be used for further processing by the post-processor
		 */
		@Override
		public Collection<? extends IPrefetchRequest<ATimeLinePostProcessor.TimeLinePrefetchRequestContext>> computePrefetches(ILocation location, ICubeFilter queryFilter) {
			// Buffers that the post-processor knows how to parse
			final Collection<IPrefetchRequest<ATimeLinePostProcessor.TimeLinePrefetchRequestContext>> prefetchRequests = new ArrayList<>();
			final Collection<ILocation> locationsToPrefetch = new ArrayList<>();
			final List<Object[]> rangeLocationArrays = new ArrayList<>();

			final Object[] timeTemplate = this.timeLinePostProcessor.computeRequiredLocations(location, rangeLocationArrays, locationsToPrefetch);
			for (final ILocation locToPrefetch : locationsToPrefetch) {
				// All requests share the same rangeLocationArrays list and template array filled
				// by computeRequiredLocations.
				prefetchRequests.add(new PrefetchRequest<>(locToPrefetch, queryFilter, this.streamMeasure, new TimeLinePrefetchRequestContext(rangeLocationArrays, timeTemplate)));
			}

			return prefetchRequests;
		}

		@Override
		public String getName() {
			return this.name;
		}

	}


	protected static class TimeLinePrefetchRequestContext {

		/**
		 * Computed from the PP input locations.
		 * Used to scan the time hierarchy in range in order to retrieve the required values for each range location.
		 */
		final protected List<Object[]> rangeLocationArrays;

		final protected Object[] timeTemplate;

		public TimeLinePrefetchRequestContext(final List<Object[]> rangeLocationArrays, final Object[] timeTemplate){
			this.rangeLocationArrays = rangeLocationArrays;
			this.timeTemplate = timeTemplate;
		}
	}

	@Override
	public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(location, partitioningLevels);
		if(location.isRange()){
			InternalLocationUtil.computeRangeLevels(location,
					getActivePivot().getHierarchies(),
					(hierarchyIdx, l) -> hierarchyIdx != this.timeHierarchyIdx,
					() -> partitioningLevels);
		}
		// The time hierarchy is never used for partitioning, because the accumulation must see the
		// whole time-line in one partition.
		partitioningLevels.removeIf(levelInfo -> levelInfo.getHierarchyInfo().getOrdinal() - 1 == timeHierarchyIdx);
	}

	@Override
	public void reduce(final ILocation location, List<IAggregatesRetrievalResult> partialResults, IPostProcessedRetrievalResultWriter writer) {
		if (partialResults == null || partialResults.isEmpty()) {
			return;
		}

		int numResults = partialResults.size();
		if(numResults == 1) {
			// A single partial result is passed on directly, avoiding the merge of contributeAll.
			writer.contribute(partialResults.get(0));
		}else{
			writer.contributeAll(partialResults);
		}
	}
}
