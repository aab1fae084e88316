package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.AUnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPartitionedPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A basic {@link IPostProcessor} that evaluates, as an {@link IEvaluator}, each point of its prefetched
 * underlying measures, and uses {@link IPostProcessedRetrievalResultWriter#contributeAll(List)}
 * on the partial results in the reduce method.
 */
public abstract class ABasicPostProcessor extends AAdvancedPostProcessor
		implements IPartitionedPostProcessor, IPostProcessor, IEvaluator {

	/** The name of the {@link IPrefetcher} for this post-processor. */
	public static final String BASIC_POST_PROCESSOR_PREFETCHER = "Basic Post Processor Prefetcher";

	/** Whether this mean should add, as partitioning level, the range levels it depends on. */
	protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

	/**
	 * Constructor.
	 *
	 * @param name of the PostProcessor
	 * @param creationContext the creation context of the postprocessor
	 */
	protected ABasicPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public void init(Properties properties) throws IxdaRoException {
		super.init(properties);
		// The prefetcher check runs right after super.init, which is where the prefetcher list is
		// built.
		this.checkPrefetchers(this.prefetchers);
		this.isPartitionedOnRangeLevels = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
		// A mutable list lets subclasses add further prefetchers after this one.
		return ArrayUtil.mutableList(new IPrefetcher<?>[] {new BasicPostProcessorPrefetcher(this)});
	}

	/**
	 * Ensures that we have at least one prefetcher defined with the BASIC_POST_PROCESSOR_PREFETCHER name.
	 * Sub classes can override this method since any prefetcher is instantiable.
	 *
	 * @param prefetchers prefetchers to check
	 */
	protected void checkPrefetchers(final List<IPrefetcher<?>> prefetchers) {
		// We need at least one prefetcher with the expected name
		if (prefetchers.stream().noneMatch(prefetcher -> BASIC_POST_PROCESSOR_PREFETCHER.equals(prefetcher.getName()))) {
			// Unlike the dynamic aggregation variant, a missing prefetcher is reported as an
			// IllegalArgumentException.
			throw new IllegalArgumentException("The Basic Post Processor " +
					this.getName() +
					" must have one prefetcher named " + BASIC_POST_PROCESSOR_PREFETCHER + ".");
		}
	}

	@Override
	public void setPartitioningLevels(final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
		// We add the underlying location
		super.setPartitioningLevels(location, partitioningLevels);

		if (this.isPartitionedOnRangeLevels) {
			// We create the corresponding partitioning levels on queried levels:
			LocationUtil.addRangeLevels(location, this.getActivePivot().getHierarchies(), partitioningLevels);
		}
	}

	@Override
	public void reduce(final ILocation location, final List<IAggregatesRetrievalResult> partialResults,
			final IPostProcessedRetrievalResultWriter writer) {
		// Partial results are contributed as they are, with no aggregation, which expects
		// partitions that don't produce the same point twice.
		writer.contributeAll(partialResults);
	}

	@Override
	protected List<String> initializeUnderlyingMeasures(final Properties properties)
			throws PostProcessorInitializationException {
		final List<String> measureList = super.initializeUnderlyingMeasures(properties);
		// With no configured underlying measure, the contributor count is prefetched so each point
		// still gets evaluated.
		if (measureList.isEmpty()) {
			measureList.add("contributors.COUNT");
		}
		return measureList;
	}

	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
		final IIterableAggregatesRetrievalResult result =
				this.retrieveNamedPrefetchAggregatesWithAnalysisLevels(
						location,
						BASIC_POST_PROCESSOR_PREFETCHER,
						retriever);

		// An absent or empty result contributes nothing.
		if (result == null || result.isEmpty()) {
			return;
		}

		final int[] measureIds = result.getMeasureIds(this.underlyingMeasures);
		// Every prefetched point is evaluated once and written straight to the result, with no
		// reduction.
		retriever.transformAndContribute(result, measureIds, this.createProcedure(result, measureIds));
	}

	@Override
	protected boolean supportsAnalysisLevels() {
		return true;
	}

	/**
	 * Creates the procedure to apply on the result.
	 *
	 * @param measureIds ids of the used underlying measures
	 * @param result the previous retrieved result
	 *
	 * @return the transformation procedure
	 */
	protected ITransformProcedure createProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
		return new TransformationProcedure(result, measureIds);
	}

	/**
	 * {@link ITransformProcedure} that will compute a {@link IEvaluator} on the underlying measures.
	 * Use the underlying measures and transform the input into a new value.
	 */
	protected class TransformationProcedure implements ITransformProcedure {
		/** The result to transform. */
		protected final IIterableAggregatesRetrievalResult result;
		/** The measures to consider in the previous result. */
		protected final int[] measureIds;

		/**
		 * Constructor.
		 *
		 * @param result the result to transform
		 * @param measureIds ids of the measures to consider in the previous result
		 */
		public TransformationProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
			this.result = result;
			this.measureIds = measureIds;
		}

		@Override
		public int getTransformedType() {
			// The output type of the evaluator sets the type of the transformed cells.
			return getOutputType();
		}

		@Override
		public void doTransform(
				final IPointLocationReader pointReader,
				final int rowId,
				final IRecordReader underlyingValues,
				final IWritableCell resultCell) {
			// rowId is not used; the evaluation depends only on the point location and its
			// underlying values.
			evaluate(pointReader, underlyingValues, resultCell);
		}
	}

	/**
	 * Basic {@link AUnderlyingMeasuresPrefetcher} for the post-processor.
	 */
	public static class BasicPostProcessorPrefetcher extends AUnderlyingMeasuresPrefetcher {
		/** The parent post processor. */
		protected final ABasicPostProcessor postProcessor;

		/**
		 * Constructor.
		 *
		 * @param postProcessor the parent post-processor.
		 */
		public BasicPostProcessorPrefetcher(final ABasicPostProcessor postProcessor) {
			this(BASIC_POST_PROCESSOR_PREFETCHER, postProcessor);
		}

		/**
		 * Constructor.
		 *
		 * @param name name of the prefetcher
		 * @param postProcessor the parent post-processor
		 */
		public BasicPostProcessorPrefetcher(final String name, final ABasicPostProcessor postProcessor) {
			super(name, postProcessor.getMeasuresProvider(), postProcessor.underlyingMeasures);
			this.postProcessor = postProcessor;
		}

		@Override
		protected Collection<ILocation> computeLocations(final ILocation location) {
			// We restrict the analysis levels of the location
			return Collections.singleton(this.postProcessor.restrictLocationAnalysisLevels(location));
		}

		@Override
		protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
			// The order is reversed from the dynamic aggregation prefetcher: the analysis levels
			// are removed first and the base filter computation runs on the result.
			return super.computeFilter(postProcessor.computePrefetchFilter(queryFilter));
		}
	}

	/**
	 * Computes the filter used by the prefetcher.
	 *
	 * @param filter the filter of the current query.
	 * @return the new filter to use for the prefetcher, using here {@link AAdvancedPostProcessor#removeAnalysisLevelsFromFilter(ICubeFilter)}
	 */
	protected ICubeFilter computePrefetchFilter(final ICubeFilter filter) {
		return this.removeAnalysisLevelsFromFilter(filter);
	}
}
