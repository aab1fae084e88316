package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * A {@link IPostProcessor post-processor} computing a leaf evaluation and then aggregating the
 * result.
 * <p>
 * The underlying measures are prefetched down to the leaf levels, each leaf is evaluated
 * through the procedure created by {@link #createLeafEvaluationProcedure(IIterableAggregatesRetrievalResult, int[])},
 * and the leaf values are then reduced with the configured {@link IAggregationFunction}.
 * <p>
 * Each {@link IHierarchy hierarchy} can be referenced by at most one leaf level.
 *
 * <br>
 * The properties of the post-processor are the followings:
 * <ul>
 * <li>{@link #LEAF_LEVELS}: the leaf levels. If none is defined, {@link #handleNoLeafLevel()} is called.</li>
 * <li>{@link #AGGREGATION_FUNCTION}: the plugin key of the aggregation function to use. It is optional, by default it is sum.</li>
 * <li>{@link #LEAF_TYPE}: the {@link ILiteralType literal type} of the leaf, or a type code from {@link Types}. It is mandatory.</li>
 * <li>the partitioning on range levels property read by {@link IPostProcessor#isPartitionedOnRangeLevelsFromProperties(Properties)}.</li>
 * </ul>
 *
 * @see AAdvancedPostProcessor
 */
public abstract class ABaseDynamicAggregationPostProcessor extends AAdvancedPostProcessor
		implements IPartitionedPostProcessor {

	/** The property defining the type of the leaf. */
	public static final String LEAF_TYPE = "leafType";

	/** The property defining the levels used in the leaf evaluation. */
	public static final String LEAF_LEVELS = "leafLevels";
	/** The property defining the aggregation function to use. Optional, by default it is sum. */
	public static final String AGGREGATION_FUNCTION = "aggregationFunction";

	/**
	 * The name of the prefetcher that must be defined among the prefetchers returned by {@link #initializePrefetchers(Properties)}.
	 *
	 * <br>
	 * The prefetcher asks for the underlying measures of the given post-processor.
	 */
	public static final String DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER = "DynamicAggregationPostProcessorPrefetcher";

	/** The aggregation function used to reduce the leaf values. */
	protected IAggregationFunction aggregationFunction;
	/** The type of the leaf values. */
	protected int leafType = Types.TYPE_OBJECT;

	/** The Levels used in the leaf evaluation. */
	protected List<ILevelInfo> leafLevelsInfo;
	/** Information about the {@link IHierarchy hierarchies} of the leaf levels. */
	protected List<IHierarchyInfo> hierarchiesInfo;
	/** The partitioning levels related to the {@link #leafLevelsInfo} without the analysis levels (we save them for optimization purpose)*/
	protected List<ILevelInfo> partitioningLevelsInfo;

	/** Whether this mean should add, as partitioning level, the range levels it depends on. */
	protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

	/**
	 * Constructor.
	 *
	 * @param name the name of the post-processor
	 * @param creationContext the creation context
	 */
	protected ABaseDynamicAggregationPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public void init(Properties properties) throws IxdaRoException {
		super.init(properties);
		// Read before the rest of the initialisation so the flag is set from the properties even
		// if a later step throws.
		this.isPartitionedOnRangeLevels = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);

		// An absent aggregationFunction property falls back to "SUM"; an unknown key surfaces as
		// an IllegalArgumentException from the registry, rethrown as an initialisation error.
		this.aggregationFunction = this.initializeAggregationFunction(properties);

		this.leafType = this.initializeLeafType(properties);

		// Hierarchies and leaf levels come back as two parallel lists, index i of one matching
		// index i of the other; both are wrapped unmodifiable so getters can hand them out
		// directly.
		final IPair<List<IHierarchyInfo>, List<ILevelInfo>> hierarchiesAndLevels = this.initializeLeafLevelsAndHierarchies(properties);
		this.hierarchiesInfo = Collections.unmodifiableList(hierarchiesAndLevels.getLeft());
		this.leafLevelsInfo = Collections.unmodifiableList(hierarchiesAndLevels.getRight());
		// Depends on leafLevelsInfo being assigned first; with no leaf levels this yields an empty
		// list, so no extra partitioning levels are added later.
		this.partitioningLevelsInfo =
				Collections.unmodifiableList(this.computePartitioningLevels(this.leafLevelsInfo));

		// The checks run last because checkLeafType reads the leaf type through getLeafType and
		// checkPrefetchers reads the prefetcher list built by super.init.
		this.checkLeafType();
		// Throws unless one prefetcher carries the DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER
		// name, since retrieveLeaves looks it up by that name.
		this.checkPrefetchers();
	}

	@Override
	protected List<String> initializeUnderlyingMeasures(final Properties properties)
			throws PostProcessorInitializationException {
		final List<String> measureList = super.initializeUnderlyingMeasures(properties);
		// With no configured underlying measure, the contributor count is prefetched so the leaf
		// locations still have something to iterate over.
		if (measureList.isEmpty()) {
			measureList.add("contributors.COUNT");
		}
		return measureList;
	}

	/**
	 * Initializes the aggregation function to use.
	 *
	 * @param properties properties of the post-processor
	 * @return the initialized aggregation function
	 * @throws PostProcessorInitializationException if an error occurs during the initialisation
	 */
	protected IAggregationFunction initializeAggregationFunction(final Properties properties)
			throws PostProcessorInitializationException {
		final String functionType = properties.getProperty(AGGREGATION_FUNCTION, "SUM");
		try {
			return (IAggregationFunction) IGenericAggregationFunction.getFunction(functionType);
		} catch (final IllegalArgumentException exception) {
			throw new PostProcessorInitializationException("Trying to define a dynamic aggregation with an " +
					IGenericAggregationFunction.class.getSimpleName()
					+ ", but the given plugin key does not match with any function known by the registry", exception);
		}
	}

	/**
	 * Initializes the literal type of the leaf expected as input.
	 *
	 * @param properties properties of the post-processor
	 * @return the code of the corresponding type in {@link Types}.
	 * @throws PostProcessorInitializationException if the type is misconfigured
	 */
	protected int initializeLeafType(final Properties properties)
			throws PostProcessorInitializationException {
		// Uses get rather than getProperty so that a non-String value, such as an Integer type
		// code, is also seen.
		final Object leafTypeValue = properties.get(LEAF_TYPE);
		if (null == leafTypeValue) {
			throw new PostProcessorInitializationException(
					"Cannot instantiate a " + this.getClass().getSimpleName()
					+ " because the " + LEAF_TYPE + " property is not defined."
					+ " Measure name: " + this.getName());
		} else if (leafTypeValue instanceof Integer) {
			// An Integer is taken as a type code from Types as it stands, with no check that the
			// code exists.
			return (int) leafTypeValue;
		} else if (leafTypeValue instanceof String) {
			final String stringType = (String) leafTypeValue;
			// A String is resolved as a literal type plugin key and converted to its Types code.
			return getTypeFromLiteralType(ILiteralType.fromRegistry(stringType));
		}
		// Any other value type, such as a Long, is rejected rather than converted.
		throw new PostProcessorInitializationException(
				"Cannot instantiate a " + this.getClass().getSimpleName()
				+ " because the " + LEAF_TYPE + " property is erroneous:"
				+ " it should be either a String from the class " + ILiteralType.class.getSimpleName()
				+ ", or an integer representing a type from the class " + Types.class.getSimpleName()
				+ "."
				+ " Measure name: " + this.getName());
	}

	/**
	 * This method initializes the {@link IHierarchy hierarchies}, especially to have the {@link IHierarchyInfo}
	 * related to the leaf levels we need. It initializes the same time the leaf levels to consume.
	 *
	 * @param properties properties of the post-processor
	 * @return the list of the hierarchies and the list of the leaf levels
	 * @throws PostProcessorInitializationException if any problem occurs during initialization
	 */
	protected IPair<List<IHierarchyInfo>, List<ILevelInfo>> initializeLeafLevelsAndHierarchies(final Properties properties)
			throws PostProcessorInitializationException {
		final List<ILevelInfo> newLeafLevelsInfo = new ArrayList<>();
		final List<IHierarchyInfo> newHierarchiesInfo = new ArrayList<>();

		final List<ILevelInfo> leafLevelInfos = PostProcessorUtils.getLevels(properties, LEAF_LEVELS, this.getActivePivot());
		// An empty list is allowed here by default: handleNoLeafLevel only logs, and both returned
		// lists stay empty.
		if (leafLevelInfos.isEmpty()) {
			this.handleNoLeafLevel();
		} else {
			final Set<String> selectedHierarchies = new HashSet<>();
			for (final ILevelInfo leafLevel : leafLevelInfos) {
				final IHierarchyInfo hierarchyInfo = leafLevel.getHierarchyInfo();
				final IHierarchy parentHierarchy = HierarchiesUtil.getHierarchy(this.getActivePivot(), hierarchyInfo);
				// Hierarchies are compared by name; a second leaf level on an already used
				// hierarchy fails initialisation, which keeps the one-level-per-hierarchy rule.
				if (!selectedHierarchies.add(parentHierarchy.getName())) {
					throw new PostProcessorInitializationException(
							"The hierarchy " + parentHierarchy.getName() + " cannot be referenced by more than one leaf level.");
				}
				newLeafLevelsInfo.add(leafLevel);
				newHierarchiesInfo.add(leafLevel.getHierarchyInfo());
			}
		}
		return new Pair<>(newHierarchiesInfo, newLeafLevelsInfo);
	}

	/**
	 * Checks the leaf type, warning if it is not nullable.
	 */
	protected void checkLeafType() {
		// A non-nullable leaf type only logs a warning; initialisation still succeeds.
		final boolean isNullable = Types.isNullable(this.getLeafType());
		if (!isNullable) {
			// This is likely a mistake, we warn the user.
			this.logger.log(Level.WARNING, "In post-processor " + this.getName() + " you have specified a non-nullable leaf type: "
					+ Types.toString(this.getLeafType()) + ". This is almost always a mistake.");
		}
	}

	/**
	 * Method called when there is no leaf levels. Only prints a log line.
	 * Sub classes may throw an exception instead.
	 */
	protected void handleNoLeafLevel() {
		this.logger.log(Level.INFO, this.getName() + ": no leaf levels are defined.");
	}

	/**
	 * Returns the type of the leafs of {@link #LEAF_LEVELS}.
	 *
	 * @return the type of the leafs
	 */
	protected int getLeafType() {
		return this.leafType;
	}

	/**
	 * Returns the levels concerned by the prefetchers.
	 * @return the levels
	 */
	public List<ILevelInfo> getLeafLevelsInfo() {
		return this.leafLevelsInfo;
	}

	/**
	 * Returns the hierarchies concerned by the prefetchers.
	 * @return the hierarchies
	 */
	public List<IHierarchyInfo> getHierarchiesInfo() {
		return this.hierarchiesInfo;
	}

	/**
	 * Returns the aggregation function used by the post-processor.
	 * @return the {@link IAggregationFunction aggregation function}
	 */
	public IAggregationFunction getAggregationFunction() {
		return this.aggregationFunction;
	}

	@Override
	public void setPartitioningLevels(final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
		// We add the underlying location
		super.setPartitioningLevels(location, partitioningLevels);

		// We add the levels the leaf levels depend on
		if (!this.partitioningLevelsInfo.isEmpty()) {
			// These are the standard levels at and above each leaf level, computed once in init
			// rather than on every call.
			partitioningLevels.addAll(this.partitioningLevelsInfo);
		}

		// Range levels of the queried location are added only when the range-level partitioning
		// property is set.
		if (this.isPartitionedOnRangeLevels) {
			// We create the corresponding partitioning levels on queried levels:
			LocationUtil.addRangeLevels(location, this.getActivePivot().getHierarchies(), partitioningLevels);
		}
	}

	/**
	 * Computes the partitioning levels for those input levels and their parents.
	 *
	 * @param leafLevels the leaf levels
	 * @return the standard levels of the given hierarchies, down to and including the given leaf levels
	 */
	protected List<ILevelInfo> computePartitioningLevels(final List<ILevelInfo> leafLevels) {
		final List<ILevelInfo> partitioningLevels = new ArrayList<>();
		final List<? extends IHierarchy> hierarchies = this.pivot.getHierarchies();
		for (final ILevelInfo leafLevel : leafLevels) {
			// The hierarchy is looked up by its ordinal in the cube hierarchy list, so the list
			// order must match the hierarchy ordinals.
			final IHierarchy hier = hierarchies.get(leafLevel.getHierarchyInfo().getOrdinal());
			final List<ILevelInfo> levels = hier.getLevels();
			// Inclusive bound: for a leaf level of ordinal 2, levels 0, 1 and 2 are considered,
			// which brings in the parents as well.
			for (int l = 0; l <= leafLevel.getOrdinal(); l++) {
				final ILevelInfo candidateLvl = levels.get(l);
				// We only keep standard levels for partitioning
				if (candidateLvl.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
					partitioningLevels.add(candidateLvl);
				}
			}
		}
		return partitioningLevels;
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		return ArrayUtil.mutableList(new IPrefetcher<?>[] {
				new DynamicAggregationPostProcessorPrefetcher(this.getActivePivot(), this, this.getMeasuresProvider(),
						this.underlyingMeasures)});
	}

	/**
	 * Ensures that we have at least one prefetcher defined with the {@link #DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER} name.
	 * Sub classes can override this method since any prefetcher is instantiable.
	 *
	 * @throws PostProcessorInitializationException if the {@link #DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER} prefetcher is not found
	 */
	protected void checkPrefetchers() throws PostProcessorInitializationException {
		boolean hasPrefetchWithCorrectName = false;
		// Any prefetcher list, including one a subclass overrides, passes as long as one entry has
		// the expected name.
		for (final IPrefetcher<?> prefetcher : this.prefetchers) {
			// A prefetcher must be named DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER
			if (DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER.equals(prefetcher.getName())) {
				hasPrefetchWithCorrectName = true;
				break;
			}
		}
		if (!hasPrefetchWithCorrectName)
		{
			throw new PostProcessorInitializationException("Dynamic Post Processors must have one prefetcher named ",
					DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER);
		}
	}

	/**
	 * Computes the filter used by the prefetcher, removing the analysis levels from the given filter.
	 *
	 * @param filter the filter of the current query
	 *
	 * @return the new filter to use for the prefetchers
	 */
	protected ICubeFilter computePrefetchFilter(final ICubeFilter filter) {
		return this.removeAnalysisLevelsFromFilter(filter);
	}

	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
		final IIterableAggregatesRetrievalResult leafResult = this.retrieveLeaves(location, retriever);

		// An absent or empty leaf result contributes nothing to the location.
		if (leafResult == null || leafResult.isEmpty()) {
			return;
		}

		// Contribute and reduce the result
		this.reduceLeavesAndContribute(location, retriever, leafResult);
	}

	/**
	 * Contributes the location according to the leaf retrieved on the leaf level.
	 *
	 * @param location the current location
	 * @param retriever a {@link IAdvancedAggregatesRetriever} able to send additional {@link IPrefetcher prefetch query} to the cube.
	 * @param leafResult the retrieved leaf values
	 */
	protected void reduceLeavesAndContribute(final ILocation location, final IAdvancedAggregatesRetriever retriever,
			final IIterableAggregatesRetrievalResult leafResult) {
		// Contribute and reduce the result
		final int[] measureIds = leafResult.getMeasureIds(this.underlyingMeasures);
		// Each leaf row is first transformed by the leaf evaluation procedure and then reduced
		// with the aggregation function into the location.
		retriever.reduceAndContribute(leafResult,
				measureIds,
				this.getAggregationFunction(), this.createLeafEvaluationProcedure(leafResult, measureIds));

	}

	/**
	 * Creates the procedure to use to aggregate leaf records
	 *
	 * @param result the result to transform
	 * @param measureIds the measures to use during the transformation
	 * @return the procedure to use during the transform-reduce-contribute
	 */
	protected abstract ITransformProcedure createLeafEvaluationProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds);

	/**
	 * Retrieves the leaf results, i.e. the set of "prefetched" underlying aggregated records used by the dynamic aggregation post-processor.
	 * <p>
	 * To achieve this, it creates a range location on the {@link #getLeafLevelsInfo() leaf levels} from the current location,
	 * then uses the named prefetcher {@link #DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER}.
	 *
	 * @param location the query on which the post-processor is reduced
	 * @param retriever the retriever allowing to trigger the retrieval of the leaves of the partition
	 * @return the leaf aggregated records values
	 */
	protected IIterableAggregatesRetrievalResult retrieveLeaves(final ILocation location,
			final IAdvancedAggregatesRetriever retriever) {
		// The sub-location is the current location widened to a range on each leaf level, so every
		// leaf under the location is fetched.
		final ILocation subLocation = LocationUtil.createRangeLocation(this.getLeafLevelsInfo(), location);

		return this.retrieveNamedPrefetchAggregatesWithAnalysisLevels(subLocation, DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER, retriever);
	}

	@Override
	public void reduce(final ILocation location, final List<IAggregatesRetrievalResult> partialResults,
			final IPostProcessedRetrievalResultWriter writer) {
		// Partial results are combined with the same function as the leaves, typed with leafType,
		// so the function must also apply to its own partial outputs.
		writer.aggregateAndContribute(this.getAggregationFunction(), this.leafType, partialResults);
	}

	/**
	 * The prefetcher that will ask the underlying measure for all the leaf levels
	 * (those levels are in {@link #getLeafLevelsInfo()}).
	 * The leaf location has its analysis levels restricted by the parent post-processor,
	 * and the filter is computed with {@link ABaseDynamicAggregationPostProcessor#computePrefetchFilter(ICubeFilter)}.
	 */
	protected static class DynamicAggregationPostProcessorPrefetcher extends ALeafLevelsPrefetcher {

		/** The parent post-processor. */
		protected final ABaseDynamicAggregationPostProcessor postProcessor;

		/**
		 * Constructor of {@link DynamicAggregationPostProcessorPrefetcher}.
		 *
		 * @param pivot The cube.
		 * @param postProcessor The parent post-processor.
		 * @param measuresProvider The provider of measures.
		 * @param underlyingMeasures The underlying measures to prefetch.
		 */
		public DynamicAggregationPostProcessorPrefetcher(
				final IActivePivot pivot,
				final ABaseDynamicAggregationPostProcessor postProcessor,
				final IMeasuresProvider measuresProvider,
				final List<String> underlyingMeasures) {
			this(DYNAMIC_AGGREGATION_POST_PROCESSOR_PREFETCHER, pivot, postProcessor, measuresProvider, underlyingMeasures);
		}

		/**
		 * Constructor of {@link DynamicAggregationPostProcessorPrefetcher}.
		 *
		 * @param name name of the prefetcher
		 * @param pivot The cube.
		 * @param postProcessor The parent post-processor.
		 * @param measuresProvider The provider of measures.
		 * @param underlyingMeasures The underlying measures to prefetch.
		 */
		public DynamicAggregationPostProcessorPrefetcher(
				final String name,
				final IActivePivot pivot,
				final ABaseDynamicAggregationPostProcessor postProcessor,
				final IMeasuresProvider measuresProvider,
				final List<String> underlyingMeasures) {
			super(name, pivot, measuresProvider, underlyingMeasures);
			this.postProcessor = postProcessor;
		}

		@Override
		protected ILocation computeLeafLocation(final ILocation location) {
			final ILocation leafLoc = super.computeLeafLocation(location);
			// The leaf location from the parent class is narrowed to the analysis levels the
			// post-processor allows.
			return postProcessor.restrictLocationAnalysisLevels(leafLoc);
		}

		@Override
		public List<ILevelInfo> getLeafLevelsInfo() {
			return this.postProcessor.getLeafLevelsInfo();
		}

		@Override
		public List<IHierarchyInfo> getHierarchiesInfo() {
			return this.postProcessor.getHierarchiesInfo();
		}

		@Override
		protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
			// The base filter is computed first and only then are the analysis levels removed from
			// it.
			return this.postProcessor.computePrefetchFilter(super.computeFilter(queryFilter));
		}
	}
}
