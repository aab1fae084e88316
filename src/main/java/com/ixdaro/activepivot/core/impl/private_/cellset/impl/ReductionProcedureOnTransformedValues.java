package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Reduction procedure on transformed records values.
 *
 *
 * @see AResultReductionProcedure
 */
public class ReductionProcedureOnTransformedValues extends AResultReductionProcedure {

	/** {@link #readerWithTransformation} transforms the underlying values into the current procedure's input values */
	protected ITransformedReader readerWithTransformation;

	/**
	 * Constructor.
	 *
	 * @param pointLocationList The point location list into which the contribution will applied
	 * @param aggregationFunction The aggregation function used for the contribution
	 * @param interruptor Interruptor, useful for long-running contribution
	 * @param transformProcedure Transform procedure that will generate the values to aggregate
	 *
	 * @see AResultReductionProcedure
	 */
	public ReductionProcedureOnTransformedValues(IPointLocationList pointLocationList, IAggregationFunction aggregationFunction, IInterruptor interruptor, ITransformProcedure transformProcedure) {
		// The aggregation reads transformed values, so its single input type is the transform's
		// output type, not the type of the underlying record.
		super(pointLocationList, aggregationFunction, new int[] { transformProcedure.getTransformedType() }, interruptor);
		readerWithTransformation = new TransformedReader(transformProcedure);
		// The binding reads from the transformed reader instead of the record, so the reader must
		// be filled before each use of the binding.
		binding = ((IAggregation) aggregation).bindSource(readerWithTransformation, resultColumn);
	}

	@Override
	public boolean execute(IPointLocationReader resultPoint, int resultRowId, IRecordReader underlyingRecord) {
		// Fills the reader's buffer for this row; the binding then reads that buffered value.
		boolean validTransformation = readerWithTransformation.setTransformedValue(resultRowId, resultPoint, underlyingRecord);
		// A rejected transformation skips this record, and returning true keeps the iteration
		// going.
		if (!validTransformation) {
			// Early exit
			return true;
		}
		// We can now use the binding
		return super.execute(resultPoint, resultRowId, underlyingRecord);

	}
}
