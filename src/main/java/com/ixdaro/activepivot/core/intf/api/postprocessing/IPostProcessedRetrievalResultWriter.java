package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.util.List;

/**
 * Centralised access to {@link IPostProcessedRetrievalResult} for {@link IPostProcessor}s to fill
 * it.
 *
 * @see IPostProcessedRetrievalResult
 */
public interface IPostProcessedRetrievalResultWriter extends IArrayWriter, IPositionalReader {

	/**
	 * Returns the location of this result.
	 *
	 * @return location
	 */
	ILocation getLocation();

	/**
	 * Returns the current capacity for storing point locations.
	 *
	 * @return current capacity
	 */
	int getCapacity();

	/**
	 * Ensures that this result can hold at least the specified number of points.
	 *
	 * @param minPoints minimum number of points that this result should be able to hold.
	 * @return new capacity
	 */
	int ensureCapacity(int minPoints);

	/**
	 * Adds a new point to this result and returns its index.
	 *
	 * @param point point to be added to this result.
	 * @return index of the added point
	 */
	int addPoint(ILocation point);

	/**
	 * Returns the point at the specified index or <code>null</code> if no point is defined for this
	 * index.
	 *
	 * @param idx index of the point to retrieve
	 * @return point
	 */
	IPointLocationReader getPoint(int idx);

	/**
	 * Writes the given value at the given point.
	 *
	 * @param point point
	 * @param value value
	 */
	void write(ILocation point, Object value);

	/**
	 * Returns the measure managed and written by this writer. Returns <code>null</code> if this
	 * writer does not write values for any measure.
	 *
	 * @return measure managed by this writer
	 */
	IMeasureMember getWritingMeasure();

	/**
	 * Contributes all values from the given retrieval result to this result.
	 *
	 * <p>No transform, nor aggregation function, is applied.
	 *
	 * @param toContribute retrieval result to contribute
	 */
	void contribute(IIterableAggregatesRetrievalResult toContribute);

	/**
	 * Contributes all values from the given list of retrieval result to this result.
	 *
	 * <p>No transform, nor aggregation function, is applied.
	 *
	 * @param toContribute retrieval result to contribute
	 */
	void contributeAll(List<? extends IIterableAggregatesRetrievalResult> toContribute);

	/**
	 * Contributes all values from the given retrieval result to this result, transformed by the
	 * given procedure.
	 *
	 * @param toContribute retrieval result to contribute
	 * @param resultRowsIndexes indexes, in the contributed result, of the points to contribute
	 * @param transformProcedure procedure used to transform each written value
	 */
	void transformAndContribute(IIterableAggregatesRetrievalResult toContribute,
			int[] resultRowsIndexes,
			ITransformProcedure transformProcedure);

	/**
	 * Contributes all the given retrieval results into this writer, reduced to a single point.
	 *
	 * @param toContribute retrieval result to contribute
	 * @param resultRowIndexes indexes, in the contributed result, of the points to contribute
	 * @param aggregationFunction function to combine values in a single point
	 * @param transformProcedure procedure used to transform each written value before reduction
	 */
	void reduceAndContribute(IIterableAggregatesRetrievalResult toContribute,
			int[] resultRowIndexes,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * Contributes all the given retrieval result into this result, reduced to a single point.
	 *
	 * @param toContribute retrieval result to contribute
	 * @param fieldIndices values indexes in the contributed result
	 * @param aggregationFunction multi-source aggregation function to use for reduction
	 * @param sourceIndices indices of source measures in this writer
	 */
	void reduceAndContribute(IIterableAggregatesRetrievalResult toContribute,
			int[] fieldIndices,
			IMultiSourceAggregationFunction aggregationFunction,
			int[] sourceIndices);

	/**
	 * Contributes all the given retrieval result into this writer, reduced to a single point, and
	 * extra care taken in case the reduced measure is sparse.
	 *
	 * @param toContribute retrieval result to contribute
	 * @param resultRowIndexes indexes, in the contributed result, of the points to contribute
	 * @param aggregationFunction function to combine values in a single point
	 * @param transformProcedure procedure used to transform each written value before reduction
	 * @param cellTransformProcedure procedure used to transform the values in the cell reader, so
	 * the aggregation can be done on the results
	 */
	void mapReduceTransformAndContribute(IIterableAggregatesRetrievalResult toContribute,
			int[] resultRowIndexes,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure,
			ICellTransformProcedure cellTransformProcedure);

	/**
	 * Contributes all the given retrieval results into this result, aggregated on a single point.
	 *
	 * @param function aggregation function to use for reduction
	 * @param columnIndex column that will be aggregated
	 * @param toContribute retrieval results to contribute
	 */
	void aggregateAndContribute(IAggregationFunction function,
			int columnIndex,
			List<? extends IIterableAggregatesRetrievalResult> toContribute);

	/**
	 * Contributes all the given retrieval results into this result, aggregated on a single point.
	 *
	 * @param function multi-source aggregation function to use for reduction
	 * @param columnIndices indices of the columns being aggregated
	 * @param toContribute retrieval results to read
	 */
	void aggregateAndContribute(IMultiSourceAggregationFunction function,
			int[] columnIndices,
			List<? extends IIterableAggregatesRetrievalResult> toContribute);

	/**
	 * Creates a cursor over this writer's array values. Nothing shown here says whether each call
	 * returns a new cursor or reuses one, so callers should not rely on either.
	 */
	IArrayCursor createArrayCursor();
}
