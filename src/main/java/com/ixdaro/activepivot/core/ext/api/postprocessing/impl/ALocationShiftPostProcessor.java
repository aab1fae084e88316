package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.APrefetcher;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * {@link IEvaluator Evaluator} {@link IAdvancedPostProcessor post-processor} which, for a given location, shift its point into another location and evaluates the <code>underlyingMeasures</code> value at this read location.
 *
 */
public abstract class ALocationShiftPostProcessor extends AAdvancedPostProcessor implements IEvaluator {

	/**
	 * Property pointing to measure names.
	 * <p>
	 * The value of the given property should be a comma-separated String. Each input measure to read
	 * should be defined as follows: "measureName1,measureName2,...". For example: "contributors.COUNT,sum.SUM".
	 */
	public static final String HELPER_MEASURES_PROPERTY = "helperMeasures";

	/** Name of the {@link LocationShiftPrefetcher}. */
	protected static final String SHIFT_PREFETCHER_NAME = "LocationShiftPrefetcher";
	/** Name of the {@link UnderlyingMeasuresPrefetcher}. */
	protected static final String HELPER_PREFETCHER_NAME = "HelperPrefetcher";

	/** The names of helper measure to read at the evaluation location. */
	protected String[] helperMeasures;

	/** Function that maps the read value to the output. Used when no {@link IEvaluator evaluator} is configured. */
	protected BiConsumer<IArrayReader, IWritableCell> mappingFunction;

	/**
	 * Constructor.
	 *
	 * @param name            see {@link #getName()}
	 * @param creationContext relevant context information
	 */
	protected ALocationShiftPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	/**
	 * Helper measures are set before super.init, so a subclass overriding initializePrefetchers
	 * already sees them; the mapping function is built after, once the output type is known.
	 */
	@Override
	public void init(final Properties properties) throws IxdaRoException {
		// Set the helper measures before initializing other parts (useful of a subclass who overrides `initializePrefetchers()`).
		helperMeasures = initializeHelperMeasures(properties);
		super.init(properties);
		// The mapping function depends on the output type computed by the parent initialization.
		initializeMappingFunction();
	}

	@Override
	protected List<String> initializeUnderlyingMeasures(final Properties properties) throws PostProcessorInitializationException {
		// An empty list is passed to handleNoUnderlyingMeasure, which throws by default; a
		// subclass that overrides it to return normally lets initialization go on with no
		// underlying measure.
		final List<String> underlyingMeasures = super.initializeUnderlyingMeasures(properties);
		if (underlyingMeasures.isEmpty()) {
			handleNoUnderlyingMeasure();
		}
		return underlyingMeasures;
	}

	/**
	 * The shifted-read prefetcher is added first and the helper prefetcher second; a null from
	 * either factory leaves it out, so a subclass can disable one by returning null.
	 */
	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		final List<IPrefetcher<?>> prefetchers = new ArrayList<>(2);

		final IPrefetcher<?> readCellSetPrefetcher = createShiftedLocationPrefetcher();
		if (readCellSetPrefetcher != null) {
			prefetchers.add(readCellSetPrefetcher);
		}

		final IPrefetcher<?> evaluationCellSetPrefetcher = createHelperPrefetcher();
		if (evaluationCellSetPrefetcher != null) {
			prefetchers.add(evaluationCellSetPrefetcher);
		}
		return prefetchers;
	}

	/** Initialize the {@link BiConsumer mappingFunction}. */
	protected void initializeMappingFunction() {
		// Depends on getOutputType(), so it must run only after the parent init has computed the
		// output type.
		this.mappingFunction = PostProcessorUtils.createReaderToCellAggregateCopier(getOutputType());
	}

	/**
	 * @return a {@link LocationShiftPrefetcher prefetcher} reading {@link #underlyingMeasures} based on
	 * the location provided by {@link #shiftLocation(ILocation)}
	 */
	protected IPrefetcher<?> createShiftedLocationPrefetcher() {
		return new LocationShiftPrefetcher(SHIFT_PREFETCHER_NAME, getMeasuresProvider(), this.underlyingMeasures);
	}

	/** @return a {@link UnderlyingMeasuresPrefetcher prefetcher} reading the {@link #helperMeasures} at the evaluation location. */
	protected IPrefetcher<?> createHelperPrefetcher() {
		return new UnderlyingMeasuresPrefetcher(HELPER_PREFETCHER_NAME, getMeasuresProvider(), this.helperMeasures);
	}

	/**
	 * Handles the absence of {@link #underlyingMeasures underlying measures}. Default implementation throws a {@link PostProcessorInitializationException}.
	 *
	 * @throws PostProcessorInitializationException depending on the implementations
	 */
	protected void handleNoUnderlyingMeasure() throws PostProcessorInitializationException {
		throw new PostProcessorInitializationException("The post processor \"{0}\" with the key \"{1}\" defines no underlying measure.", getName(), getType());
	}

	@Override
	protected int computeOutputType(final Properties properties) throws PostProcessorInitializationException {
		// Only a missing "outputType" property counts as absent; with exactly one underlying
		// measure the output takes that measure's data type, otherwise the parent decides.
		final boolean noOutputType = properties.getProperty("outputType") == null;
		if (noOutputType && this.underlyingMeasures.size() == 1) {
			// Set the output type with the only specified underlying.
			return getMeasuresProvider().getMeasure(this.underlyingMeasures.get(0)).getDataType();
		} else {
			return super.computeOutputType(properties);
		}
	}

	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
		// Read at the shifted location
		final IAggregatesRetrievalResult whatIsRead = retriever.retrieveAggregates(SHIFT_PREFETCHER_NAME);
		// With nothing read at the shifted location, no point can get a value, so the helper
		// retrieval is skipped entirely.
		if (whatIsRead == null || whatIsRead.isEmpty()) {
			// No point to iterate.
			return;
		}

		// Compute the Helper measures at the evaluation location
		final IIterableAggregatesRetrievalResult whereToEvaluate = computeUnderlyingAtEvaluationLocation(location, retriever, HELPER_PREFETCHER_NAME);
		// Points are iterated over the helper result, so a point is written only if it exists at
		// the evaluation location.
		if (whereToEvaluate == null || whereToEvaluate.isEmpty()) {
			// No point to iterate
			return;
		}

		// Evaluate the output
		final int numHelperMeasures = this.helperMeasures.length;
		// Measure ids are looked up once here rather than per point, in the same order as
		// helperMeasures.
		final int[] helperMeasureIds = new int[numHelperMeasures];
		for (int i = 0; i < numHelperMeasures; i++) {
			helperMeasureIds[i] = whereToEvaluate.getMeasureId(this.helperMeasures[i]);
		}

		// Iterate to evaluate the output in the retriever
		final IPointProcedure evalProcedure = createProcedure(whatIsRead, retriever);
		whereToEvaluate.forEachPoint(helperMeasureIds, evalProcedure);
	}

	/** @return the aggregates retrieved by the given prefetcher at the evaluation location. */
	protected IIterableAggregatesRetrievalResult computeUnderlyingAtEvaluationLocation(final ILocation location, final IAdvancedAggregatesRetriever retriever, final String prefetcherName) {
		return retriever.retrieveAggregates(prefetcherName);
	}

	@Override
	public void evaluate(
			final ILocation location,
			final IRecordReader underlyingMeasures,
			final IWritableCell resultCell) {
		// Checked per evaluated point so a long iteration can be interrupted.
		checkInterruption();
		if (this.evaluator != null) {
			this.evaluator.evaluate(location, underlyingMeasures, resultCell);
		} else {
			// Without an evaluator the read value is copied straight into the result cell as the
			// output type.
			this.mappingFunction.accept(underlyingMeasures, resultCell);
		}
	}

	/**
	 * Reads the {@link #HELPER_MEASURES_PROPERTY} property from the given {@link Properties}
	 * and returns an array containing all the measure names.
	 * <p>
	 * Note that the {@link #HELPER_MEASURES_PROPERTY} is optional. If not defined, the {@link #helperMeasures}
	 * will be <code>"contributors.COUNT"</code>.
	 *
	 * @param properties The properties to read
	 * @return <b>It never returns null.</b> The array of {@link #helperMeasures} to read.
	 */
	protected String[] initializeHelperMeasures(final Properties properties) {
		// Reads the helper measures.
		if (properties.containsKey(HELPER_MEASURES_PROPERTY)) {
			// Split on "," with no trimming, so "a, b" yields " b" with a leading space; the
			// default is used only when the key is absent, not when its value is empty.
			return properties.getProperty(HELPER_MEASURES_PROPERTY).split(",");
		} else {
			return new String[]{"contributors.COUNT"};
		}
	}

	/**
	 * Shifts the provided location and returns it. This should be overridden by the sub-classes, to shift the location based on the given one.
	 *
	 * @return a new location based on the given one
	 */
	protected abstract ILocation shiftLocation(ILocation location);

	/**
	 * Generates, from a given location and one of its point in a {@link IIterableAggregatesRetrievalResult}, a shifted location.
	 *
	 * @param builder            Builder pointing on the current position, use it to create the shifted location.
	 * @param evaluationLocation the read location, read helper measures here
	 * @return a new location based on the point location provided
	 */
	protected ILocation shiftLocation(final IPointLocationBuilder builder, IPointLocationReader evaluationLocation) {
		// Default ignores the builder and delegates to the single-location form.
		return shiftLocation(evaluationLocation);
	}

	/**
	 * Prefetcher reading the underlying measures at the location provided by {@link #shiftLocation(ILocation)}.
	 */
	public class LocationShiftPrefetcher extends APrefetcher {

		/** The underlying measures needed by any leaf */
		protected final Set<String> measures;

		public LocationShiftPrefetcher(
				final String name,
				final IMeasuresProvider measuresProvider,
				final List<String> measures) {
			super(name, measuresProvider);
			// Defines the measures to read
			this.measures = new HashSet<>();
			// A null measure list gives an empty set; duplicates collapse because a set is used.
			if (measures != null) {
				this.measures.addAll(measures);
			}
		}

		@Override
		public Collection<ILocation> computeLocations(final ILocation location) {
			// A null shifted location requests nothing rather than failing.
			final ILocation readLocation = ALocationShiftPostProcessor.this.shiftLocation(location);
			if (readLocation != null) {
				return Collections.singleton(readLocation);
			} else {
				return Collections.emptyList();
			}
		}

		@Override
		public Collection<String> computeMeasures(final ILocation locations) {
			return this.measures;
		}

		@Override
		protected ICubeFilter computeFilter(final ILocation location, ICubeFilter queryFilter) {
			return ALocationShiftPostProcessor.this.shiftFilter(location, queryFilter);
		}
	}

	/** Override this method to apply a filter on the location shift retrieval. */
	protected ICubeFilter shiftFilter(ILocation location, ICubeFilter filter) {
		return filter;
	}

	/**
	 * Creates a {@link IPointProcedure}.
	 *
	 * @param readResult Result of the shift read
	 * @param retriever  the retriever providing access to retrieved measures
	 * @return the procedure
	 */
	protected IPointProcedure createProcedure(final IAggregatesRetrievalResult readResult, final IAdvancedAggregatesRetriever retriever) {
		return new EvaluationProcedure(readResult, retriever);
	}

	/** Default procedure to evaluate the post-processor and set each result in the {@link IPostProcessedRetrievalResultWriter}. */
	public class EvaluationProcedure implements IPointProcedure {

		/** Shift read result. Expected to be a {@link PointListRetrievalResult}. */
		protected final PointListRetrievalResult readResult;
		/** {@link IPointLocationBuilder Builder} of {@link #readResult}. */
		protected final IPointLocationBuilder readResultBuilder;

		/** Helper to write the result value */
		protected final IArrayCursor resultCell;

		/** Array of IDs of measures in the {@link #readResult shift read result} to extract. */
		protected final int[] measureIds;
		protected final IWritableRecord buffer;

		/** Collector of the result */
		protected final IPostProcessedRetrievalResultWriter resultWriter;

		public EvaluationProcedure(final IAggregatesRetrievalResult readResult, final IAdvancedAggregatesRetriever retriever) {
			// The cast fails with ClassCastException if the shift retrieval returns another result
			// type.
			this.readResult = (PointListRetrievalResult) readResult;

			this.readResultBuilder =
					((IScopeLocation) readResult.getLocation()).createBuilder();

			// Prepare to collect and evaluate the result.
			this.resultWriter = retriever;
			this.resultCell = retriever.createArrayCursor();
			// Capacity is sized on the read result's row bound, so the writer can receive up to
			// that many points before growing.
			retriever.ensureCapacity(readResult.getRowIdUpperBound());

			// Retrieve the indexes of measures to read in each result value
			this.measureIds = readResult.getMeasureIds(ALocationShiftPostProcessor.this.underlyingMeasures);
			// One record is reused for every point; values are overwritten on each transfer, so
			// evaluate must not keep a reference to it.
			this.buffer = this.readResult.createRecordFormat(this.measureIds).newRecord();
		}

		@Override
		public boolean execute(final IPointLocationReader pointReader, final int rowId) {
			// Shift the read location at the evaluation point
			final ILocation readLocation = shiftLocation(this.readResultBuilder, pointReader);

			// A point whose shift yields null gets no output but iteration continues.
			if (readLocation == null) {
				// A null-returning location shouldn't return a value
				return true; // continue evaluation
			}
			// Retrieve the associated value
			final int shiftedRowId = this.readResult.getRow(readLocation);
			// A negative row means the shifted location was not in the read result, so the point
			// is skipped and nothing is written for it.
			if (shiftedRowId < 0) {
				return true;
			}

			// Retrieve the value to write
			final int targetRowId = this.resultWriter.addPoint(pointReader);
			this.resultCell.moveToPosition(targetRowId);

			this.readResult.transferValues(shiftedRowId, this.measureIds, this.buffer);
			evaluate(pointReader, this.buffer, this.resultCell);

			return true; // continue evaluation
		}

		/**
		 * Shift the pointReader's coordinates.
		 * Allocation of {@link IPointLocationBuilder builder} is managed by {@link #execute}.
		 */
		protected ILocation shiftLocation(final IPointLocationBuilder builder, final IPointLocationReader evaluationLocation) {
			return ALocationShiftPostProcessor.this.shiftLocation(builder, evaluationLocation);
		}
	}

}
