package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A procedure to execute on each measureValue before it is contributed to the result.
 *
 * <p>
 * The transformation is given the current <code>location</code>, the <code>underlyingAggregates</code> and
 * a <code>transformResult</code> cell.
 * </p>
 *
 * <p>
 * The transformed value will be what is left in <code>transformResult</code> when the procedure is over. If that cell
 * is empty after the procedure, it won't be added to the result. If the type of the transform result is preset, then
 * the cell content must be of that type (be careful with primitives), otherwise it can be any kind of
 * {@link IValueType}.
 * </p>
 *
 */
public interface ITransformProcedure {

	/**
	 * @return the type of the object that is set in the transformResult {@link IWritableCell} by the transform
	 * procedure.
	 * If this method cannot be called when configuring the procedure or if it is allowed to be of any type, returns
	 * {@link IValueType#TYPE_ID_ANY_OBJECT}.
	 */
	int getTransformedType();

	/**
	 * Executes the transformation, writing its result in the given cell.
	 *
	 * @param location the location of the row in the contributed aggregates retrieval result
	 * @param aggregatesIndex the index of the row in the contributed aggregates retrieval result to transform
	 * @param underlyingAggregates the cell that contains all the underlying values for this row, in the same order they
	 * are returned by {@link IPostProcessor#getProperties()} with the {@link IPostProcessor#UNDERLYING_MEASURES}
	 * parameter.
	 * @param transformResult the cell that must contain the result after transformation
	 */
	void doTransform(
			IPointLocationReader location,
			int aggregatesIndex,
			IRecordReader underlyingAggregates,
			IWritableCell transformResult);

	/**
	 * Transform the underlying values of the given <code>location</code> and fill them in the given cell.
	 *
	 * @param location the location of the row in the contributed aggregates retrieval result
	 * @param aggregatesIndex the index of the row in the contributed aggregates retrieval result to transform
	 * @param underlyingAggregates the cell that contains all the underlying values for this row, in the same order they
	 * are returned by {@link IPostProcessor#getProperties()} with the {@link IPostProcessor#UNDERLYING_MEASURES}
	 * parameter.
	 * @param transformResult the cell that must contain the result after transformation
	 * @return <code>true</code> if the written value is not null after the transform.
	 */
	default boolean transform(
			final IPointLocationReader location,
			final int aggregatesIndex,
			final IRecordReader underlyingAggregates,
			final IWritableCell transformResult) {
		// The procedure writes its output into transformResult rather than returning it.
		// Implementations that leave the cell untouched make the value count as absent.
		doTransform(location, aggregatesIndex, underlyingAggregates, transformResult);

		// Nullness is checked after the transform, so a cell left empty yields false. Callers use
		// this to skip adding that value to the result.
		return !transformResult.isNull();
	}

}
