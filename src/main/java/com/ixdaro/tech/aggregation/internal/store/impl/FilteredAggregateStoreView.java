package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.column.IColumn;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view over another {@link AggregateStore aggregate store}. It allows to select only a subset of its columns, thus an
 * arbitrary ordering.
 *
 */
public class FilteredAggregateStoreView implements IAggregateStore {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 60000L;

	/** The underlying aggregate store. */
	protected final AggregateStore store;

	/**
	 * The map between the columns names and their numerical ID. Indicates the columns that are taken into account in
	 * this store.
	 */
	private final TObjectIntHashMap<String> measureToColumnIndex;

	/** Maps filter indices to store indices. */
	protected final int[] filterToStoreMapping;

	/** Maps store indices to filter indices. */
	protected final int[] storeToFilterMapping;

	/**
	 * Create a filter on an {@link AggregateStore} based on the given column indices.
	 *
	 * @param store0
	 *        The original store.
	 * @param measureToColumnIndex0
	 *        The map of measure to column index of the filtered store. (Contains translation of original indices to
	 *        filtered indices)
	 * @param filterToStoreMapping0
	 *        The mapping between a column id in this store and the corresponding column id in the original one.
	 * @param storeToFilterMapping0
	 *        The mapping between a column id in the original store and the corresponding column id in this store.
	 */
	public FilteredAggregateStoreView(
			final AggregateStore store0,
			final TObjectIntHashMap<String> measureToColumnIndex0,
			final int[] filterToStoreMapping0,
			final int[] storeToFilterMapping0) {
		// The view keeps the given store and arrays as they are, so later changes to the
		// underlying store show through this view.
		this.store = store0;
		this.measureToColumnIndex = measureToColumnIndex0;
		this.filterToStoreMapping = filterToStoreMapping0;
		this.storeToFilterMapping = storeToFilterMapping0;
	}

	@Override
	public boolean isTransient() {
		return this.store.isTransient();
	}

	@Override
	public int getChunkSize() {
		return this.store.getChunkSize();
	}

	@Override
	public int capacity() {
		return this.store.capacity();
	}

	@Override
	public int ensureCapacity(final int minimumCapacity) {
		return this.store.ensureCapacity(minimumCapacity);
	}

	/**
	 * Spawn a store with the same names and aggregation as this one.
	 *
	 * @param isTransient
	 *        True if its content can be dropped when chunks must be released for instance.
	 *
	 * @return The spawned store.
	 */
	@Override
	public AggregateStore spawn(final boolean isTransient) {
		// The default capacity for a spawned store is 1024 rows.
		return spawn(1024, isTransient);
	}

	@Override
	public AggregateStore spawn(final int capacity, final boolean isTransient) {
		// The spawned store is a full AggregateStore built only from the view's columns, not
		// another view, so its column indices match this view's.
		return new AggregateStore(this.store, capacity, filterToStoreMapping, this.measureToColumnIndex, isTransient);

	}

	@Override
	public IAggregateStore filterByName(final Collection<String> selectedColumns) {
		// The filter runs on the whole underlying store, so the names may select columns that this
		// view leaves out.
		return this.store.filterByName(selectedColumns);
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// Every column argument is a view index; it is turned into a store index through
		// filterToStoreMapping before reaching the store, so an index at or past getColumnCount()
		// throws ArrayIndexOutOfBoundsException.
		return this.store.isNull(row, filterToStoreMapping[column]);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.store.read(row, filterToStoreMapping[column]);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.store.readBoolean(row, filterToStoreMapping[column]);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.store.readInt(row, filterToStoreMapping[column]);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.store.readLong(row, filterToStoreMapping[column]);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.store.readDouble(row, filterToStoreMapping[column]);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.store.readFloat(row, filterToStoreMapping[column]);
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		this.store.write(row, filterToStoreMapping[column], value);
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		this.store.writeBoolean(row, filterToStoreMapping[column], value);
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		this.store.writeInt(row, filterToStoreMapping[column], value);
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		this.store.writeLong(row, filterToStoreMapping[column], value);
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		this.store.writeDouble(row, filterToStoreMapping[column], value);
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		this.store.writeFloat(row, filterToStoreMapping[column], value);
	}

	@Override
	public int getColumnCount() {
		// Only the selected columns count; the underlying store may have more.
		return filterToStoreMapping.length;
	}

	@Override
	public Map<String, IGenericAggregation> getColumnNamesAndAggregations() {
		// Names come from the view's columns, so only their aggregations are copied. For 4 store
		// columns and a view of 2, the map holds at most 2 entries.
		final List<String> columnNames = getColumnNames();
		final Map<String, IGenericAggregation> result = new HashMap<>(columnNames.size());
		this.store.getColumnNamesAndAggregations().forEach((k, v) -> {
			if (columnNames.contains(k)) {
				result.put(k, v);
			}
		});
		return result;
	}

	@Override
	public int getColumnIndex(final String columnName) {
		final int baseIdx = this.store.getColumnIndex(columnName);
		// A negative store index (column not found) is passed through as it is. A store column
		// that this view leaves out maps to whatever storeToFilterMapping holds for it.
		return baseIdx < 0 ? baseIdx : storeToFilterMapping[baseIdx];
	}

	@Override
	public int getType(final int columnIdx) {
		return this.store.getType(filterToStoreMapping[columnIdx]);
	}

	@Override
	public String getColumnName(final int columnIdx) {
		return this.store.getColumnName(filterToStoreMapping[columnIdx]);
	}

	@Override
	public List<String> getColumnNames() {
		final List<String> filteredColumnNames = new ArrayList<>();
		for (final int i : filterToStoreMapping) {
			filteredColumnNames.add(this.store.getColumnName(i));
		}
		return filteredColumnNames;
	}

	@Override
	public String[] getColumnInputFieldNames(final int columnIdx) {
		// This indexes the store's aggregations with columnIdx turned into a store index through
		// filterToStoreMapping.
		return this.store.aggregations[filterToStoreMapping[columnIdx]].getSourceIdentifiers().toArray(new String[0]);
	}

	@Override
	public IColumn<?> getColumn(final int columnIndex) {
		return this.store.getColumn(filterToStoreMapping[columnIndex]);
	}

	@Override
	public long count(final int row) {
		// Row counts are shared with the store, since the view selects columns and not rows.
		return this.store.count(row);
	}

	@Override
	public int getCountColumnIndex() {
		// The count column is looked up in the store and then turned into this view's index.
		return storeToFilterMapping[this.store.getCountColumnIndex()];
	}

	@Override
	public Set<String> getAvailableMeasures() {
		return this.measureToColumnIndex.keySet();
	}

	@Override
	public IAggregationBinding bindSource(final IPositionalReader source, final int columnIdx) {
		// A view cannot take new sources or aggregates; callers must bind on the underlying store.
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding bindSource(final IColumnarTable source) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregationBinding bindAggregates(final IPositionalReader aggregateSource, final int columnIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding bindAggregates(final IColumnarTable aggStore) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStoreBinding partialBindAggregates(
			final IAggregateStore aggStore,
			final boolean copyCountInformation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IAggregateStore combineWith(
			final IAggregateStore[] other,
			final int[][] pointIndicesMappings,
			final List<String> combinedMeasureNames,
			final int combinedStartColumnIndex,
			final boolean distributed) {
		assert !combinedMeasureNames.isEmpty();
		// Combine the measures of the complete store, not only the ones of the view, then filter the result.
		final AggregateStore combined = this.store.combineWith(
				other,
				pointIndicesMappings,
				combinedMeasureNames,
				combinedStartColumnIndex,
				distributed);

		// Filtering by combinedMeasureNames keeps only the combined measures in the result, so it
		// is a filtered store and not the full combined one.
		return combined.filterByName(combinedMeasureNames);
	}

	@Override
	public boolean clearMeasure(final String measure) {
		// Clearing happens on the shared store, so the measure is also cleared for every other
		// view on it.
		return store.clearMeasure(measure);
	}

	@Override
	public IAggregateStore deepCopy() {
		// The copy is made from this view, so it is expected to hold only the view's columns.
		return AggregateStore.deepCopyAggregateStore(this);
	}

	/**
	 * Writes this object replacement.
	 *
	 * @return the replacement
	 */
	Object writeReplace() throws ObjectStreamException {
		// Java serialization writes a Serializer in place of this view. Reading it back gives a
		// plain AggregateStore, not a FilteredAggregateStoreView.
		return new Serializer(this);
	}

	/**
	 * Special object serializer.
	 */
	protected static class Serializer implements Externalizable {

		/**
		 * The filtered store being serialized.
		 */
		protected FilteredAggregateStoreView filteredStore;

		/** The deserialized store. */
		protected AggregateStore store;

		/**
		 * Default constructor, used for deserialization.
		 */
		public Serializer() {
		}

		/**
		 * Constructor with the initial store.
		 *
		 * @param filteredStore
		 *        The filtered store.
		 */
		public Serializer(final FilteredAggregateStoreView filteredStore) {
			this.filteredStore = filteredStore;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			final FilteredAggregateStoreView currentFilteredStore = this.filteredStore;
			// Only the view's columns, its count column index and its name mapping are written, so
			// the stream holds a store already narrowed to this view.
			currentFilteredStore.store.writeExternal(out,
					currentFilteredStore.filterToStoreMapping,
					currentFilteredStore.getCountColumnIndex(),
					currentFilteredStore.getIndexToColumnName(),
					currentFilteredStore.measureToColumnIndex);
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			this.store = new AggregateStore();
			// Reading fills a new AggregateStore; readResolve then returns it in place of the
			// Serializer.
			this.store.readExternal(in);
		}

		/**
		 * Resolves the deserialized object.
		 *
		 * @return the deserialized store
		 */
		Object readResolve() throws ObjectStreamException {
			return this.store;
		}
	}

	/**
	 * @return the measure names by their column index
	 */
	protected Map<Integer, String> getIndexToColumnName() {
		// This reverses measureToColumnIndex. If two measures share an index, only the last one
		// visited stays.
		final Map<Integer, String> columnNameByIndex = new HashMap<>(measureToColumnIndex.size());
		measureToColumnIndex.forEachEntry((measureName, index) -> {
			columnNameByIndex.put(index, measureName);
			return true;
		});

		return columnNameByIndex;
	}
}
