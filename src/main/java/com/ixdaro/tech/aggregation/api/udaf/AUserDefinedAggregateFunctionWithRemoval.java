/*
 * Extends the base user-defined aggregate function so that source rows can also be retracted from
 * a buffer, not only added. Subclasses supply decontribute alongside contribute, merge and
 * terminate. createAggregation passes contribute and decontribute to the feed binding that reads
 * the source columns, while merge alone goes to the binding that combines already-aggregated
 * buffers. Because withRemovalSupport returns this same instance, callers asking for removal
 * support get this function rather than the exception the base class throws.
 */
package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.AUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationWithRemovalFeedBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.impl.ColumnsReaderWithCursor;

import java.util.List;

public abstract class AUserDefinedAggregateFunctionWithRemoval extends AUserDefinedAggregateFunction {

	private static final long serialVersionUID = 60000L;

	protected AUserDefinedAggregateFunctionWithRemoval(String key, int[] bufferTypes, int outputType) {
		super(key, bufferTypes, outputType);
	}

	/**
	 * Retracts a source row from the buffer.
	 *
	 * @param dimensions the source values of the row
	 * @param measures   the buffer to retract from
	 */
	protected abstract void decontribute(IArrayReader dimensions, IWritableBuffer measures);

	/**
	 * Final so that subclasses keep the feed binding that knows decontribute; the returned
	 * aggregation shares this function's buffer types, output type and terminate method.
	 */
	@Override
	public final IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers,
			int[] sourceTypes) {

		return new AUserDefinedAggregation(sourceIdentifiers, sourceTypes, this, bufferTypes, this::terminate, outputType) {
			@Override
			public IAggregationBinding bindSources(IPositionalReader[] sources,
			                                       IArrayWriter aggregates) {
				// The feed binding is handed both contribute and decontribute, so it has a method
				// to call for retracting a row as well as adding one; the cast requires the writer
				// to be an ICompositeColumn.
				return new UserDefinedAggregationWithRemovalFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunctionWithRemoval.this::contribute,
						AUserDefinedAggregateFunctionWithRemoval.this::decontribute);
			}

			@Override
			public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {
				// Merging pre-aggregated buffers needs no retraction, so this binding matches the
				// one in the base class.
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunctionWithRemoval.this::merge);
			}
		};
	}

	@Override
	public final IUserDefinedAggregateFunction withRemovalSupport() {
		return this;
	}
}
