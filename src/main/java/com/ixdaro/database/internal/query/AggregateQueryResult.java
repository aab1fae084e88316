package com.ixdaro.database.internal.query;

import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.ArrayRecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import lombok.Getter;

/**
 * Result of an {@link AggregateQuery}: the points (the dictionarized tuples of the group-by fields)
 * and their aggregates, with the dictionaries that decode the coordinates.
 */
public class AggregateQueryResult implements IAggregateQueryResult {

	/** The points and their aggregates. */
	@Getter
	private final PointAggregateStore pointAggregateStore;

	/** The aggregations of the query, in the order of the columns of the aggregates. */
	@Getter
	private final List<? extends IAggregatedElement> aggregatedElements;

	/** The dictionary of each group-by field, by alias. */
	private final Map<String, IDictionary<Object>> dictionaries;

	/** The format of the points. */
	@Getter
	private final ICoordinatesFormat coordinatesFormat;

	/**
	 * Creates a result.
	 *
	 * @param pointAggregateStore the points and their aggregates
	 * @param aggregatedElements the aggregations of the query
	 * @param dictionaries the dictionary of each group-by field, by alias
	 * @param coordinatesFormat the format of the points
	 */
	public AggregateQueryResult(
			final PointAggregateStore pointAggregateStore,
			final List<? extends IAggregatedElement> aggregatedElements,
			final Map<String, IDictionary<Object>> dictionaries,
			final ICoordinatesFormat coordinatesFormat) {
		// The store is kept as given, not copied, so merge writes into the same store that the
		// caller passed in.
		this.pointAggregateStore = pointAggregateStore;
		this.aggregatedElements = aggregatedElements;
		this.dictionaries = dictionaries;
		this.coordinatesFormat = coordinatesFormat;
	}

	@Override
	public IDictionary<Object> getDictionary(final String fieldName) {
		// Gives whatever the map holds for the alias. The cursor calls this with each field name
		// of the coordinates format.
		return this.dictionaries.get(fieldName);
	}

	/**
	 * Merges the other results into this one, which is returned: each point of another result is
	 * added to the points of this one if it is new (its aggregates are copied), or its aggregates are
	 * aggregated into those of the same point. The results must come from the same query, so that
	 * their coordinates are encoded by the same dictionaries.
	 */
	@Override
	public IAggregateQueryResult merge(final List<? extends IAggregateQueryResult> results) {
		// Merging writes into this result's own dictionary and store. The other results are only
		// read.
		final IFixedLengthIntegerArrayDictionary points = this.pointAggregateStore.getPoints();
		final IAggregateStore aggregates = this.pointAggregateStore.getAggregates();
		for (final IAggregateQueryResult result : results) {
			final IPointAggregateStore other = result.getPointAggregateStore();
			final IFixedLengthIntegerArrayDictionary otherPoints = other.getPoints();
			// One binding per other result pairs its aggregate columns with those of this store,
			// and it serves every row of that result.
			final IAggregateStoreBinding binding = aggregates.bindAggregates(other.getAggregates());
			final int otherSize = otherPoints.size();
			for (int row = 0; row < otherSize; row++) {
				// Taken before mapping: a returned row at or above it means map appended the
				// point. For example, with 5 points, a new point gets row 5.
				final int sizeBefore = points.size();
				// A new array for each point, since the dictionary may keep the given one.
				final int[] point = new int[points.getPointLength()];
				otherPoints.transferCoordinates(row, point);
				final int projectionRow = points.map(point);
				if (projectionRow >= sizeBefore) {
					// Room is made for the appended row, and copy sets its first aggregates, so
					// they are never combined with unset values.
					aggregates.ensureCapacity(projectionRow + 1);
					binding.copy(row, projectionRow);
				} else {
					binding.aggregate(row, projectionRow);
				}
			}
		}
		// Reported once per call, after every result is merged, with the final number of points,
		// even when the list is empty.
		this.pointAggregateStore.getResultTracker().contributeWithTotal(points.size());
		return this;
	}

	@Override
	public IAggregateCursor createCursor() {
		return new AggregateCursor();
	}

	/**
	 * Cursor over the points of this result, in the order of their rows. The point facet reads the
	 * decoded values of the group-by fields; the aggregate facet reads the columns of the aggregates.
	 */
	private final class AggregateCursor implements IAggregateCursor, IAggregateCursor.IAggregatedPointReader {

		/** Format of the point facet: the group-by fields, see {@link CoordinatesFormat}. */
		@Getter
		private final IRecordFormat pointFormat;

		/** Format of the aggregate facet: the columns of the aggregates. */
		@Getter
		private final IRecordFormat aggregateFormat;

		/** The values of the current point, read by {@link #pointReader}. */
		private final Object[] pointValues;

		/** The aggregates of the current point, read by {@link #aggregateReader}. */
		private final Object[] aggregateValues;

		@Getter
		private final IRecordReader pointReader;

		@Getter
		private final IRecordReader aggregateReader;

		/** The dictionary of each field of the points. */
		private final IDictionary<?>[] fieldDictionaries;

		/** Row of the current point. */
		private int row = -1;

		/**
		 * Dictionaries are resolved once, by the field names of the coordinates format, so the
		 * aliases must match the keys of the dictionary map.
		 */
		private AggregateCursor() {
			this.pointFormat = AggregateQueryResult.this.coordinatesFormat;
			final int fieldCount = this.pointFormat.getFieldCount();
			this.fieldDictionaries = new IDictionary<?>[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				this.fieldDictionaries[i] = getDictionary(this.pointFormat.getFieldName(i));
			}

			final IAggregateStore aggregates = AggregateQueryResult.this.pointAggregateStore.getAggregates();
			final int columnCount = aggregates.getColumnCount();
			final String[] columnNames = new String[columnCount];
			final int[] columnTypes = new int[columnCount];
			for (int c = 0; c < columnCount; c++) {
				columnNames[c] = aggregates.getColumnName(c);
				columnTypes[c] = aggregates.getType(c);
			}
			// Names and types are taken in column order, so field c of the aggregate reader is
			// column c of the store.
			this.aggregateFormat = new RecordFormat(columnNames, columnTypes);

			this.pointValues = new Object[fieldCount];
			this.aggregateValues = new Object[columnCount];
			// Both readers wrap arrays that next() overwrites in place, so they only ever show the
			// current point.
			this.pointReader = new ArrayRecordReader(this.pointValues, this.pointFormat);
			this.aggregateReader = new ArrayRecordReader(this.aggregateValues, this.aggregateFormat);
		}

		@Override
		public boolean next() {
			final IPointAggregateStore store = AggregateQueryResult.this.pointAggregateStore;
			final IFixedLengthIntegerArrayDictionary points = store.getPoints();
			// Row starts at -1, so the first call reads row 0. At the end, row is set to the size,
			// so later calls keep returning false.
			if (this.row + 1 >= points.size()) {
				this.row = points.size();
				return false;
			}
			this.row++;
			for (int i = 0; i < this.pointValues.length; i++) {
				this.pointValues[i] = this.fieldDictionaries[i].read(points.readCoordinate(this.row, i));
			}
			final IAggregateStore aggregates = store.getAggregates();
			for (int c = 0; c < this.aggregateValues.length; c++) {
				// Store and columns are fetched again on every move rather than cached.
				this.aggregateValues[c] = aggregates.getColumn(c).read(this.row);
			}
			return true;
		}

		@Override
		public Iterator<IAggregatedPointReader> iterator() {
			// Every element returned is this same cursor, so a value must be read before the
			// iterator moves on.
			return new Iterator<>() {

				/** Whether the cursor was moved to a point not yet returned. */
				private boolean ahead = false;

				/** Whether the cursor has a point at {@link #ahead}. */
				private boolean hasPoint = false;

				@Override
				public boolean hasNext() {
					// The cursor moves at most once between two next() calls, so repeated
					// hasNext() calls skip no point.
					if (!this.ahead) {
						this.hasPoint = AggregateCursor.this.next();
						this.ahead = true;
					}
					return this.hasPoint;
				}

				@Override
				public IAggregatedPointReader next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					// Cleared so the following hasNext() moves the cursor again.
					this.ahead = false;
					return AggregateCursor.this;
				}
			};
		}

		@Override
		public void close() {
			// Nothing to release: the cursor reads the result in memory.
		}
	}
}
