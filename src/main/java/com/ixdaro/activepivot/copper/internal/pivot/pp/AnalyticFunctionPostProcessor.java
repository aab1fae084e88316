package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.HierarchyComparator;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ReverseHierarchyComparator;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListReductionFilterFactory;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.cell.impl.ObjectCell;
import com.ixdaro.tech.core.internal.trove.impl.QIntSingletonSet;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.internal.util.PointHashing;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Generated;

/**
 * Abstract post-processor for analytic functions.
 *
 */
public abstract class AnalyticFunctionPostProcessor extends AAdvancedPostProcessor
		implements IDistributedPostProcessor {

	public static final String PREFETCH_NAME = "analyticFunctionPrefetcher";

	/** processor property defining whether the query filter is applied on prefetch */
	public static final String ANALYTIC_FILTER = "analyticFilter";

	/** processor property defining whether the points of a partition are sorted along the traversal hierarchy */
	public static final String ORDERED_PROPERTY_NAME = "orderedWindow";

	/** processor property to define the hierarchy used as measure ordering dimension */
	public static final String TRAVERSAL_HIERARCHY_PROPERTY_NAME = "traversalHierarchy";

	/** processor property to define partitioning levels (limited to those of traversalHierarchy) on which analytic function computations are limited */
	public static final String PARTITION_LEVELS_PROPERTY_NAME = "partitionLevels";

	/**
	 * processor property to define measure computed on the reverse order of the traversal measure
	 * */
	public static final String REVERSE_ORDER_PROPERTY_NAME = "reverseHierarchyOrder";

	/** {@link IHierarchyInfo} of the hierarchy to be traversed by the current calculated measure*/
	protected IHierarchyInfo traversalHierarchyInfo;

	/** Supplier of the levels used to compute partitioning levels. */
	protected Function<ILocation, List<ILevelInfo>> partitionByLevelsSupplier;
	/** indicates if the points of a partition are sorted along the traversal hierarchy */
	protected boolean ordered;

	/**
	 * Comparator ordering the points along the traversal hierarchy, possibly in reverse order
	 */
	protected Comparator<? super ILocation> traversalOrderComparator;

	/**
	 * Creates a {@link AnalyticFunctionPostProcessor}.
	 *
	 * @param name           the post-processor name
	 * @param creationContext context to create the post-processor
	 */
	protected AnalyticFunctionPostProcessor(
			final String name,
			final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public void init(final Properties properties) throws IxdaRoException {
		this.ordered = initializeAnalyticOrder(properties);

		final IHierarchy traversalHierarchy = initializeTraversalHierarchy(properties);
		this.traversalHierarchyInfo = traversalHierarchy.getHierarchyInfo();

		this.partitionByLevelsSupplier = createPartitionByLevelsSupplier(properties);

		super.init(properties);

		this.traversalOrderComparator = initializeReverseOrderProperty(properties, traversalHierarchy);

		validateConfiguration();
	}

	/**
	 * Validates the configuration of the measure.
	 *
	 * @throws PostProcessorInitializationException
	 */
	private void validateConfiguration() throws PostProcessorInitializationException {
		if (this.underlyingMeasures.size() != 1) {
			throw new PostProcessorInitializationException(
					"The "
							+ getClass().getSimpleName()
							+ " does not support shifting multiple aggregates. "
							+ "Expected one underlying measure but got: "
							+ this.underlyingMeasures);
		}
	}

	/**
	 * Reads the mandatory {@link #ORDERED_PROPERTY_NAME} property.<br>
	 * value true indicates that the points of each partition are sorted along the traversal hierarchy.<br>
	 * value false indicates that the points are kept in their retrieval order.
	 *
	 * @param properties the pp properties
	 * @return true if the measure is ordered, false otherwise
	 */
	protected boolean initializeAnalyticOrder(final Properties properties)
			throws PostProcessorInitializationException {
		if (!properties.containsKey(ORDERED_PROPERTY_NAME)) {
			throw new PostProcessorInitializationException(
					"Property "
							+ ORDERED_PROPERTY_NAME
							+ " is not defined in the post-processor: "
							+ getName()
							+ ", but is required for a measure of type: "
							+ getClass().getSimpleName()
							+ ".");
		}
		return (boolean) properties.get(ORDERED_PROPERTY_NAME);
	}

	/**
	 * Returns the {@link IHierarchy} specified through the {@link #TRAVERSAL_HIERARCHY_PROPERTY_NAME} definition
	 *
	 * @param properties the map of properties to initialize the post-processor
	 * @return the traversal hierarchy
	 */
	protected IHierarchy initializeTraversalHierarchy(final Properties properties)
			throws PostProcessorInitializationException {
		final String traversalHierarchyName =
				properties.getProperty(TRAVERSAL_HIERARCHY_PROPERTY_NAME);
		if (null == traversalHierarchyName) {
			throw new PostProcessorInitializationException(
					"Property "
							+ TRAVERSAL_HIERARCHY_PROPERTY_NAME
							+ " is not defined in the post-processor: "
							+ getName()
							+ ", but is required for a measure of type: "
							+ getClass().getSimpleName()
							+ ".");
		}
		return getHierarchy(traversalHierarchyName);
	}

	/**
	 * Creates the function giving, for a location, the partition levels of the traversal hierarchy
	 * defined through {@link #PARTITION_LEVELS_PROPERTY_NAME}. Results are cached in the query cache
	 * when one is available.
	 *
	 * @param properties the map of properties to initialize the post-processor
	 * @return the partition levels supplier
	 */
	@SuppressWarnings("unchecked")
	protected Function<ILocation, List<ILevelInfo>> createPartitionByLevelsSupplier(final Properties properties) {
		final ICopperFunction partitionByLevelProvider = new PropertiesCodec(properties)
				.readAndInitCopperFunction(PARTITION_LEVELS_PROPERTY_NAME, getActivePivot());
		return location -> {
			final IWritableCell cell = ObjectCell.empty();
			final IQueryCache queryCache = getQueryCache();
			if (queryCache == null) {
				partitionByLevelProvider.evaluate(location, null, null, cell);
				return (List<ILevelInfo>) cell.read();
			}
			return (List<ILevelInfo>) queryCache.computeIfAbsent(
					new Pair<>(getMeasuresProvider().getMeasure(getName()).getName(), location),
					o -> {
						partitionByLevelProvider.evaluate(location, null, null, cell);
						return cell.read();
					});
		};
	}

	/**
	 * Configure the prefetch phase based on {@link #ANALYTIC_FILTER} definition
	 *
	 * @param properties map of properties to initialize the post-processor. It
	 *                   contains mandatory properties
	 * @return the list of {@link IPrefetcher}
	 */
	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		return ArrayUtil.mutableList(new IPrefetcher<?>[] {
				new AnalyticFunctionPrefetcher(
						PREFETCH_NAME,
						this.measuresProvider,
						this.underlyingMeasures.get(0),
						this.partitionByLevelsSupplier,
						this.traversalHierarchyInfo,
						CopperAnalyticMeasure.AnalyticFilter.PREFETCH_AND_RESULT
								.equals(properties.get(ANALYTIC_FILTER)))
		});
	}

	/**
	 * Initialize the default ordering
	 *
	 * @return by default, return the non reverse ordered hierarchy comparator. The reverse order will be created if
	 * the {@link #REVERSE_ORDER_PROPERTY_NAME} property is set to true
	 */
	protected HierarchyComparator initializeReverseOrderProperty(final Properties properties, IHierarchy traversalHierarchy) {
		final boolean reverseProperty =
				(boolean)properties.getOrDefault(REVERSE_ORDER_PROPERTY_NAME, false);

		if (reverseProperty) {
			return new ReverseHierarchyComparator(traversalHierarchy.getHierarchyInfo(), traversalHierarchy.getLevels());
		} else {
			return new HierarchyComparator(traversalHierarchy.getHierarchyInfo(), traversalHierarchy.getLevels());
		}
	}


	@Override
	public void compute(
			final ILocation location,
			final IAdvancedAggregatesRetriever retriever) {
		final IAggregatesRetrievalResult result = retriever.retrieveAggregates(PREFETCH_NAME);
		final SortPointLocationProcedure readProcedure =
				new SortPointLocationProcedure(location, this.ordered);
		result.forEachValue(
				(pointReader, rowId, measure, measureId) -> {
					readProcedure.execute(pointReader, rowId);
					return true;
				});

		int counter = 0;
		final EvaluationProcedure evaluationProcedure = createEvaluationProcedure(
				(IInternalAggregatesRetrievalResult) result,
				(IInternalAdvancedAggregatesRetriever) retriever);
		for (final Collection<IPointLocation> orderedPositionsSet : readProcedure.pointsByPartition.values()) {
			if ((counter++ & 0x7F) == 0x7F) { // Every 128 partitions, check for interruption
				checkInterruption();
			}
			evaluationProcedure.execute(orderedPositionsSet);
		}
	}

	/**
	 * Must create a sub class of a {@link EvaluationProcedure} that defines how the measure is calculated by iterating
	 * over points (read from the retriever) and shifting the underlying measure.
	 *
	 * @param readResult the result of the prefetch
	 * @param retriever  allows accessing measure and cell
	 * @return an AnalyticFunction procedure
	 */
	protected abstract EvaluationProcedure createEvaluationProcedure(
			final IInternalAggregatesRetrievalResult readResult,
			final IInternalAdvancedAggregatesRetriever retriever);

	/**
	 * Iterates over the read points and groups them by partition.
	 *
	 * <p>Within a partition, points are sorted with the traversal order comparator when sorting is
	 * enabled, or kept in their retrieval order otherwise.
	 *
	 */
	protected class SortPointLocationProcedure implements IPointProcedure {

		/** Mapping coordinates of the ranged levels whose values identify a partition. */
		protected final int[] rangeCoords;

		/** The read points grouped by partition. */
		protected final Map<PointLocationKey, Collection<IPointLocation>> pointsByPartition;
		/**
		 * Allow to ordered point with defined ordering (flag true) or keep retrieved ordering (flag
		 * false) iterated on.
		 */
		protected final boolean sort;

		protected int counter = 0;

		public SortPointLocationProcedure(final ILocation location, final boolean sort) {
			this.sort = sort;

			final int traversalHierarchyIdx = traversalHierarchyInfo.getOrdinal() - 1;
			final int levelDepth = location.getLevelDepth(traversalHierarchyIdx);
			final List<ILevelInfo> traversalPartitionLevels =
					partitionByLevelsSupplier.apply(location);
			// we are looking for the levels that are not partition levels
			final TIntSet excludedLevelIndices = new TIntHashSet();
			for (int i = 0; i < levelDepth; i++) {
				if (!AnalyticFunctionPrefetcher.hasLevelOfGivenOrdinal(traversalPartitionLevels, i)) {
					excludedLevelIndices.add(i);
				}
			}
			// the list of (hierarchy, level) for the ranged levels outside these levels
			final IHierarchicalMapping hierarchicalMapping = getActivePivot().getHierarchicalMapping();
			final List<int[]> hAndLIndices =
					computeRangeCoordsOutsideLevelOfHierarchy(
							location,
							hierarchicalMapping,
							traversalHierarchyIdx,
							excludedLevelIndices);
			// mapping of all those coordinates
			this.rangeCoords = new int[hAndLIndices.size()];
			for (int i = 0; i < hAndLIndices.size(); i++) {
				int[] hierarchyAndLevel = hAndLIndices.get(i);
				this.rangeCoords[i] = hierarchicalMapping.getCoordinate(hierarchyAndLevel[0] + 1, hierarchyAndLevel[1]);
			}

			this.pointsByPartition = new HashMap<>();
		}

		@Override
		public boolean execute(final IPointLocationReader pointReader, final int rowId) {
			if ((counter++ & 0x7F) == 0x7F) { // Every 128 points, check for interruption
				checkInterruption();
			}
			final Collection<IPointLocation> timelineByScope =
					this.pointsByPartition.computeIfAbsent(
							new PointLocationKey(pointReader, this.rangeCoords),
							k -> this.sort
									? new TreeSet<>(traversalOrderComparator)
									: new LinkedHashSet<>());

			// Creates immutable point locations since the reader might be reused
			timelineByScope.add(pointReader.asImmutable());

			return true;
		}

		/**
		 * Get all the read rows grouped in partitions.
		 *
		 * @return the rows by partition
		 */
		@Generated
		public Map<PointLocationKey, Collection<IPointLocation>> getPointsByPartition() {
			return this.pointsByPartition;
		}

	}

	/**
	 * Procedure to read the point locations of a same partition.
	 *
	 */
	protected abstract class EvaluationProcedure {

		/** Retrieval result. */
		protected final IInternalAggregatesRetrievalResult readResult;
		protected final IInternalAdvancedAggregatesRetriever retriever;

		/** Id of the underlying measure */
		protected final int measureId;

		protected EvaluationProcedure(
				final IInternalAggregatesRetrievalResult readResult,
				final IInternalAdvancedAggregatesRetriever retriever) {
			this.readResult = readResult;
			this.retriever = retriever;
			this.measureId = readResult.getMeasureId(underlyingMeasures.get(0));
		}

		/**
		 * Processes the point locations of one partition.
		 *
		 * @param pointLocations the point locations of the partition
		 */
		public abstract void execute(Collection<IPointLocation> pointLocations);
	}

	/**
	 * Builds, for each level of the traversal hierarchy except the ALL level, the set of dictionarized
	 * coordinates expressed in the location, and records the mapping index of each such level in
	 * {@code mappingIndices}. Levels with a single undefined coordinate are left null.
	 */
	protected TIntSet[] createTemplate(final ILocation location, final int[] mappingIndices) {
		final IHierarchicalMapping mapping = getActivePivot().getHierarchicalMapping();
		final Object[] templatePath = LocationUtil.copyPath(location, this.traversalHierarchyInfo);
		final TIntSet[] template = new TIntSet[templatePath.length];
		for (int levelIndex = 0; levelIndex < template.length; levelIndex++) {
			if (levelIndex != 0 || !mapping.hierarchyHasAll(this.traversalHierarchyInfo.getOrdinal())) {
				final int mappingIndex = mapping.getCoordinate(this.traversalHierarchyInfo.getOrdinal(), levelIndex);

				mappingIndices[levelIndex] = mappingIndex;

				final int[] coords = mapping.extractDictionarizedCoordinates(location, mappingIndex);
				if (coords.length == 1) {
					if (coords[0] != -1) {
						template[levelIndex] = new QIntSingletonSet(coords[0]);
					}
				} else {
					template[levelIndex] = new TIntHashSet(coords);
				}
			}
		}
		return template;
	}

	protected Predicate<IPointLocationReader> createPointLocationPredicate(final IScopeLocation scopeLocation) {
		final int[] mappingIndices =
				new int[LocationUtil.getDepth(scopeLocation, this.traversalHierarchyInfo)];
		Arrays.fill(mappingIndices, -1);
		final TIntSet[] template =
				createTemplate(scopeLocation.getCleansedLocation(), mappingIndices);

		return new PointListReductionFilterFactory.ExpressedCoordinatesFilter(
				mappingIndices,
				template);
	}

	protected List<int[]> computeRangeCoordsOutsideLevelOfHierarchy(
			ILocation location,
			IHierarchicalMapping mapping,
			int excludedHierarchyIdx,
			TIntSet excludedLevelIndices) {

		final List<int[]> rangeCoords = new ArrayList<>();
		for (int hierIdx = 0; hierIdx < location.getHierarchyCount(); hierIdx++) {
			for (int lvlIdx = 0; lvlIdx < location.getLevelDepth(hierIdx); lvlIdx++) {
				// We ignore the excluded levels of the excluded hierarchy, as well as ALL levels.
				if ((hierIdx != excludedHierarchyIdx || !excludedLevelIndices.contains(lvlIdx))
						&& (lvlIdx != 0 || !mapping.hierarchyHasAll(hierIdx + 1))) {

					Object c = location.getCoordinate(hierIdx, lvlIdx);
					if (null == c || c instanceof Collection<?>) {
						rangeCoords.add(new int[]{hierIdx, lvlIdx});
					}
				}
			}
		}
		return rangeCoords;
	}

	@Override
	public void setPartitioningLevels(
			ILocation location, Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(location, partitioningLevels);

		final List<ILevelInfo> traversalPartitionLevels =
				this.partitionByLevelsSupplier.apply(location);
		final Set<Integer> partitionByLvlOrdinals = traversalPartitionLevels.stream()
				.map(ILevelInfo::getOrdinal).collect(Collectors.toSet());

		InternalLocationUtil.computeRangeLevels(
				location, getActivePivot().getHierarchies(), (hierarchyIdx, levelIdx) -> {
					if (hierarchyIdx != this.traversalHierarchyInfo.getOrdinal() - 1) {
						return true;
					} else if (levelIdx < 0) {
						// ALL pseudo-level (at a negative index) can be part of the range (ie partitioning levels)
						// only if there are some other levels (ie partition levels) in the hierarchy
						return !partitionByLvlOrdinals.isEmpty();
					}
					// Other levels can be a part of the range only if they are partition levels defined by the measure
					return partitionByLvlOrdinals.contains(levelIdx);
				}, () -> partitioningLevels);

		final int traversalHierarchyOrdinal = this.traversalHierarchyInfo.getOrdinal();
		// We remove the remaining levels of the traversal hierarchy from the partitioning levels
		partitioningLevels.removeIf(level -> level.getHierarchyInfo().getOrdinal() == traversalHierarchyOrdinal
				&& !partitionByLvlOrdinals.contains(level.getOrdinal()));
	}

	@Override
	public boolean canBeDistributed(
			ILocation location, Collection<ILevelInfo> distributingLevels) {
		final int traversalHierarchyOrdinal = this.traversalHierarchyInfo.getOrdinal();

		return distributingLevels.stream().allMatch(level -> LocationUtil.isAtOrBelowLevel(location, level)
				&& level.getHierarchyInfo().getOrdinal() != traversalHierarchyOrdinal);
	}

	@Override
	public void reduce(
			ILocation location,
			List<IAggregatesRetrievalResult> partialResults,
			IPostProcessedRetrievalResultWriter writer) {
		writer.contributeAll(partialResults);
	}

	protected static class PointLocationKey {

		protected final int[] keys;

		public PointLocationKey(final IPointLocationReader location, final int[] mappingIndices) {
			this.keys = new int[mappingIndices.length];
			for (int i = 0; i < mappingIndices.length; i++) {
				keys[i] = location.getDictionarizedCoordinate(mappingIndices[i]);
			}
		}

		@Override
		public int hashCode() {
			return PointHashing.hashCode(keys);
		}

		/** Compares only the keys. */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PointLocationKey other = (PointLocationKey) obj;
			return Arrays.equals(keys, other.keys);
		}
	}

}
