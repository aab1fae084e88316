package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Cursor over a two sided view of points and their corresponding aggregated measures.
 *
 * <p>It has two facets: its point facet and its aggregate facet.
 *
 * <p>The point facet contains all the selection fields from the corresponding {@link
 * AggregateQuery}.
 *
 * <p>The aggregate facet contains all the aggregated elements from the corresponding
 * {@link AggregateQuery}.
 *
 * <p>An {@link IAggregateCursor} is {@link Iterable}, each iteration provides an {@link
 * IAggregatedPointReader} which enables reading the current point and aggregate facets.
 *
 * <p>Alternatively, the point facet and/or the aggregate facet can be read separately.
 *
 * <p>To separately read the point facet of the current {@link IAggregateCursor} state you can:
 *
 * <pre><code>
 *   while(cursor.next()){
 *     IRecordReader record = cursor.getPointReader();
 *   }
 * </code></pre>
 *
 * To separately read the aggregate facet of the current cursor state the process is quite similar:
 *
 * <pre><code>
 *   while(cursor.next()){
 *     IRecordReader record = cursor.getAggregateReader();
 *   }
 * </code></pre>
 *
 * To read both point and aggregate facet, merely iterate using the cursor as a for-each loop:
 *
 * <pre><code>
 *   IAggregateCursor aggregateCursor = ...
 *
 *   for(IAggregatedPointReader reader : aggregateCursor){
 *     IRecordReader pointReader = reader.getPointReader();
 *     IRecordReader aggregatesReader = reader.getAggregateReader();
 *   }
 * </code></pre>
 *
 * @see IAggregateQueryResult#createCursor()
 */
@NotThreadSafe
public interface IAggregateCursor extends Iterable<IAggregateCursor.IAggregatedPointReader>, AutoCloseable {

	/**
	 * Returns the format of the point reader facet of this cursor.
	 *
	 * @return The format of the point reader facet of this cursor.
	 */
	IRecordFormat getPointFormat();

	/**
	 * Returns the format of the aggregate reader facet of this cursor.
	 *
	 * @return The format of the aggregate reader facet of this cursor.
	 */
	IRecordFormat getAggregateFormat();

	/**
	 * Moves the cursor to the next element.
	 *
	 * @return {@code True} to indicate that the cursor is still on a valid element, {@code false} if there are no further elements to
	 * iterate over.
	 */
	boolean next();

	/**
	 * If the cursor's current {@link #next()} returned {@code true}, this method returns the point reader of the current point.
	 *
	 * @return A reader over the current point of the {@link IAggregateCursor}. The returned {@link IRecordReader} is valid only as long as the
	 * cursor remains on the current point. Therefore, the reader should be used before calling the next method from the cursor.
	 */
	IRecordReader getPointReader();

	/**
	 * If the cursor's current {@link #next()} returned {@code true}, this method returns the {@link IRecordReader} of the aggregates of the current point.
	 *
	 * @return A reader over the current view of the cursor. The returned {@link IRecordReader} is valid only as long as the cursor remains on the
	 * current point. Therefore, the reader should be used before calling the next method from the cursor.
	 */
	IRecordReader getAggregateReader();

	/**
	 * Each element handed out reads the cursor's current point, so it is only valid until the next
	 * step.
	 */
	@Override
	Iterator<IAggregatedPointReader> iterator();

	/**
	 * Close the cursor to free any resources.
	 */
	@Override
	void close();

	/**
	 * Readers used to read the point and aggregates of an {@link IAggregateCursor}.
	 */
	interface IAggregatedPointReader {
		/**
		 * Returns the point reader for the current point in this cursor. The returned {@link IRecordReader} is valid only as long as the cursor remains
		 * on the current point.
		 *
		 * @return The point reader for the current point in this cursor.
		 */
		IRecordReader getPointReader();

		/**
		 * Returns the aggregate reader for the current aggregate in this cursor. The returned {@link IRecordReader} is valid only as long as the cursor
		 * remains on the current point.
		 *
		 * @return The aggregate reader for the current aggregate in this cursor.
		 */
		IRecordReader getAggregateReader();
	}
}
