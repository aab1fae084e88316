package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ExternalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Implementation of {@link IPrimitiveRetrieval} for an analysis retrieval.
 * <p>
 * The result of the underlying {@link IPrimitiveRetrieval} child is either expanded, or joined with the results of
 * the {@link DatabaseRetrieval} children through the {@link IAnalysisAggregationProcedure}s of this retrieval.
 */
public class PrimitiveAnalysisAggregationRetrieval extends APrimitiveAggregatesRetrieval {
	/**
	 * Hierarchical mapping in which existing measures can be referenced. Typically, this mapping contains the leaf
	 * members used for the computations and the {@link IAggregatedMeasure} required by the
	 * {@link IAnalysisAggregationProcedure}.
	 * <p>
	 * This mapping might not contain all the members that have to be retrieved. Some members might be added to the
	 * resulting {@link IAggregatesRetrievalResult} by the {@link IAnalysisAggregationProcedure}.
	 */
	protected final IInternalHierarchicalMapping hierarchicalMapping;

	/**
	 * Functions to apply on the leaf members to obtain the other members.
	 */
	protected final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures;

	/**
	 * Measures that need a specific aggregation procedure to be computed.
	 */
	protected final Set<IJoinMeasure> joinMeasures;

	/**
	 * Mapping from each {@link DatabasePrefetchRequest} of the {@link DatabaseRetrieval} children to the
	 * {@link IAnalysisAggregationProcedure}s that use its result, with the names under which they use it.
	 * Names in this map are not unique.
	 */
	protected final Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> prefetchMapping;

	/**
	 * Location on which the initial set of leaf members is retrieved. This location might be bigger than the location
	 * of this retrieval.
	 */
	@Getter
	protected final IScopeLocation prefetchLocation;

	/**
	 * Location on which the measure dependencies of this retrieval are computed.
	 */
	private final IScopeLocation computeLocation;

	/**
	 * Time in nanoseconds spent joining and reducing the underlying result with the aggregation procedures.
	 */
	protected long elapsedAggregationProcedureTime;

	/**
	 * Creates a retrieval instance for the given {@link IExecutionPlan}.
	 *
	 * @param parent the parent task of this retrieval
	 * @param executionPlan contains the context and algorithms to compute this retrieval
	 * @param scopeLocation scope of this retrieval
	 * @param prefetchLocation location on which this instance might prefetch data (might be different from the scopeLocation because of
	 * join measures)
	 * @param computeLocation location on which the measure dependencies are computed
	 * @param partitionId the id of the partition on which this retrieval should be performed
	 * @param hierarchicalMapping hierarchical mapping for the locations
	 * @param aggregationProcedures functions to apply on the leaf members to retrieve the required values
	 * @param prefetchMapping mapping between the database requests of the children database retrievals, the
	 * {@link IAnalysisAggregationProcedure}s using their results and the names under which they use them
	 */
	public PrimitiveAnalysisAggregationRetrieval(
			final ISubTask<?> parent,
			final IExecutionPlan executionPlan,
			final IScopeLocation scopeLocation,
			final IScopeLocation prefetchLocation,
			final IScopeLocation computeLocation,
			final int partitionId,
			final IInternalHierarchicalMapping hierarchicalMapping,
			final Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
			final Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> prefetchMapping) {
		super(parent, executionPlan, scopeLocation, partitionId);

		this.hierarchicalMapping = hierarchicalMapping;
		this.aggregationProcedures = aggregationProcedures;
		this.joinMeasures = new HashSet<>();

		this.prefetchMapping = prefetchMapping;

		this.prefetchLocation = prefetchLocation;
		this.computeLocation = computeLocation;
	}

	/**
	 * Creates a {@link #prefetchMapping} from a map containing information on which procedure and with which request
	 * names to retrieve values from database results.
	 *
	 * @param databaseRequests mapping between all the {@link DatabasePrefetchRequest} needed for the
	 * {@link IAnalysisAggregationProcedure} executed by the {@link PrimitiveAnalysisAggregationRetrieval}.
	 */
	public static Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> computePrefetchMapping(
			final Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> databaseRequests) {
		final Map<DatabasePrefetchRequest, Map<IAnalysisAggregationProcedure<?>, Set<String>>> mapping = new HashMap<>();
		for (final Entry<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> entry : databaseRequests
				.entrySet()) {
			final IAnalysisAggregationProcedure<?> proc = entry.getKey();

			for (final Entry<String, ? extends DatabasePrefetchRequest> dprEntry : entry.getValue().entrySet()) {
				final String name = dprEntry.getKey();
				final DatabasePrefetchRequest request = dprEntry.getValue();

				// Inverts procedure → name → request into request → procedure → names, so each
				// database request is fetched once even when shared. For example, procedures P1
				// {"a" → R} and P2 {"b" → R} give R → {P1 → {"a"}, P2 → {"b"}}.
				mapping.computeIfAbsent(request, __ -> new HashMap<>())
						.computeIfAbsent(proc, __ -> new HashSet<>())
						.add(name);
			}
		}
		return mapping;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return hierarchicalMapping;
	}

	/**
	 * Returns the {@link IPrimitiveRetrieval} child of this retrieval, or {@code null} if there is none.
	 */
	protected IPrimitiveRetrieval getUnderlyingPrimitiveRetrieval() {
		for (final ISubTask<?> child : getChildren()) {
			if (child instanceof IPrimitiveRetrieval) {
				return (IPrimitiveRetrieval) child;
			}
		}
		return null;
	}

	@Override
	public int getPreferredCompletionPoolId() {
		// Assumes a primitive child exists; with none, getUnderlyingPrimitiveRetrieval returns
		// null and this call throws.
		return this.getUnderlyingPrimitiveRetrieval().getPreferredCompletionPoolId();
	}

	/**
	 * The dependencies are the measures of this retrieval, its join measures and the measures required by the
	 * procedures, retrieved on the compute location.
	 */
	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		final Set<IMeasureMember> dependencies = new HashSet<>(measures);
		dependencies.addAll(this.joinMeasures);

		// Required measures of procedures are dependencies too
		this.aggregationProcedures.forEach(
				aggProc -> dependencies.addAll(aggProc.getRequiredMeasures()));

		// The filter is cleansed of analysis hierarchies before being used for the dependency, as
		// dependencies are computed on the compute location rather than on the scope of this
		// retrieval.
		return Collections.singleton(
				new AggregatesRetrievalDefinition(
						this.computeLocation,
						CubeFilterUtil.cleanseFilterOfAnalysisHierarchies(
								this.executionPlan.getFilter(),
								this.executionPlan.getHierarchicalMapping()),
						dependencies));
	}

	public long getAggregationProcedureTime() {
		return this.elapsedAggregationProcedureTime;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		final Collection<IMeasureMember> measures = new ArrayList<>(this.joinMeasures);
		measures.addAll(this.measures);
		return measures;
	}

	@Override
	public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
		boolean changed = false;
		for (final IMeasureMember measure : measures) {
			if (measure instanceof IJoinMeasure) {
				// Join measures are kept apart from the plain measures so they can be passed to
				// the join, but getMeasures() reports both.
				changed |= this.joinMeasures.add((IJoinMeasure) measure);
			} else {
				changed |= this.measures.add(measure);
			}
		}
		return changed;
	}

	@Override
	public void clearMeasures() {
		super.clearMeasures();
		this.joinMeasures.clear();
		// The child is cleared as well, so it does not keep computing measures only this retrieval
		// asked for.
		this.getUnderlyingPrimitiveRetrieval().clearMeasures();
	}

	@Override
	protected void completeResult() throws Throwable {
		startElapsedTimer();

		final IInternalAggregatesRetrievalResult childResult =
				this.getUnderlyingPrimitiveRetrieval().getFullResult();
		// A null or empty child result skips the procedures entirely and yields the empty result.
		if (childResult != null && !childResult.isEmpty()) {
			// We need to join the computed values of this retrieval
			final IInternalAggregatesRetrievalResult computedResult = computeResult(childResult);
			setRawResult(computedResult);
		} else {
			setRawResult(getEmptyResult());
		}
	}

	protected IInternalAggregatesRetrievalResult computeResult(
			final IInternalAggregatesRetrievalResult underlyingResult) {
		final IInternalActivePivotAggreggatesRetriever retriever = this.executionPlan.getRetriever();
		// The context is switched to carry the filter of this retrieval while the procedures run;
		// the finally block restores the previous snapshot even if the join fails. The filter is
		// set before the try, so an exception from filterChildResult leaves the changed context in
		// place.
		final IContextSnapshot oldContext = retriever.ensureContext();
		CubeFilter.setInContext(retriever.getActivePivot().getContext(), getFilter());
		final IInternalAggregatesRetrievalResult filteredChildResult = filterChildResult(underlyingResult);
		try {
			if (this.aggregationProcedures.isEmpty()) {
				return expandResult(filteredChildResult);
			} else {
				final long start = System.nanoTime();
				// The join needs the measures required by the procedures; only the measures of this
				// retrieval are kept afterwards
				final IInternalAggregatesRetrievalResult result =
						joinAndReduceChildResult(filteredChildResult).restrictToMeasures(getMeasures());
				// The timer is written only when procedures run; a plain expansion leaves the
				// previous value.
				this.elapsedAggregationProcedureTime = System.nanoTime() - start;

				return result;
			}
		} finally {
			retriever.restoreContext(oldContext);
		}
	}

	/**
	 * Filters the underlying result to remove all the measures that are not requested in this retrieval nor used by the
	 * procedures.
	 */
	protected IInternalAggregatesRetrievalResult filterChildResult(
			final IInternalAggregatesRetrievalResult childResult) {
		final Set<IMeasureMember> measures = new HashSet<>(getMeasures());
		measures.addAll(getAggregationProceduresMeasures());

		// The set always contains every join measure, so equal sizes mean nothing but join
		// measures is requested. The child result is then kept whole, or cut down to the
		// contributors count if it has one.
		if (measures.size() == this.joinMeasures.size()) {
			final Set<String> underlyingMeasures = childResult.getMeasures();
			if (underlyingMeasures != null && underlyingMeasures.contains("contributors.COUNT")) {
				// Only join measures are requested: keep just the contributors count
				return childResult.restrictToMeasures("contributors.COUNT");
			}
			return childResult;
		}

		return childResult.restrictToMeasures(measures);
	}

	/**
	 * Gather all the measures needed by the different procedures used in this retrieval.
	 */
	protected Collection<IMeasureMember> getAggregationProceduresMeasures() {
		return this.aggregationProcedures.stream()
				.flatMap(p -> p.getRequiredMeasures().stream())
				.collect(Collectors.toSet());
	}

	/**
	 * Expands the given result to the hierarchies of the cube on the cleansed location of this retrieval. Returns the
	 * empty result if the expansion gives nothing.
	 */
	protected IInternalAggregatesRetrievalResult expandResult(final IAggregatesRetrievalResult underlyingResult) {
		final List<? extends IHierarchy> contextHierarchies =
				this.executionPlan.getRetriever().getActivePivot().getHierarchies();
		final IIterableAggregatesRetrievalResult expandedResult =
				underlyingResult.expandResult(
						contextHierarchies,
						this.location.getCleansedLocation(),
						getFilter());

		// A null expansion is mapped to the empty result so callers never receive null; otherwise
		// the points are copied into a PointListRetrievalResult.
		return null == expandedResult
				? getEmptyResult()
				: PointListRetrievalResult.copy((IInternalIterableAggregatesRetrievalResult) expandedResult);
	}

	private IInternalAggregatesRetrievalResult joinAndReduceChildResult(
			final IInternalAggregatesRetrievalResult underlyingResult) {
		final Map<IAnalysisAggregationProcedure<?>, ExternalResult> externalResultsMap =
				mapExternalResults();

		final IAnalysisAggregationProcedure<?>[] procedures =
				new IAnalysisAggregationProcedure[this.aggregationProcedures.size()];
		final ExternalResult[] databaseResults = new ExternalResult[this.aggregationProcedures.size()];
		int i = 0;
		for (final IAnalysisAggregationProcedure<?> procedure : this.aggregationProcedures) {
			procedures[i] = procedure;
			// A procedure with no database child still gets an empty ExternalResult, so the arrays
			// stay aligned by index and never hold null.
			databaseResults[i] =
					externalResultsMap.getOrDefault(procedure, new ExternalResult());
			i++;
		}

		final IHierarchicalMapping hierarchicalMapping = this.location.getHierarchicalMapping();
		// Only refer to hierarchies which have procedure
		final Set<Integer> handledHierarchyIndexes =
				this.getAllHandledHierarchy(this.aggregationProcedures.toArray(new IAnalysisAggregationProcedure[0]));
		// If retrieval involves some hierarchies without procedure, join & reduce must be performed on a location
		// cleansed of those hierarchies and later expanded to include them
		final boolean hasNonProcHierarchies =
				operatesOnHierarchiesWithoutProcedure(hierarchicalMapping, handledHierarchyIndexes);

		if (hasNonProcHierarchies) {
			// All hierarchies without procedure need to be removed from joining location
			final Set<Integer> hierarchyIndexesToClean = this.hierarchicalMapping
					.getHierarchies()
					.stream()
					.filter(h -> !HierarchiesUtil.isMeasureHierarchy(h))
					.map(h -> h.getOrdinal() - 1)
					.filter(h -> !handledHierarchyIndexes.contains(h))
					.collect(Collectors.toSet());

			// The trailing false and the predicate make cleanseLocation drop only the hierarchies
			// gathered above; hierarchies handled by a procedure keep their members so the join
			// can match them.
			final ILocation partialCleansed =
					InternalLocationUtil.cleanseLocation(this.location.getCleansedLocation(),
							hierarchicalMapping,
							true,
							hierarchyIndexesToClean::contains,
							false);

			// scope containing only cleansed members
			final IScopeLocation joinScope =
					new ScopeLocation(partialCleansed, partialCleansed, hierarchicalMapping);

			// Doing join & reduce on this scope will give a correct result
			// But the result is only described on the hierarchies handled by a procedure ;
			// we need to expand it to have members described on all expected hierarchies
			// This operation may add multiple lines and columns to the result if ranged
			Object fence = ActiveCollector.acquireFastFence();
			IAggregatesRetrievalResult joinedPartialResult;
			try {
				joinedPartialResult =
						joinAndReduceIfNeeded(underlyingResult, joinScope, procedures, databaseResults);
			} finally {
				ActiveCollector.releaseFastFence(fence);
			}

			// The partial result is described only on the handled hierarchies; expanding it on the
			// cleansed location of this retrieval fills in the remaining hierarchies, possibly
			// adding several points per joined point when those are ranged.
			return expandResult(joinedPartialResult);
		} else {
			return joinAndReduceIfNeeded(underlyingResult, this.location, procedures, databaseResults);
		}
	}

	/**
	 * Joins and reduce the given result if required by the scope of this query and the prefetched location.
	 *
	 * @param originalResult result of the underlying query
	 */
	protected IInternalAggregatesRetrievalResult joinAndReduceIfNeeded(
			final IInternalAggregatesRetrievalResult originalResult,
			final IScopeLocation joinTargetScope,
			final IAnalysisAggregationProcedure<?>[] analysisAggregationProcedures,
			final ExternalResult[] databaseResults) {

		// Scan available aggregated measures to prepare joins and reductions
		// WARN: current implementation does not see measures that were created during the join operation
		final Map<String, IAggregatedMeasure> aggregatedMeasuresByName =
				((IInternalHierarchicalMapping) joinTargetScope.getHierarchicalMapping())
						.getAggregatedMeasureMembers()
						.stream()
						.collect(Collectors.toUnmodifiableMap(IOlapElement::getName, measure -> measure));
		if (!isReductionRequired(joinTargetScope)) {
			return originalResult.join(
					joinTargetScope,
					this.prefetchLocation,
					getFilter(),
					this.executionPlan.getRetriever().getActivePivot(),
					analysisAggregationProcedures,
					databaseResults,
					this.joinMeasures,
					aggregatedMeasuresByName);
		} else {
			// The join runs on the prefetch location cleansed of the ranged hierarchies no
			// procedure handles; the reduction then aggregates the joined points down to the
			// target scope, keeping only the measures of this retrieval.
			final IInternalAggregatesRetrievalResult joined =
					originalResult.join(
							getCleansedPrefetchLocation(analysisAggregationProcedures),
							this.prefetchLocation,
							getFilter(),
							this.executionPlan.getRetriever().getActivePivot(),
							analysisAggregationProcedures,
							databaseResults,
							this.joinMeasures,
							aggregatedMeasuresByName);
			return joined.reducePrimitiveMeasures(joinTargetScope, getMeasures());
		}
	}

	/**
	 * Cleanses the prefetch location of the hierarchies that are ranged in it but aren't handled by the
	 * {@link IAnalysisAggregationProcedure}s.
	 */
	private IScopeLocation getCleansedPrefetchLocation(final IAnalysisAggregationProcedure<?>[] procedures) {
		final Set<Integer> procHierarchyIndexes = getAllHandledHierarchy(procedures);
		final Set<Integer> rangeHierarchyIndexes = new HashSet<>();

		// Collect the hierarchies of the range coordinates of the prefetch location
		for (int c : this.prefetchLocation.getRangeCoordinates()) {
			// getHierarchyIndex is 1-based; the minus one aligns it with the 0-based indexes built
			// from ordinals below.
			final int i = hierarchicalMapping.getHierarchyIndex(c) - 1;
			rangeHierarchyIndexes.add(i);
		}
		// Cleanse out, only those that are present in requested range but not handled by procedure
		final Set<Integer> hierarchyIndexesToClean = this.hierarchicalMapping
				.getHierarchies()
				.stream()
				.filter(h -> !HierarchiesUtil.isMeasureHierarchy(h))
				.map(h -> h.getOrdinal() - 1)
				.filter(i -> rangeHierarchyIndexes.contains(i) && !procHierarchyIndexes.contains(i))
				.collect(Collectors.toSet());

		return new ScopeLocation(
				this.prefetchLocation,
				InternalLocationUtil.cleanseLocation(this.prefetchLocation,
						this.hierarchicalMapping,
						true,
						hierarchyIndexesToClean::contains,
						false),
				hierarchicalMapping);
	}

	/**
	 * Identifies which hierarchies need to be taken into account for the join operation between
	 * the underlying prefetched result and the aggregation procedures.
	 */
	private Set<Integer> getAllHandledHierarchy(final IAnalysisAggregationProcedure<?>[] procedures) {
		final Set<Integer> handledHierarchyIndexes = new HashSet<>();
		// Do not consider hierarchies outside of handled ones
		for (final IAnalysisAggregationProcedure<?> procedure : procedures) {
			for (final IHierarchy hierarchy : procedure.getHandledHierarchies()) {
				// Hierarchy ordinal is 1 based, and this function idx is zero-based
				handledHierarchyIndexes.add(hierarchy.getOrdinal() - 1);
			}
		}
		return handledHierarchyIndexes;
	}

	/**
	 * Returns {@code true} if the result of this {@link PrimitiveAnalysisAggregationRetrieval retrieval} requires the
	 * reduction of measures.
	 *
	 * @param joinTargetScope target location of the join, must be compliant in terms of coordinates with the original
	 * result
	 */
	protected boolean isReductionRequired(final IScopeLocation joinTargetScope) {
		// If we have less ranged coordinates in scope than in result, we have to reduce
		final int[] targetRanges = this.location.getRangeCoordinates();
		final int[] prefetchRanges = this.prefetchLocation.getRangeCoordinates();

		// Every range coordinate of the queried location must also be ranged in the prefetch
		// location; a reduction can only remove ranges, never create them, so the opposite case is
		// treated as an inconsistent plan.
		if (!ArrayUtil.containsAll(prefetchRanges, targetRanges)) {
			throw new IxdaRoRuntimeException("The queried location contains more range Coordinates than the"
					+ " current prefetch location. This should never happen.");
		} else if (!ArrayUtil.containsAll(targetRanges, prefetchRanges)) {
			final IHierarchicalMapping hierMapping = joinTargetScope.getHierarchicalMapping();
			// Standard coordinates never trigger a reduction on their own; only an extra range on
			// a coordinate at or beyond getStandardCoordinateCount() does. For example, with 5
			// standard coordinates, target ranges {6} and prefetch ranges {3, 6, 7}, coordinate 7
			// makes this return true while 3 does not.
			for (int prefetchRange : prefetchRanges) {
				// A prefetch range coordinate beyond the standard coordinates that is not ranged in the
				// queried location requires a reduction
				if (!ArrayUtil.contains(targetRanges, prefetchRange)
						&& prefetchRange >= hierMapping.getStandardCoordinateCount()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if location has ranged coordinates on some hierarchies for which no procedure was found.
	 *
	 * @param handledHierarchies hierarchies for which we found a procedure
	 *
	 * @return true if location has ranges on unknown hierarchies
	 */
	protected boolean operatesOnHierarchiesWithoutProcedure(final IHierarchicalMapping hierarchicalMapping,
			final Set<Integer> handledHierarchies) {
		for (
				int coordinate = hierarchicalMapping.getStandardCoordinateCount(),
						end = hierarchicalMapping.getCoordinateCount();
				coordinate < end; ++coordinate) {
			// Range Coordinate -> hierarchy -> range coordinate index
			final int hierarchyIndex = hierarchicalMapping.getHierarchyIndex(coordinate) - 1;

			// Only coordinates from getStandardCoordinateCount() up to getCoordinateCount() are
			// checked, and only those actually ranged in this location count; an unhandled
			// hierarchy with no range does not force the cleanse and expand path.
			if (!handledHierarchies.contains(hierarchyIndex) && this.location.getRangeCoordIndex(coordinate) >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Collects {@link IDatabaseRetrievalResult} and map them with the corresponding
	 * {@link IAnalysisAggregationProcedure}.
	 *
	 * @return mapping between a procedure and the list of fetched data.
	 */
	protected Map<IAnalysisAggregationProcedure<?>, ExternalResult> mapExternalResults() {
		final Map<IAnalysisAggregationProcedure<?>, ExternalResult> externalResults =
				new HashMap<>();
		for (final ISubTask<?> child : getChildren()) {
			if (child instanceof DatabaseRetrieval) {
				final DatabaseRetrieval retrieval = (DatabaseRetrieval) child;
				final IDatabaseRetrievalResult result = retrieval.getRawResult();

				// Every DatabaseRetrieval child must have its request as a key of prefetchMapping;
				// otherwise get returns null and this loop throws a NullPointerException.
				for (final Entry<IAnalysisAggregationProcedure<?>, Set<String>> entry : this.prefetchMapping.get(
						retrieval.getRequest()).entrySet()) {
					final IAnalysisAggregationProcedure<?> proc = entry.getKey();

					for (final String prefetchRequestName : entry.getValue()) {
						// Several names of the same procedure may point to the same database
						// result, so one result can be stored under more than one name.
						externalResults.computeIfAbsent(proc, k -> new ExternalResult())
								.databaseRetrievalResults().put(prefetchRequestName, result);
					}
				}
			}
		}
		return externalResults;
	}
}
