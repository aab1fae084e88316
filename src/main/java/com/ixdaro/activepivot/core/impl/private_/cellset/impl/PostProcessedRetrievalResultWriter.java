/*
 * Gathers the values of one measure for a post-processed retrieval into a
 * PointListRetrievalResult, in one of two ways. The first is direct writing: addPoint maps each
 * location to a row and grows a result column created from the underlying result, and the write,
 * add and read methods then act on that column. The second is contribution: a whole retrieval
 * result is handed over and the underlying result stores the measure itself, after which
 * resultColumn is either replaced by the contributed column or set to null. Direct writes and
 * contributions are not mixed, and complete() must come last to register whatever column remains.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ICellTransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * A writer which enables to write aggregates into a {@link PointListRetrievalResult} for a post-processed retrieval.
 *
 */
public class PostProcessedRetrievalResultWriter implements ICompletablePostProcessedRetrievalResultWriter {

	/** Measure whose selection has to be written */
	protected final IMeasureMember measure;

	/** Signature of the measure */
	private final MeasureSignature measureSignature;

	/** Underlying result */
	protected final PointListRetrievalResult underlying;

	/** The column on which writing is made (may be null if a column has been contributed) */
	protected IColumn<?> resultColumn;

	/**
	 * Constructor.
	 * 
	 * @param underlying The underlying optimized retrieval result
	 * @param measure The measure we will write
	 */
	public PostProcessedRetrievalResultWriter(PointListRetrievalResult underlying, IMeasureMember measure) {
		// The signature is derived once from the measure and is the key used in every later call
		// into the underlying result. The column is created up front so that direct writes can
		// start at once.
		this.measure = measure;
		this.measureSignature = MeasureSignature.from(measure);
		this.underlying = underlying;
		resultColumn = underlying.createResultColumn(measureSignature);
	}

	@Override
	public IInternalAggregatesRetrievalResult complete() {
		// A non-null column holds either direct writes or a column adopted from a contributed
		// result with the same points. It is registered under the measure's signature, and any
		// Throwable is wrapped in an IxdaRoRuntimeException.
		if (resultColumn != null) {
			try {
				underlying.addAdditionalMeasure(measureSignature, resultColumn);
			} catch (Throwable t) {
				throw new IxdaRoRuntimeException(t);
			}
		}

		// If no result has been written, we add a bogus measure
		final PointListRetrievalResult.AdditionalMeasureStorage additionalStorage = this.underlying.getAdditionalStorage();
		// Contributions that null the column leave the measure in the additional storage. When
		// there is no storage, or the measure name is not found there (negative position), an
		// empty column is added so that the returned result still carries the measure.
		if (additionalStorage == null || additionalStorage.measureNames.getPosition(this.measure.getName()) < 0) {
			this.underlying.addAdditionalMeasure(
					this.measureSignature,
					this.underlying.createResultColumn(this.measureSignature));
		}
		return this.underlying;
	}

	@Override
	public IScopeLocation getLocation() {
		return underlying.getLocation();
	}

	@Override
	public int addPoint(ILocation location) {
		// Only a point location maps to a single row, so range locations are rejected before any
		// mapping is attempted.
		if (location.isRange()) {
			throw new IllegalArgumentException("Cannot write a range location into an aggregates result: " + location);
		}

		// A negative row id means the location could not be placed in the retrieval scope.
		// createIncompatibleLocationException builds the explanation.
		int rowId = underlying.mapLocation(location);
		if (rowId < 0) {
			throw this.createIncompatibleLocationException(underlying.getLocation(), location);
		}

		// Grows the column so the returned row is writable. For example, with capacity 10 and row
		// 12, the column is asked to hold 13 rows.
		if (rowId >= resultColumn.getCapacity()) {
			resultColumn.growCapacity(rowId + 1);
		}
		return rowId;
	}


	/**
	 * Creates the best suited exception to be thrown in case the location which was asked to be added to the result locations list is incompatible.
	 *
	 * @param scope  the scope containing the points
	 * @param location the location to be added into the result
	 * @return an exception which well explains why the location can't be added in the result
	 * @throws NullPointerException if {@code scope} or {@code location} is {@code null}
	 * @throws IxdaRoRuntimeException an exception explaining well why the location can't be added in the result
	 */
	protected IxdaRoRuntimeException createIncompatibleLocationException(IScopeLocation scope, ILocation location) {
		// Tries the most specific diagnosis first. A location with an unknown coordinate, or one
		// outside the scope, causes an exception to be thrown here directly. Only when neither
		// applies is a generic exception returned for the caller to throw.
		Object unknownCoord = InternalLocationUtil.getUnknownCoordinate(location, scope.getHierarchicalMapping());
		if (unknownCoord != null) {
			throw new IxdaRoRuntimeException("Cannot add the location to our result since it contains at least one unknown coordinate.\nScope=" + scope + "\nLocation=" + location + "\nUnknown coordinate="+unknownCoord);
		}
		if (!LocationUtil.belongsToScope(scope, location)) {
			throw new IxdaRoRuntimeException("Cannot add the location to our result since it does not belong to its scope.\nScope=" + scope + "\nLocation=" + location);
		}
		// last chance
		return new IxdaRoRuntimeException("Cannot add the location to our result.\nScope=" + scope + "\nLocation=" + location);
	}

	@Override
	public IPointLocationReader getPoint(int rowId) {
		return underlying.getPoint(rowId);
	}

	@Override
	public void contribute(IIterableAggregatesRetrievalResult result) {
		// Identity of the scope objects is the fast path. Otherwise the cleansed locations are
		// compared, which needs the internal result type, so the cast fails for results that do
		// not implement it.
		if (result.getLocation() != underlying.getLocation() && !((IInternalIterableAggregatesRetrievalResult) result).getLocation().getCleansedLocation().equals(underlying.getLocation().getCleansedLocation())) {
			throw new IllegalArgumentException("Cannot contribute a result with a different scope. Retrieval scope is " + underlying.getLocation() + " while result scope is " + result.getLocation());
		}
		// The measure is found in the contributed result by name; a negative id means the result
		// does not hold it.
		int measureId = result.getMeasureId(measure.getName());
		if (measureId < 0) {
			throw new IllegalArgumentException("Cannot contribute a result with a different measure. Retrieval measure is " + measure + " while result measures are " + result.getMeasures());
		}
		// A capacity above zero marks that direct writes already happened, because addPoint grows
		// the column. Contributing on top of such writes is refused.
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}

		// With identical points, the result's own column for the measure is adopted and later
		// registered by complete(). Otherwise the underlying result copies the measure across
		// itself, and the null column makes complete() skip registration.
		if (underlying.containsSamePoints(result)) {
			resultColumn = (IColumn<?>) result.getColumn(measureId);
		} else {
			resultColumn = null;
			underlying.addAdditionalMeasureFrom((IInternalIterableAggregatesRetrievalResult) result, measureSignature);
		}
	}

	@Override
	public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> results) {
		// The whole list is merged by the underlying result under the signature. Nulling the
		// column afterwards stops complete() from registering anything else for this measure.
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.contributeAll(results, measureSignature);
		resultColumn = null;
	}

	@Override
	public void transformAndContribute(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, ITransformProcedure procedure) {
		// A null or empty result contributes nothing and keeps the column, so direct writes remain
		// possible and complete() still registers the column.
		if (result == null || result.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		// Here the scopes are compared by identity and then by equals, not by cleansed location as
		// in contribute.
		if (result.getLocation() != underlying.getLocation() && !result.getLocation().equals(underlying.getLocation())) {
			throw new IllegalArgumentException("Cannot contribute a result with a different scope. Retrieval scope is " + underlying.getLocation() + " while result scope is " + result.getLocation());
		}

		underlying.transformInto((IInternalIterableAggregatesRetrievalResult) result, underlyingMeasures, measureSignature, procedure);
		resultColumn = null;
	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IAggregationFunction aggregationFunction, ITransformProcedure transformProcedure) {
		// The underlying result reduces the records of the given result into its own points, using
		// a single-source aggregation function after the transform procedure, and stores them
		// under the signature.
		if (result == null || result.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.reduceInto(result, underlyingMeasures, measureSignature, aggregationFunction, transformProcedure);
		resultColumn = null;
	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IMultiSourceAggregationFunction aggregationFunction, int[] sourceTypes) {
		// This is the multi-source variant: sourceTypes gives the input types the aggregation
		// function reads from the listed underlying measures.
		if (result == null || result.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.reduceInto(result, underlyingMeasures, measureSignature, aggregationFunction, sourceTypes);
		resultColumn = null;
	}

	@Override
	public void mapReduceTransformAndContribute(IIterableAggregatesRetrievalResult result, int[] underlyingMeasures, IAggregationFunction aggregationFunction, ITransformProcedure preReductionTransformProcedure, ICellTransformProcedure postReductionCellTransformProcedure) {
		// The underlying result applies the pre-reduction transform, then the aggregation, then
		// the post-reduction cell transform, and stores the outcome under the signature.
		if (result == null || result.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.mapReduceTransformInto(result, underlyingMeasures, measureSignature, preReductionTransformProcedure, aggregationFunction, postReductionCellTransformProcedure);
		resultColumn = null;
	}

	@Override
	public void aggregateAndContribute(IAggregationFunction aggregationFunction, int inputType, List<? extends IIterableAggregatesRetrievalResult> results) {
		// The single input type is wrapped in a one-element array so that both overloads share the
		// same aggregateInto path.
		if (results == null || results.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.aggregateInto(measureSignature, aggregationFunction, new int[] { inputType }, results);
		resultColumn = null;
	}

	@Override
	public void aggregateAndContribute(IMultiSourceAggregationFunction aggregationFunction, int[] sourceTypes, List<? extends IIterableAggregatesRetrievalResult> results) {
		if (results == null || results.isEmpty()) {
			return;
		}
		if (resultColumn.getCapacity() > 0) {
			throw new IllegalStateException("Some aggregates were already written");
		}
		underlying.aggregateInto(measureSignature, aggregationFunction, sourceTypes, results);
		resultColumn = null;
	}

	@Override
	public int getCapacity() {
		// Once a contribution has nulled the column, capacity reads as 0, and ensureCapacity
		// returns 0 without growing anything.
		return resultColumn != null ? resultColumn.getCapacity() : 0;
	}

	@Override
	public int ensureCapacity(int capacity) {
		return resultColumn != null ? resultColumn.ensureCapacity(capacity) : 0;
	}

	@Override
	public void write(ILocation location, Object value) {
		// Mapping goes through addPoint, so the column is grown before the value is written at the
		// mapped row.
		int rowId = addPoint(location);
		write(rowId, value);
	}

	@Override
	public void write(int position, Object value) {
		// Positional writes and reads do not grow the column, so positions must come from addPoint
		// or fit within ensureCapacity. None of these methods can be used after a contribution has
		// nulled the column.
		resultColumn.write(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		resultColumn.writeBoolean(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		resultColumn.writeInt(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		resultColumn.writeLong(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		resultColumn.writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		resultColumn.writeFloat(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		resultColumn.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		resultColumn.addInt(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		resultColumn.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		resultColumn.addFloat(position, addedValue);
	}

	@Override
	public IMeasureMember getWritingMeasure() {
		return measure;
	}

	@Override
	public boolean isNull(int position) {
		return resultColumn.isNull(position);
	}

	@Override
	public Object read(int position) {
		return resultColumn.read(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return resultColumn.readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		return resultColumn.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return resultColumn.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return resultColumn.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return resultColumn.readFloat(position);
	}

	@Override
	public IVector readVector(int offset) {
		return resultColumn.readVector(offset);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is wrapped so that every move to a position grows the column first, which
		// lets callers write through it without a separate capacity call.
		return new DelegateResultColumnCursor(resultColumn.createArrayCursor());
	}

	public class DelegateResultColumnCursor implements IArrayCursor {
		private final IArrayCursor underlying;

		public DelegateResultColumnCursor(final IArrayCursor cursor) {
			this.underlying = cursor;
		}

		@Override
		public int getPosition() {
			return underlying.getPosition();
		}

		@Override
		public void moveToPosition(int position) {
			// Ensures room for the target row. For example, moving to position 7 ensures a
			// capacity of 8.
			PostProcessedRetrievalResultWriter.this.ensureCapacity(position + 1);
			underlying.moveToPosition(position);
		}

		@Override
		public void write(Object value) {
			underlying.write(value);
		}

		@Override
		public void writeNull() {
			underlying.writeNull();
		}

		@Override
		public void writeBoolean(boolean value) {
			underlying.writeBoolean(value);
		}

		@Override
		public void writeInt(int value) {
			underlying.writeInt(value);
		}

		@Override
		public void writeLong(long value) {
			underlying.writeLong(value);
		}

		@Override
		public void writeDouble(double value) {
			underlying.writeDouble(value);
		}

		@Override
		public void writeFloat(float value) {
			underlying.writeFloat(value);
		}

		@Override
		public boolean isNull() {
			return underlying.isNull();
		}

		@Override
		public Object read() {
			return underlying.read();
		}

		@Override
		public boolean readBoolean() {
			return underlying.readBoolean();
		}

		@Override
		public int readInt() {
			return underlying.readInt();
		}

		@Override
		public long readLong() {
			return underlying.readLong();
		}

		@Override
		public float readFloat() {
			return underlying.readFloat();
		}

		@Override
		public double readDouble() {
			return underlying.readDouble();
		}

		@Override
		public void copyInto(ICellWriter destination) {
			underlying.copyInto(destination);
		}
	}
}
