/*
 * Exposes a single row of an iterable aggregates retrieval result as a location result by
 * delegating to the shared full result. Row-independent queries such as location, hierarchical
 * mapping and measure lookups pass straight through, while value reads and transfers also pass the
 * current row id. Because moveToRow repositions the same instance, one object can serve as a
 * cursor over the rows of the result.
 */
package com.ixdaro.activepivot.core.impl.private_.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalIterableAggregatesRetrievalResult;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AggregatesRetrievalRowResult implements IAggregatesLocationResult {

	protected final IInternalIterableAggregatesRetrievalResult fullResult;

	/**
	 * Not final, so the same wrapper can be reused across rows; the id is never range-checked in
	 * this class.
	 */
	protected int rowId;

	public AggregatesRetrievalRowResult(final IInternalIterableAggregatesRetrievalResult fullResult, final int rowId) {
		// A missing result fails here with "No result provided" rather than on the first read.
		this.fullResult = Objects.requireNonNull(fullResult, "No result provided");
		this.rowId = rowId;
	}

	/**
	 * Every later read and transfer targets the new row, and equals and hashCode change with it,
	 * so an instance should not be moved while it is held as a hash key.
	 */
	public void moveToRow(final int rowId) {
		this.rowId = rowId;
	}

	@Override
	public ILocation getLocation() {
		return this.fullResult.getLocation();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.fullResult.getHierarchicalMapping();
	}

	@Override
	public Set<String> getMeasures() {
		return this.fullResult.getMeasures();
	}

	@Override
	public int getMeasureId(final String measure) {
		return this.fullResult.getMeasureId(measure);
	}

	@Override
	public int[] getMeasureIds(final List<String> measureNames) throws IllegalArgumentException {
		return this.fullResult.getMeasureIds(measureNames);
	}

	@Override
	public void transferValues(final int[] measureIds, final IWritableRecord writableRecord) {
		// The stored row id is passed ahead of the caller's arguments, so values are copied from
		// whichever row the wrapper currently points at.
		this.fullResult.transferValues(this.rowId, measureIds, writableRecord);
	}

	@Override
	public boolean isNull(final int position) {
		return this.fullResult.isNull(this.rowId, position);
	}

	@Override
	public Object read(final int position) {
		return this.fullResult.read(this.rowId, position);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.fullResult.readBoolean(this.rowId, position);
	}

	@Override
	public int readInt(final int position) {
		return this.fullResult.readInt(this.rowId, position);
	}

	@Override
	public long readLong(final int position) {
		return this.fullResult.readLong(this.rowId, position);
	}

	@Override
	public double readDouble(final int position) {
		return this.fullResult.readDouble(this.rowId, position);
	}

	@Override
	public float readFloat(final int position) {
		return this.fullResult.readFloat(this.rowId, position);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
			"{rowId: " + this.rowId +
			", result: " + this.fullResult + '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Classes must match exactly, so a subclass instance never equals a base instance with the
		// same row and result.
		if (o == null || getClass() != o.getClass()) return false;

		AggregatesRetrievalRowResult that = (AggregatesRetrievalRowResult) o;

		if (this.rowId != that.rowId) return false;
		return this.fullResult.equals(that.fullResult);
	}

	@Override
	public int hashCode() {
		int result = this.fullResult.hashCode();
		// For example, a full-result hash of 7 at row 2 gives 31 * 7 + 2 = 219.
		result = 31 * result + this.rowId;
		return result;
	}
}
