package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.internal.cellset.IPointListReductionFilter;
import com.ixdaro.activepivot.core.intf.internal.location.IPointLocationList;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * Variant of a reduction procedure done by {@link AResultReductionProcedure}
 * applying an additional filter on the scanned points.
 * 
 */
public class FilteredReductionProcedure extends AResultReductionProcedure {

	/** The filter to apply on the scanned points. */
	protected final IPointListReductionFilter filter;

	/**
	 * Create a {@link FilteredReductionProcedure}.
	 *
	 */
	public FilteredReductionProcedure(final IPointLocationList reducedPoints,
			final IGenericAggregationFunction aggregationFunction,
			final int [] inputTypes,
			final IInterruptor interruptor,
			final IPointListReductionFilter filter) {
		super(reducedPoints, aggregationFunction, inputTypes, interruptor);
		this.filter = filter;
	}
	
	/**
	 * Bind the source array readers to the aggregation function.
     * 
	 * @param sources	The aggregate sources for each underlying result.
	 */
	public void bindSources(final IPositionalReader [] sources) {
		// The binding is replaced on each call; the last bindSources or bindAggregates call
		// decides what the reduction reads.
		this.binding = this.aggregation.bindSources(sources, this.resultColumn);
	}
	
	/**
	 * Bind the aggregates reader to the aggregation function.
     * 
	 * @param aggregate	The aggregates reader.
	 */
	public void bindAggregates(final IPositionalReader aggregate) {
		this.binding = this.aggregation.bindAggregates(aggregate, this.resultColumn);
	}

	@Override
	public boolean execute(final IPointLocationReader pointReader, final int rowId, final IRecordReader values) {
		// Points rejected by the filter are skipped, and true is returned so the scan goes on to
		// the next point.
		if (!this.filter.test(pointReader)) {
			// The point is filtered out
			return true;
		}
		return super.execute(pointReader, rowId, values);
	}
}
