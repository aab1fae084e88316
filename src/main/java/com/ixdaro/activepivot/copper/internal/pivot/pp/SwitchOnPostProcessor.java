package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Advanced version of switch on post-processor.
 *
 * <p>This post-processor does: {@code SWITCH(ON=atLevel; CASE founderB: measure1; CASE founderA:
 * measure2; CASE [HEADOFFICE].[EU]: measure3; AGGREGATES=ABOVE measure4; default=NULL)}.
 *
 * <p>On each cell in the query, it computes the dimension value the query is targeting at the given
 * level from which the switch is triggered. If it contains a member, that corresponds to one of the
 * target underlying measures that one measure is chosen, otherwise the switch is executed on the
 * chosen members. If the query targets an intermediate aggregate in the given dimension, the
 * post-processor will contribute with all underlying measures, but the resulting contribution's
 * measure will be replaced by the one of this post-processor.
 */
public class SwitchOnPostProcessor extends AAdvancedPostProcessor implements
		IDistributedPostProcessor {

	/** Plugin key of this post-processor. */
	public static final String PLUGIN_KEY = "Copper.SwitchOnPostProcessor";

	public static final String MEMBER_TO_MEASURE_NAME_PROPERTY = "memberToMeasure";
	public static final String LEVEL_PROPERTY = "level";
	public static final String ABOVE_LEVEL_MEASURE = "aboveLevelMeasure";
	public static final String DEFAULT_MEASURE_PROPERTY = "defaultMeasure";

	private static final String PREFETCHER_NAME = "SwitchPrefetcher";

	/** The level on which the switch is done. */
	private ILevelInfo switchLevel;

	/** Hierarchy of the ON level, to limit level check. */
	private IAxisHierarchy hierarchy;

	/** Map each underlying measure name to the discriminator values. */
	private Map<String, Set<Object>> measureToMembers;

	/** Map each member to the measure it refers to. */
	private Map<Object, String> memberToMeasure;

	/** The default measure. */
	private String defaultMeasureName;

	/**
	 * The name of the measure at the {@link #switchLevel} level, or at a level above. Else null.
	 */
	private String aboveLevelMeasureName;

	/**
	 * If true, the default measure is prefetched on the whole location. If false, the
	 * post-processor first computes the members not handled by any case measure.
	 *
	 * <p>If there are many members that are not handled by any underlying measure, it's interesting
	 * to not compute them. Otherwise, it's better to retrieve all measures at once. Threshold is
	 * chosen to 2 * the number of mapped members.
	 */
	private boolean forcePrefetchAllOnDefault;

	/**
	 * If true, this post-processor works on an underlying cube partitioned on a range level. If
	 * false, there is no range levels in the underlying cube partitioning.
	 *
	 * <p>Initial default value is {@link IPostProcessor#DEFAULT_PARTITIONING_ON_RANGE_LEVELS}.
	 *
	 * @see IPostProcessor#setPartitioningLevels(ILocation, Collection)
	 */
	private boolean isPartitionedOnRangeLevels =
			IPostProcessor.DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

	public SwitchOnPostProcessor(String name, IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public void init(Properties properties) throws IxdaRoException {
		// The level property must hold a LevelIdentifier and the member map property a Map of
		// member to measure name; other types fail with a cast error.
		switchLevel = HierarchiesUtil.getLevel(this.pivot, (LevelIdentifier) properties.get(LEVEL_PROPERTY));
		hierarchy =
				(IAxisHierarchy) HierarchiesUtil.getHierarchy(this.pivot, switchLevel.getHierarchyInfo());

		memberToMeasure =
				(Map<Object, String>) properties.get(SwitchOnPostProcessor.MEMBER_TO_MEASURE_NAME_PROPERTY);
		// Inverts memberToMeasure so each measure lists every member it handles; several members
		// mapping to one measure share one set, which lets the wildcard case issue one request per
		// measure.
		measureToMembers =
				memberToMeasure.entrySet().stream()
						.collect(
								Collectors.groupingBy(
										Map.Entry::getValue,
										Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));
		defaultMeasureName = properties.getProperty(DEFAULT_MEASURE_PROPERTY);
		aboveLevelMeasureName = properties.getProperty(ABOVE_LEVEL_MEASURE);

		int levelCardinality = hierarchy.estimateLevelCardinality(switchLevel.getOrdinal());
		// The default measure is prefetched on the whole location when the level holds more than
		// twice as many members as are mapped; for example 100 members with 10 mapped gives 100 >
		// 20, so all members go to the default measure instead of listing the unmapped ones.
		this.forcePrefetchAllOnDefault = levelCardinality > 2 * memberToMeasure.size();
		super.init(properties);

		// Read after super.init, so this flag keeps its default until the properties are parsed.
		this.isPartitionedOnRangeLevels = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
	}

	/**
	 * Checks if the query is done at a level above the ON level.
	 *
	 * @param tuple Current tuple.
	 * @return True if the query is done at a level above the switch-ON level.
	 */
	private boolean isAboveSwitchLevel(ILocation tuple) {
		return LocationUtil.isAboveLevel(tuple, this.switchLevel);
	}

	@Override
	public void setPartitioningLevels(
			final ILocation positionInAxis,
			final Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(positionInAxis, partitioningLevels);
		// Range levels are added so each hierarchy has at least one entry in the location when
		// partitioning uses range data.
		if (this.isPartitionedOnRangeLevels) {
			// if there are partitioning levels on range data we need to add all the range levels to the
			// location so we can be sure that we have at least one entry in each hierarchy.
			LocationUtil.addRangeLevels(
					positionInAxis, getActivePivot().getHierarchies(), partitioningLevels);
		}
	}

	@Override
	public boolean canBeDistributed(
			ILocation targetLocation, Collection<ILevelInfo> distributingLevels) {
		// All distributing levels must be at or under the query location.
		return distributingLevels.stream()
				.allMatch(level -> LocationUtil.isAtOrBelowLevel(targetLocation, level));
	}

	@Override
	public void reduce(
			ILocation targetLocation,
			List<IAggregatesRetrievalResult> partialResults,
			IPostProcessedRetrievalResultWriter result) {
		// Just contribute everything.
		result.contributeAll(partialResults);
	}

	@Override
	public void compute(ILocation tuple, IAdvancedAggregatesRetriever retriever)
			throws IxdaRoException {

		ITransformProcedure procedure =
				PostProcessorUtils.defaultPrimitiveTypeTransformationProcedure(getOutputType());

		// Above the switch level there is at most one request, for the above-level measure, so a
		// null or empty result means no such measure was set.
		if (isAboveSwitchLevel(tuple)) {
			// If the query is made above the switching level, we can not switch and the
			// post-processor is used only if aboveLevelMeasureName is not null.
			final IAggregatesRetrievalResult result =
					retriever.retrieveAggregates(SwitchOnPostProcessor.PREFETCHER_NAME);

			if (result == null || result.isEmpty()) {
				return;
			}

			// The above-level measure's values are contributed under this post-processor's measure
			// through the transform procedure.
			final int measureId = result.getMeasureId(this.aboveLevelMeasureName);
			retriever.transformAndContribute(result, new int[] {measureId}, procedure);

		} else {

			final List<IIterableAggregatesRetrievalResult> results = new ArrayList<>();

			final IMeasureMember thisMeasure = this.measuresProvider.getMeasure(this.name);
			for (final IPrefetchRequest<?> request :
					retriever.getPrefechRequests(SwitchOnPostProcessor.PREFETCHER_NAME)) {

				// The request context holds the name of the underlying measure it was built for,
				// which identifies the column to read in the result.
				final String measureName = (String) request.getContext();
				final IAggregatesRetrievalResult caseResult = retriever.retrieveAggregates(request);

				if (caseResult != null && !caseResult.isEmpty()) {
					final int measureId = caseResult.getMeasureId(measureName);
					final IIterableAggregatesRetrievalResult expandedResult =
							caseResult.expandResult(this.pivot.getHierarchies(), tuple);
					if (expandedResult != null) {
						// The underlying measure's values are rewritten as this post-processor's
						// measure before being contributed.
						results.add(expandedResult.transform(thisMeasure, new int[] {measureId}, procedure));
					}
				}
			}
			// All case results are contributed together, so cells of a wildcard or range gather
			// the contributions of every measure they involve.
			retriever.contributeAll(results);
		}
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(Properties properties)
			throws PostProcessorInitializationException {

		return ArrayUtil.mutableList(
				new SwitchPrefetcher(
						SwitchOnPostProcessor.PREFETCHER_NAME, this.measuresProvider, this.underlyingMeasures));
	}

	/**
	 * Prefetcher retrieving, for each location, the underlying measures selected by the switch.
	 */
	private final class SwitchPrefetcher implements IPrefetcher<String> {

		/** This prefetcher name. */
		private final String prefetcherName;

		private SwitchPrefetcher(
				final String prefetcherName,
				final IMeasuresProvider measuresProvider,
				final Collection<String> underlyingMeasures) {
			this.prefetcherName = prefetcherName;

			// An empty or missing list of underlying measures stops creation, since no switch case
			// could then be served.
			if (underlyingMeasures == null || underlyingMeasures.isEmpty()) {
				throw new IxdaRoRuntimeException(
						"The list of underlying measures does not contains any entries");
			}

			// Check that all measures really exist
			for (final String measureName : underlyingMeasures) {
				final IMeasureMember measure = measuresProvider.getMeasure(measureName);
				// Every underlying measure is checked at creation so an unknown name fails at once
				// rather than when a query is run.
				if (measure == null) {
					throw new IxdaRoRuntimeException("Unknown prefetched measure: " + measureName);
				}
			}
		}

		@Override
		public String getName() {
			return this.prefetcherName;
		}

		@Override
		public Collection<IPrefetchRequest<String>> computePrefetches(
				ILocation tuple, ICubeFilter queryFilter) {

			final List<IPrefetchRequest<String>> retrievals = new ArrayList<>();

			if (isAboveSwitchLevel(tuple)) {
				// If the query is done above the switch-on then we can not switch, except if
				// aboveLevelMeasureName is set

				if (SwitchOnPostProcessor.this.aboveLevelMeasureName != null) {
					retrievals.add(
							new PrefetchRequest(
									tuple,
									queryFilter,
									SwitchOnPostProcessor.this.measuresProvider.getMeasure(
											SwitchOnPostProcessor.this.aboveLevelMeasureName),
									SwitchOnPostProcessor.this.aboveLevelMeasureName));
				}

				return retrievals;
			}

			// The hierarchy ordinal is shifted by one to index the location, and the switch level
			// ordinal picks the coordinate within it; a null coordinate is a wildcard and a
			// collection is a range of members.
			final Object discriminator =
					tuple.getCoordinate(
							hierarchy.getOrdinal() - 1, SwitchOnPostProcessor.this.switchLevel.getOrdinal());

			if (discriminator == null) {
				// wildcard
				return computeWildcard(tuple, queryFilter);
			}

			if (discriminator instanceof Collection) {
				// Range members are first passed through the query filter so members it excludes
				// never reach any underlying measure.
				return computeRange(
						tuple, queryFilter, filterDiscriminators(tuple, queryFilter, (Collection<?>) discriminator));
			}

			return computePoint(tuple, queryFilter, discriminator);
		}

		/**
		 * Gets all discriminators known by any underlying measure.
		 *
		 * @return The set of all returned discriminators.
		 */
		private Set<Object> getMappedMembers() {
			return SwitchOnPostProcessor.this.measureToMembers.values().stream()
					.flatMap(Collection::stream)
					.collect(Collectors.toUnmodifiableSet());
		}

		/**
		 * Computes default discriminator set by looking for any member whose discriminator is not
		 * handled by any underlying case measure.
		 *
		 * @param queryLocation The query tuple.
		 * @return The set of default discriminators.
		 */
		private Set<Object> computeDefaultCoordinate(ILocation queryLocation) {
			// We first select discriminator that we must pass to default measure
			// it means all discriminators not handled by any underlying measure
			final Object[] path = extractPathToSwitchLevel(queryLocation);
			final Iterator<? extends IMember> it = hierarchy.membersIterator(path);

			final Set<Object> defaultCoordinate = new HashSet<>();
			final Set<Object> mappedMembers = getMappedMembers();
			while (it.hasNext()) {
				final IAxisMember member = (IAxisMember) it.next();

				// Unmapped members are collected one by one so the default measure is queried only
				// on them, which avoids counting members that a case measure already covers.
				if (!mappedMembers.contains(member.getDiscriminator())) {
					defaultCoordinate.add(member.getDiscriminator());
				}
			}

			return defaultCoordinate;
		}

		/**
		 * Handles a wildcard on the switch level. It creates retrievals for the default measure and
		 * for each underlying case measure.
		 *
		 * @param queryLocation Current tuple.
		 * @return The list of prefetch requests to execute.
		 */
		private Collection<IPrefetchRequest<String>> computeWildcard(
				ILocation queryLocation, ICubeFilter queryFilter) {
			final Collection<IPrefetchRequest<String>> requests = new ArrayList<>();

			// 1. Default aggregates: members not handled by any case measure
			if (SwitchOnPostProcessor.this.defaultMeasureName != null) {
				// When forced, the default request keeps the full query location, so it also
				// covers mapped members; this trade-off is chosen by the cardinality threshold set
				// in init.
				if (forcePrefetchAllOnDefault) {
					requests.add(
							new PrefetchRequest<>(
									queryLocation,
									queryFilter,
									SwitchOnPostProcessor.this.measuresProvider.getMeasure(
											SwitchOnPostProcessor.this.defaultMeasureName),
									SwitchOnPostProcessor.this.defaultMeasureName));
				} else {
					final Set<Object> defaultMembers = computeDefaultCoordinate(queryLocation);

					// An empty set means every member is handled by a case measure, so no default
					// request is made.
					if (!defaultMembers.isEmpty()) {
						// There is a default aggregates, create request
						requests.add(
								new PrefetchRequest<>(
										createModifiedLocation(queryLocation, cleanseDiscriminator(defaultMembers)),
										queryFilter,
										SwitchOnPostProcessor.this.measuresProvider.getMeasure(
												SwitchOnPostProcessor.this.defaultMeasureName),
										SwitchOnPostProcessor.this.defaultMeasureName));
					}
				}
			}

			// 2. Other underlying aggregates
			for (final Map.Entry<String, Set<Object>> measureToMembersSet : measureToMembers.entrySet()) {

				// Each case measure's members are filtered by the query so requests cover only
				// members the query can see.
				final Set<Object> filteredDiscriminators =
						filterDiscriminators(queryLocation, queryFilter, measureToMembersSet.getValue());
				if (!filteredDiscriminators.isEmpty()) {
					final String measureName = measureToMembersSet.getKey();
					final ILocation prefetchLocation =
							createModifiedLocation(queryLocation, cleanseDiscriminator(filteredDiscriminators));

					requests.add(
							new PrefetchRequest<>(
									prefetchLocation,
									queryFilter,
									SwitchOnPostProcessor.this.measuresProvider.getMeasure(measureName),
									measureName));
				}
			}

			return requests;
		}

		private Set<Object> filterDiscriminators(
				ILocation queryLocation, ICubeFilter queryFilter, Collection<?> members) {
			final Object[] path = extractPathToSwitchLevel(queryLocation);

			// Set the query path at the switch level to those members, so that the filter retrieves
			// only the ones it accepts.
			path[switchLevel.getOrdinal()] = cleanseDiscriminator(members);

			return queryFilter.retrieveMembers(hierarchy, path).stream()
					.map(IAxisMember::getDiscriminator)
					.collect(Collectors.toSet());
		}

		private Object cleanseDiscriminator(Collection<?> members) {
			// A single member is passed as a plain coordinate and several as a collection, since a
			// collection coordinate is read as a range of members rather than one point.
			return (members.size() == 1) ? members.iterator().next() : members;
		}

		private Object[] extractPathToSwitchLevel(ILocation queryLocation) {
			// We are only interested in the SWITCH level, so the target location is constrained to be
			// present on all of the levels above it, the other coordinates are forgotten.
			return LocationUtil.copyPath(
					queryLocation, hierarchy.getOrdinal() - 1, switchLevel.getOrdinal() + 1);
		}

		/**
		 * Groups the points of the range by the underlying measure handling them (or the default
		 * measure) and creates one prefetch request per measure.
		 *
		 * @param queryLocation Current tuple.
		 * @param discriminators Range values.
		 * @return The list of prefetch requests to execute.
		 */
		private Collection<IPrefetchRequest<String>> computeRange(
				ILocation queryLocation, ICubeFilter queryFilter, Collection<?> discriminators) {
			final Map<String, Object> measureToNewCoordinate = new HashMap<>();

			for (final Object discriminator : discriminators) {
				// Check if some underlying measure can handle this discriminator
				final String measureName = memberToMeasure.get(discriminator);
				// Members with no case measure are skipped when there is no default measure, so
				// they contribute nothing.
				if (measureName == null && defaultMeasureName == null) {
					continue;
				}

				// Members are grouped per measure: the first becomes a single coordinate, the
				// second turns it into a set, and later ones are added, so each measure gets one
				// request whatever the range size.
				measureToNewCoordinate.compute(
						measureName == null ? defaultMeasureName : measureName,
						(name, coordinate) ->
								{
									if (coordinate == null) {
										return discriminator;
									} else if (coordinate instanceof Collection) {
										((Collection<Object>) coordinate).add(discriminator);
										return coordinate;
									} else {
										final Set<Object> newSet = new HashSet<>();
										newSet.add(coordinate);
										newSet.add(discriminator);
										return newSet;
									}
								});
			}

			final Collection<IPrefetchRequest<String>> requests = new ArrayList<>();
			measureToNewCoordinate.forEach(
					(measureName, coordinate) ->
							requests.add(
									new PrefetchRequest<>(
											createModifiedLocation(queryLocation, coordinate),
											queryFilter,
											SwitchOnPostProcessor.this.measuresProvider.getMeasure(measureName),
											measureName)));
			return requests;
		}

		private Collection<IPrefetchRequest<String>> computePoint(
				ILocation queryLocation, ICubeFilter queryFilter, Object pointDiscriminator) {
			// A point member with no case measure falls back to the default measure; if neither
			// exists, no request is made and the cell stays empty.
			final String measureName =
					memberToMeasure.getOrDefault(pointDiscriminator, defaultMeasureName);

			if (measureName == null) {
				return Collections.emptyList();
			}

			return List.of(
					new PrefetchRequest(
							createModifiedLocation(queryLocation, pointDiscriminator),
							queryFilter,
							SwitchOnPostProcessor.this.measuresProvider.getMeasure(measureName),
							measureName));
		}

		private ILocation createModifiedLocation(
				final ILocation queryLocation, final Object newCoordinate) {
			final Object[] path =
					LocationUtil.copyPath(queryLocation, SwitchOnPostProcessor.this.hierarchy.getHierarchyInfo());

			// Only the switch level coordinate is replaced; the other coordinates of the hierarchy
			// keep the query's values.
			path[SwitchOnPostProcessor.this.switchLevel.getOrdinal()] = newCoordinate;
			return LocationUtil.createModifiedLocation(
					queryLocation, SwitchOnPostProcessor.this.hierarchy.getHierarchyInfo(), path);
		}
	}
	
}
