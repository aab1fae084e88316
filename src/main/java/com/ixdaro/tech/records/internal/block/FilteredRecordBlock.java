package com.ixdaro.tech.records.internal.block;

import com.ixdaro.tech.chunks.api.arrays.IArray;
import com.ixdaro.tech.chunks.api.arrays.IReadableArrayCursor;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.internal.cursor.impl.ReadableArrayCursor;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * {@link IRecordBlock} wrapping another {@link IRecordBlock} and reading / iterating only the records with indices
 * stored in a {@link TIntArrayList}
 *
 * @param <RecordT>
 * 		the class of the underlying records
 */
public class FilteredRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> {

	/**
	 * The original {@link IRecordBlock} that this object wraps
	 */
	protected final IRecordBlock<RecordT> records;

	/**
	 * Indices of the records to read (increasing order)
	 */
	protected final TIntArrayList validRecords;

	/**
	 * Factory method creating a filtered block that also exposes the {@link IColumnarTable} interface
	 *
	 * @param records
	 * 		a {@link IRecordBlock}
	 * @param validRecords
	 * 		Indices of the records to read (increasing order)
	 * @param <RecordT>
	 * 		the class of the underlying records
	 *
	 * @return a {@link FilteredRecordBlock}
	 */
	public static <RecordT extends IRecordReader> FilteredRecordBlock<RecordT> create(IRecordBlock<RecordT> records, TIntArrayList validRecords) {
		// The factory always returns the columnar variant, which casts nothing and relies on the
		// wrapped block being an IColumnarTable.
		return new FilteredColumnarRecordBlock<>(records, validRecords);
	}

	/**
	 * Constructor
	 *
	 * @param records
	 * 		a {@link IRecordBlock}
	 * @param validRecords
	 * 		Indices of the records to read (increasing order)
	 */
	protected FilteredRecordBlock(IRecordBlock<RecordT> records, TIntArrayList validRecords) {
		this.records = records;
		this.validRecords = validRecords;
	}

	@Override
	public int size() {
		return this.validRecords.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.records.getRecordFormat();
	}

	@Override
	public int getColumnCount() {
		return this.records.getColumnCount();
	}

	@Override
	public boolean isNull(int row, int column) {
		// A row in this view is a position in the valid-record list and is mapped to the
		// underlying index. getQuick does no bounds check, so a row must be below size().
		return this.records.isNull(this.validRecords.getQuick(row), column);
	}

	@Override
	public Object read(int row, int column) {
		return this.records.read(this.validRecords.getQuick(row), column);
	}


	@Override
	public boolean readBoolean(int row, int column) {
		return this.records.readBoolean(this.validRecords.getQuick(row), column);
	}

	@Override
	public int readInt(int row, int column) {
		return this.records.readInt(this.validRecords.getQuick(row), column);
	}

	@Override
	public long readLong(int row, int column) {
		return this.records.readLong(this.validRecords.getQuick(row), column);
	}

	@Override
	public double readDouble(int row, int column) {
		return this.records.readDouble(this.validRecords.getQuick(row), column);
	}

	@Override
	public float readFloat(int row, int column) {
		return this.records.readFloat(this.validRecords.getQuick(row), column);
	}

	@Override
	public Iterator<RecordT> iterator() {
		return new FilteredIterator();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * {@link Iterator} implementation for a {@link FilteredRecordBlock}
	 */
	protected class FilteredIterator implements Iterator<RecordT> {

		/** The base record iterator */
		protected final Iterator<RecordT> underlyingIt = FilteredRecordBlock.this.records.iterator();

		/** Position (index) in the underlying iterator. Ensured to be either
		 * <ul>
		 * <li> < the position where to go</li>
		 * <li> == the position where to go</li>
		 * </ul>
		 */
		protected int underlyingRecordIdx = -1;

		/** The index of the record to read in the filtered block */
		protected int validRecordIdx = -1;

		@Override
		public boolean hasNext() {
			final TIntArrayList validRecords = FilteredRecordBlock.this.validRecords;
			final int nextValidRecordIdx = this.validRecordIdx + 1;
			// Iteration stops at the first valid index that falls outside the underlying block,
			// even if later entries exist.
			return (nextValidRecordIdx < validRecords.size()
					&& validRecords.getQuick(nextValidRecordIdx) < FilteredRecordBlock.this.records.size());
		}

		@Override
		public RecordT next() {
			final Iterator<RecordT> underlyingIterator = this.underlyingIt;
			final TIntArrayList currentValidRecords = FilteredRecordBlock.this.validRecords;
			final int nextValidRecordIdx = ++this.validRecordIdx;
			if (nextValidRecordIdx >= currentValidRecords.size()) {
				// end of filtered iterator
				throw new NoSuchElementException();
			} else {

				// Indices must increase strictly. The underlying iterator only moves forward, so a
				// repeated or smaller index runs it to the end and throws.
				final int targetNextUnderlyingIdx = currentValidRecords.getQuick(nextValidRecordIdx);
				if (targetNextUnderlyingIdx >= FilteredRecordBlock.this.records.size()) {
					// index out of bounds error in the filtered record block
					// prevents further calls to underlyingIterator.next()
					// if an invalid index has already been reached
					throw new NoSuchElementException();
				}

				// advance in the underlying iterator
				while (underlyingIterator.hasNext()) {
					final RecordT rec = underlyingIterator.next();
					underlyingRecordIdx++;

					if (underlyingRecordIdx == targetNextUnderlyingIdx) {
						return rec;
					}

				}
				throw new IllegalStateException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is a read-only filtered view");
		}

	}

	@Override
	public boolean isImmutable() {
		// The view always reports itself immutable, while marking is passed through to the wrapped
		// block.
		return true;
	}

	@Override
	public void markImmutable() {
		this.records.markImmutable();
	}


	/**
	 * {@link FilteredRecordBlock} for a {@link IColumnarTable}
	 *
	 * @param <RecordT>
	 * 		the class of the underlying records
	 */
	protected static class FilteredColumnarRecordBlock<RecordT extends IRecordReader> extends FilteredRecordBlock<RecordT> implements IColumnarTable {

		/**
		 * The underlying table
		 */
		protected final IColumnarTable underlyingTable;

		/**
		 * Constructor
		 *
		 * @param records
		 * 		a {@link IRecordBlock}
		 * @param validRecords
		 * 		Indices of the records to read (increasing order)
		 */
		public FilteredColumnarRecordBlock(IRecordBlock<RecordT> records, TIntArrayList validRecords) {
			super(records, validRecords);
			// The same wrapped block is kept as a table so that column lookups bypass the record
			// API.
			this.underlyingTable = records;
		}

		@Override
		public List<String> getColumnNames() {
			return this.underlyingTable.getColumnNames();
		}

		@Override
		public int getColumnIndex(String columnName) {
			return this.underlyingTable.getColumnIndex(columnName);
		}

		@Override
		public IArray getColumn(int columnIndex) {
			// Each call wraps a fresh view of the underlying column. Position p reads underlying
			// position validRecords[p].
			return new FilteredArray(this.underlyingTable.getColumn(columnIndex));
		}

		@Override
		public boolean equals(Object other) {
			return super.equals(other);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		/**
		 * {@link IArray} decorating a base {@link IArray} with a list of valid positions.
		 */
		protected class FilteredArray implements IArray {

			/**
			 * The inner {@link IArray}
			 */
			protected final IArray underlyingArray;

			/**
			 * Constructor
			 *
			 * @param array
			 * 		the underlying array
			 */
			public FilteredArray(final IArray array) {
				this.underlyingArray = array;
			}

			@Override
			public boolean isNull(int position) {
				// get is the bounds-checked accessor, unlike the getQuick used in the row-based
				// reads above.
				return this.underlyingArray.isNull(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public Object read(int position) {
				return this.underlyingArray.read(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public boolean readBoolean(int position) {
				return this.underlyingArray.readBoolean(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public int readInt(int position) {
				return this.underlyingArray.readInt(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public long readLong(int position) {
				return this.underlyingArray.readLong(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public double readDouble(int position) {
				return this.underlyingArray.readDouble(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public float readFloat(int position) {
				return this.underlyingArray.readFloat(FilteredRecordBlock.FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public IReadableArrayCursor createArrayCursor() {
				return new ReadableArrayCursor(this) {
					@Override
					public void moveToPosition(int position) {
						// The cursor reads through this view, which already translates each
						// position through the valid-record list.
						super.moveToPosition(position);
					}
				};
			}

		}

	}

}
