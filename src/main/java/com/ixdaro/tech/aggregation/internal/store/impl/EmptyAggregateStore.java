package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import gnu.trove.list.array.TIntArrayList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregate store with no columns and no rows.
 */
public class EmptyAggregateStore implements IAggregateStore {

	/**
	 * Shared singleton; spawn, deepCopy and deserialization all give back this instance.
	 */
	public static final EmptyAggregateStore INSTANCE = new EmptyAggregateStore();

	protected EmptyAggregateStore() {
	}

	/** {@inheritDoc} */
	@Override
	public boolean isTransient() {
		// Always transient: the empty store holds no data to persist.
		return true;
	}

	@Override
	public IColumn<?> getColumn(final int columnIndex) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting " + columnIndex);
	}

	@Override
	public int getColumnIndex(String columnName) {
		// -1 for every name, since the store has no columns.
		return -1;
	}

	@Override
	public List<String> getColumnNames() {
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	public String getColumnName(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting " + columnIdx);
	}

	/** {@inheritDoc} */
	@Override
	public int getType(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting type of " + columnIdx);
	}

	@Override
	public int getColumnCount() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getColumnInputFieldNames(final int columnIdx) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no columns. Requesting field name of " + columnIdx);
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		return Collections.emptyMap();
	}

	@Override
	public int getCountColumnIndex() {
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public long count(final int row) {
		// Returns 0 for any row, even though the store has no rows.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int getChunkSize() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int capacity() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public int ensureCapacity(final int capacity) {
		throw new IxdaRoRuntimeException("Empty aggregate store has no rows. Capacity cannot be set");
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAvailableMeasures() {
		return Collections.emptySet();
	}

	@Override
	public IAggregateStore spawn(final boolean isTransient) {
		// Both spawn variants ignore their arguments and return the singleton, as there are no
		// columns to copy.
		return INSTANCE;
	}

	/** {@inheritDoc} */
	@Override
	public IAggregateStore spawn(final int chunkSize, final boolean isTransient) {
		return INSTANCE;
	}

	@Override
	public IAggregateStore filterByName(final Collection<String> selectedColumns) {
		// Actually always return the same store as the store is (always) empty
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public IAggregationBinding bindSource(final IPositionalReader source, final int column) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to a source " + source);
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to a source " + source);
	}

	/** {@inheritDoc} */
	@Override
	public IAggregationBinding bindAggregates(final IPositionalReader aggregateSource, final int column) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to aggregates " + aggregateSource);
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IColumnarTable aggregateStore) throws IllegalArgumentException {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be bound to the aggregates " + aggregateStore);
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore, final boolean bindCount) {
		throw new IxdaRoRuntimeException("An empty aggregate has no column. It cannot be partially bound to the aggregates " + aggregateStore);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Other agg store that are empty are filtered out. Thus, instances of this class actually delegate the combination to
	 * another implementation (and that is taking care of potentially empty agg stores in input). So this implementation
	 * of {@link #combineWith(IAggregateStore[], int[][], List, int, boolean)} either :
	 * <ul>
	 * <li> creates a new transient aggregate store of class AggregateStore with no columns and calls its
	 * {@link AggregateStore#combineWith(IAggregateStore[], int[][], List, int, boolean)} method
	 * <li> (does not try to combine anything) and returns {@link #INSTANCE}
	 * </ul>
	 */
	@Override
	public IAggregateStore combineWith(final IAggregateStore[] otherStores,
			final int[][] otherToThisPointIndexes,
			final List<String> combinedMeasureNames,
			final int combinedColumnsSize,
			final boolean aggregateDuplicateAggregates) {
		// Only checked when assertions are on; with them off an empty list passes through to the
		// delegate.
		assert !combinedMeasureNames.isEmpty();

		final TIntArrayList others = new TIntArrayList();
		for (int i = 0; i < otherStores.length; i++) {
			final IAggregateStore other = otherStores[i];
			// Empty stores add nothing to the combination, so only the indexes of the non-empty
			// ones are kept.
			if (!(other instanceof EmptyAggregateStore)) {
				others.add(i);
			}
		}

		// When every other store is empty, or there are none, the result is still the empty
		// singleton.
		if (others.isEmpty()) {
			// If there is no other points, we return an empty aggregate store
			return INSTANCE;
		} else {
			final IAggregateStore[] newOthers = new IAggregateStore[others.size()];
			// Point index arrays are filtered with the same indexes so each remaining store keeps
			// its own mapping.
			final int[][] newOtherIndexes = new int[others.size()][];
			for (int i = 0; i < others.size(); i++) {
				newOthers[i] = otherStores[others.getQuick(i)];
				newOtherIndexes[i] = otherToThisPointIndexes[others.getQuick(i)];
			}
			// A transient store with no columns takes this store's place, so its combineWith does
			// the merge.
			final AggregateStore emptyBase = new AggregateStore(List.of(), true);
			return emptyBase.combineWith(newOthers,
					newOtherIndexes,
					combinedMeasureNames,
					combinedColumnsSize,
					aggregateDuplicateAggregates);
		}
	}

	@Override
	public boolean clearMeasure(final String measure) {
		// Reports success, since there is no measure to clear.
		return true;
	}

	protected void throwOnWrite(int row, int column, Object val) {
		throw new IxdaRoRuntimeException(String.format("Cannot write values in an empty aggregate store."
						+ " Attempting to write %s (%s) at row [%d] col [%d]",
				val,
				val != null ? val.getClass().getSimpleName() : "<null>",
				row,
				column));
	}

	@Override
	public void write(int row, int column, Object value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		throwOnWrite(row, column, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		throwOnWrite(row, column, value);
	}

	protected <T> T throwOnRead(int row, int column) {
		// Used by every read method; the generic return type lets it stand in for any primitive or
		// object result, but it always throws.
		throw new IxdaRoRuntimeException(String.format("Cannot write values in an empty aggregate store."
						+ " Attempting to read row [%d] col [%d]",
				row,
				column));
	}

	@Override
	public boolean isNull(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public Object read(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public int readInt(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public long readLong(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public double readDouble(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public float readFloat(int row, int column) {
		return throwOnRead(row, column);
	}

	@Override
	public EmptyAggregateStore deepCopy() {
		// the empty aggregate store is a singleton
		// therefore we can return the instance to copy an empty aggregate store
		return INSTANCE;
	}

	// region SerializationManager

	/**
	 * As empty aggregate store are singleton, we only want to serialize the class,
	 * as an innocuous instance of {@link Externalizable}
	 */
	Object writeReplace() throws ObjectStreamException {
		// Serialization writes the stateless Serializer in place of this object so that reading
		// always gives back the singleton.
		return EmptyAggregateStore.Serializer.INSTANCE;
	}

	/**
	 * This inner class is responsible for deserializing an empty aggregate store
	 */
	protected static class Serializer implements Externalizable {

		protected static final Serializer INSTANCE = new Serializer();

		public Serializer() {
			// Public no-arg constructor required by Externalizable
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			// Nothing to write, the singleton has no state
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			// Nothing to read, the singleton has no state
		}

		/**
		 * @return the singleton instance of the {@link EmptyAggregateStore}
		 */
		Object readResolve() throws ObjectStreamException {
			// Replaces the deserialized Serializer by the singleton, so no second
			// EmptyAggregateStore instance is created.
			return EmptyAggregateStore.INSTANCE;
		}

	}

	// endregion

}
