package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A dynamic aggregation post-processor evaluating each leaf with
 * {@link #evaluateLeaf(ILocation, IRecordReader, IWritableCell)}.
 */
public abstract class ADynamicAggregationPostProcessor extends ABaseDynamicAggregationPostProcessor {

	/**
	 * Constructor.
	 *
	 * @param name the name of the post-processor
	 * @param creationContext the creation context
	 */
	protected ADynamicAggregationPostProcessor(final String name, final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	protected ITransformProcedure createLeafEvaluationProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
		// This procedure evaluates each leaf; the parent class then reduces the leaves with the
		// aggregation function.
		return new TransformationProcedure(result, measureIds);
	}

	/**
	 * Evaluates a leaf with the given reader and writes the result to <code>resultCell</code>.
	 *
	 * @param location the read location
	 * @param underlyingValues the input measure values
	 * @param resultCell the cells on which the result is written
	 */
	protected abstract void evaluateLeaf(ILocation location, IRecordReader underlyingValues, IWritableCell resultCell);

	/**
	 * The {@link ITransformProcedure} used by the current kind of {@link ADynamicAggregationPostProcessor}
	 * to compute the leaf values.
	 */
	protected class TransformationProcedure implements ITransformProcedure {
		/** The result to use in the transformation procedure. */
		protected final IIterableAggregatesRetrievalResult result;
		/** The array of measures to use in the transformation procedure. */
		protected final int[] measureIds;

		/**
		 * Constructor.
		 *
		 * @param result The result to use in the transformation procedure
		 * @param measureIds The array of measures to use in the transformation procedure
		 */
		public TransformationProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
			this.result = result;
			this.measureIds = measureIds;
		}

		@Override
		public int getTransformedType() {
			// Cells are typed with the configured leaf type, so evaluateLeaf must write values
			// matching it.
			return getLeafType();
		}

		@Override
		public void doTransform(final IPointLocationReader pointReader, final int rowId, final IRecordReader underlyingValues, final IWritableCell resultCell) {
			// rowId is not used; each leaf is evaluated from its point location and underlying
			// values only.
			evaluateLeaf(pointReader, underlyingValues, resultCell);
		}
	}
}
