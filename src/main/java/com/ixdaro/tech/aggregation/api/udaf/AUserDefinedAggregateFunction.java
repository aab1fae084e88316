package com.ixdaro.tech.aggregation.api.udaf;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.AUserDefinedAggregation;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationBinding;
import com.ixdaro.tech.aggregation.internal.udaf.UserDefinedAggregationFeedBinding;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.arrays.IWritableBuffer;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeReadableColumn;
import com.ixdaro.tech.chunks.internal.impl.ColumnsReaderWithCursor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.List;

/**
 * Base for user-defined aggregate functions: subclasses supply contribute, merge and terminate,
 * and this class wires them into the source and aggregate bindings.
 */
public abstract class AUserDefinedAggregateFunction extends PluginValue
		implements IUserDefinedAggregateFunction {

	private static final long serialVersionUID = 60000L;

	/** The key of this function used in the values plugin registry. */
	protected final String key;
	protected final int[] bufferTypes;
	protected final int outputType;

	/**
	 * The bufferTypes array is kept as given, not copied, and is handed to every aggregation this
	 * function creates.
	 */
	protected AUserDefinedAggregateFunction(final String key, int[] bufferTypes, int outputType) {
		this.key = key;
		this.bufferTypes = bufferTypes;
		this.outputType = outputType;
	}

	/**
	 * The source types are ignored, so the result type is always the fixed output type.
	 */
	@Override
	public int getAggregatedType(int[] sourceTypes) {
		return this.outputType;
	}

	@Override
	public int getAggregatedDataType() {
		return this.outputType;
	}

	/**
	 * Contributes a source row to the buffer.
	 *
	 * @param dimensions the source values of the row
	 * @param measures   the buffer to contribute to
	 */
	protected abstract void contribute(IArrayReader dimensions, IWritableBuffer measures);

	/**
	 * Merges the given bucket source into the provided one.
	 *
	 * @param aggregatedSource The {@link IArrayReader} containing the entries in the first bucket.
	 * @param destination      The {@link IWritableBuffer} containing the entries in the second bucket
	 *                         and where the merge result is stored.
	 */
	protected abstract void merge(IArrayReader aggregatedSource, IWritableBuffer destination);

	/**
	 * Converts a bucket into a final value.
	 *
	 * @param source The {@link IArrayReader} containing the entries in the first bucket
	 */
	protected abstract Object terminate(IArrayReader source);

	@Override
	public IUserDefinedAggregation createAggregation(
			List<String> sourceIdentifiers,
			int[] sourceTypes) {

		// Source rows go through contribute, while pre-aggregated buffers are combined through
		// merge; the casts assume the writer and reader are composite columns.
		return new AUserDefinedAggregation(sourceIdentifiers, sourceTypes, this, bufferTypes, this::terminate, outputType) {
			@Override
			public IAggregationBinding bindSources(IPositionalReader[] sources,
			                                       IArrayWriter aggregates) {
				return new UserDefinedAggregationFeedBinding(
						new ColumnsReaderWithCursor(sources),
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunction.this::contribute);
			}

			@Override
			public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter aggregates) {
				return new UserDefinedAggregationBinding(
						(ICompositeReadableColumn) source,
						(ICompositeColumn) aggregates,
						AUserDefinedAggregateFunction.this::merge);
			}
		};
	}

	@Override
	public final String key() {
		return this.key;
	}

	/**
	 * Functions without decontribute cannot retract rows, so asking for removal support always
	 * throws.
	 */
	@Override
	public IUserDefinedAggregateFunction withRemovalSupport() {
		throw new IxdaRoRuntimeException("This UDAF does not support removal operations. Please define it. " + this.key + ".");
	}
}
