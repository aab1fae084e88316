package com.ixdaro.activepivot.core.impl.private_.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IReadableArrayCursor;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableArrayCursor;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleTimestamp;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IColumnarTable} aimed at providing contributions / measures that are
 * stored in an instance of {@link IRecordBlock}.
 * <p>
 * Instances can also handle dictionarized fields if an instance of {@link IDictionary} is provided for
 * them.
 *
 */
public class RecordBlockMeasureStore implements IColumnarTable {

	/** The underlying {@link IRecordBlock}. */
	protected final IRecordBlock<?> underlying;
	/** The timestamp column. */
	protected final ChunkSingleTimestamp timestampColumn;
	/** The index of the timestamp column. */
	protected int timestampIndex;
	/**
	 * The index of the columns in this store, indexed by field name in the {@link IRecordFormat
	 * underlying record format}.
	 */
	protected final Map<String, Integer> columnIndexes;
	/** The columns that hold the values at the index provided by {@link #columnIndexes}. */
	protected final IArray[] columns;

	/**
	 * Constructor.
	 *
	 * @param underlying the {@link IRecordBlock} stored in this.
	 * @param timestamp timestamp for all leaves.
	 * @param measures array of measures from which the field names are inferred as the underlying
	 *          format is not always filled with all the measure names.
	 * @param dictionaries the dictionaries for the fields that need to be dictionarized. Use empty map
	 *          if no dictionarization needed.
	 */
	public RecordBlockMeasureStore(final IRecordBlock<?> underlying,
			final ITimestamp timestamp,
			final IAggregatedMeasure[] measures,
			final Map<String, IDictionary<Object>> dictionaries) {
		this.underlying = underlying;

		// We initialise the columns
		// NOTE: Hardcoding the timestamp index here :-(
		this.columnIndexes = new HashMap<>(measures.length + 1);
		// Columns are numbered by first appearance of each field name across the measures, so a
		// field shared by several measures gets one column. For measures with fields [a, b] and
		// [b, c], indexes are a=0, b=1, c=2.
		int pos = 0;
		for (final IAggregatedMeasure measure : measures) {
			for (final String fieldName : measure.getFieldNames()) {
				// if the fieldName is already associated to a column index, do nothing.
				if (null == this.columnIndexes.putIfAbsent(fieldName, pos)) {
					// Increase index only if insertion through putIfAbsent succeeded.
					pos++;
				}
			}
		}
		// Add the timestamp columns at the end of the array
		this.timestampColumn = createTimeStampColumn(timestamp);
		// The timestamp column always takes the index right after the last field column, so the
		// column array has one slot per distinct field plus one.
		this.timestampIndex = pos;
		// A measure field named "update" would be overwritten here by the timestamp index, leaving
		// its earlier slot without a map entry.
		this.columnIndexes.put("update", this.timestampIndex);

		// The columns that are being managed
		this.columns = createColumns(this.columnIndexes, this.underlying, dictionaries);
	}

	/**
	 * Creates the columns for this view.
	 * <p>
	 * These implementations will use a dictionary if the provided map of dictionaries has an entry for
	 * the associated field name.
	 *
	 * @param columnIndexes the index of the columns in this store, indexed by field name.
	 * @param underlying the {@link IRecordBlock} that backs this view.
	 * @param dictionaries the map of dictionaries for some of the columns created. Can be empty but
	 *          not null.
	 * @return the array of columns themselves.
	 */
	@SuppressWarnings("unchecked")
	protected IArray[] createColumns(final Map<String, Integer> columnIndexes,
			final IRecordBlock<?> underlying,
			final Map<String, IDictionary<Object>> dictionaries) {

		// The array is sized from the map, so the index assigned to each distinct field must be
		// below the map's size.
		final IArray[] columnArray = new IArray[columnIndexes.size()];

		// Format of the underlying records
		final IRecordFormat recordFormat = underlying.getRecordFormat();

		// We fill the columns
		for (final Map.Entry<String, Integer> entry : columnIndexes.entrySet()) {
			final String fieldName = entry.getKey();
			final Integer fieldIndexInMeasureStore = entry.getValue();
			// Each index appears once in the map, so this check only skips slots already filled
			// earlier in this loop.
			if (columnArray[fieldIndexInMeasureStore] != null) {
				// column already instantiated, there are several measures with the same field.
				continue;
			}
			// Measure store indexes and record format indexes are kept apart: the first places the
			// column in this store, the second is where the column reads in the record block.
			final int fieldIndex = recordFormat.getFieldIndex(fieldName);

			// Membership, not a null value, decides dictionarization; a key mapped to null would
			// still build a dictionarized column.
			if (dictionaries.containsKey(fieldName)) {
				final IDictionary<Object> dictionary = dictionaries.get(fieldName);
				columnArray[fieldIndexInMeasureStore] =
						new RecordBlockMeasureStoreDictionarizedColumn(fieldIndex, dictionary);
			} else {
				// Plain columns pass reads straight to the record block with no decoding.
				columnArray[fieldIndexInMeasureStore] = new RecordBlockMeasureStoreColumn(fieldIndex);
			}
		}
		// we add the timestamp column.
		columnArray[this.timestampIndex] = this.timestampColumn;

		return columnArray;
	}

	@Override
	public int getColumnCount() {
		return this.columns.length;
	}

	@Override
	public IArray getColumn(final int columnIndex) {
		return this.columns[columnIndex];
	}

	@Override
	public boolean isNull(final int row, final int column) {
		return this.columns[column].isNull(row);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.columns[column].read(row);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.columns[column].readBoolean(row);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.columns[column].readInt(row);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.columns[column].readLong(row);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.columns[column].readDouble(row);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.columns[column].readFloat(row);
	}

	@Override
	public List<String> getColumnNames() {
		return new ArrayList<>(this.columnIndexes.keySet());
	}

	@Override
	public int getColumnIndex(final String columnName) {
		// Unknown column names make the null Integer unbox and throw NullPointerException instead
		// of returning a sentinel.
		return this.columnIndexes.get(columnName);
	}

	/**
	 * Creates the {@link ChunkSingleTimestamp} that will be used for timestamps on the leaves.
	 *
	 * @param timestampToUse timestamp for all leaves.
	 * @return An implementation of {@link ChunkSingleTimestamp}.
	 */
	protected ChunkSingleTimestamp createTimeStampColumn(final ITimestamp timestampToUse) {
		return new ChunkSingleTimestamp(timestampToUse);
	}

	/**
	 * Implementation of {@link IArray} that relies on an underlying {@link IRecordBlock} to get its
	 * values.
	 *
	 */
	protected class RecordBlockMeasureStoreColumn implements IArray {

		/** The index in the {@link IRecordBlock} underlying that holds the values for this column. */
		protected final int columnIndex;

		/**
		 * Constructor.
		 *
		 * @param index the index in the underlying {@link IRecordBlock} that holds the values for this
		 *          column.
		 */
		public RecordBlockMeasureStoreColumn(final int index) {
			this.columnIndex = index;
		}

		@Override
		public boolean isNull(final int position) {
			// All reads go through the enclosing store's record block, so a column stays tied to
			// the store that built it.
			return RecordBlockMeasureStore.this.underlying.isNull(position, this.columnIndex);
		}

		@Override
		public Object read(final int position) {
			return RecordBlockMeasureStore.this.underlying.read(position, this.columnIndex);
		}

		@Override
		public boolean readBoolean(final int position) {
			return RecordBlockMeasureStore.this.underlying.readBoolean(position, this.columnIndex);
		}

		@Override
		public int readInt(final int position) {
			return RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
		}

		@Override
		public long readLong(final int position) {
			return RecordBlockMeasureStore.this.underlying.readLong(position, this.columnIndex);
		}

		@Override
		public double readDouble(final int position) {
			return RecordBlockMeasureStore.this.underlying.readDouble(position, this.columnIndex);
		}

		@Override
		public float readFloat(final int position) {
			return RecordBlockMeasureStore.this.underlying.readFloat(position, this.columnIndex);
		}

		@Override
		public IReadableArrayCursor createArrayCursor() {
			return new ReadableArrayCursor(this);
		}

	}

	/**
	 * A {@link IArray column} for dictionarized measures.
	 */
	protected class RecordBlockMeasureStoreDictionarizedColumn implements IArray {

		/** The index in the {@link IRecordBlock} underlying that holds the values for this column. */
		protected final int columnIndex;
		/**
		 * The dictionary to use that will give the actual value for the encoded value stored in the
		 * underlying {@link IRecordBlock}.
		 */
		protected final IDictionary<?> underlyingDictionary;

		/**
		 * Constructor.
		 *
		 * @param columnIndex The index in the {@link IRecordBlock} underlying that holds the values for
		 *          this column
		 * @param underlyingDictionary The dictionary to use that will give the actual value for the
		 *          encoded value stored in the underlying {@link IRecordBlock}.
		 */
		public RecordBlockMeasureStoreDictionarizedColumn(final int columnIndex,
				final IDictionary<?> underlyingDictionary) {
			this.columnIndex = columnIndex;
			this.underlyingDictionary = underlyingDictionary;
		}

		@Override
		public boolean isNull(final int position) {
			// The record block holds a dictionary position as an int; nullness is decided on the
			// decoded value, not on the stored int.
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			return this.underlyingDictionary.read(positionInDictionary) == null;
		}

		@Override
		public Object read(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			return this.underlyingDictionary.read(positionInDictionary);
		}

		@Override
		public boolean readBoolean(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			// Decoded values are cast, so a null or a value of another type throws at read time
			// instead of yielding a default.
			return (Boolean) this.underlyingDictionary.read(positionInDictionary);
		}

		@Override
		public int readInt(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			// Numeric reads accept any Number the dictionary holds and narrow it, so a long value
			// read as int may lose its upper bits.
			return ((Number) this.underlyingDictionary.read(positionInDictionary)).intValue();
		}

		@Override
		public long readLong(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			return ((Number) this.underlyingDictionary.read(positionInDictionary)).longValue();
		}

		@Override
		public double readDouble(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			return ((Number) this.underlyingDictionary.read(positionInDictionary)).doubleValue();
		}

		@Override
		public float readFloat(final int position) {
			final int positionInDictionary = RecordBlockMeasureStore.this.underlying.readInt(position, this.columnIndex);
			return ((Number) this.underlyingDictionary.read(positionInDictionary)).floatValue();
		}

		@Override
		public IReadableArrayCursor createArrayCursor() {
			return new ReadableArrayCursor(this);
		}

	}

}
