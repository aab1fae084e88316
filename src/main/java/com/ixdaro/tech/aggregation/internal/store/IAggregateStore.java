package com.ixdaro.tech.aggregation.internal.store;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.IGenericAggregation;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IColumnarTable;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.records.api.ITypedColumnarTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link IAggregateStore} is a table enabling aggregation operations.
 */
public interface IAggregateStore extends IWritableTable, ITypedColumnarTable, Serializable {

	/**
	 * Name of the pseudo field that provides the number of contributors aggregated in a row.
	 */
	String COUNT_PSEUDO_FIELD = "contributors";
	/**
	 * Name of the aggregation corresponding to {@link #COUNT_PSEUDO_FIELD}.
	 */
	String COUNT_AGGREGATION = "contributors.COUNT";

	/**
	 * Name of the pseudo field that provides the timestamp of a change of an aggregated row.
	 */
	String TIMESTAMP_PSEUDO_FIELD = "update";
	/**
	 * Name of the aggregation corresponding to {@link #TIMESTAMP_PSEUDO_FIELD}.
	 */
	String TIMESTAMP_AGGREGATION = "update.TIMESTAMP";

	/**
	 * @param element An aggregated element
	 * @return true if this aggregated is native, i.e. one of:
	 *
	 * <ul>
	 * <li>{@link #COUNT_AGGREGATION}: the number of elements contributing to an aggregate, or
	 * <li>{@link #TIMESTAMP_AGGREGATION}: the version when an aggregate was last updated.
	 * </ul>
	 */
	static boolean isNativeAggregation(final IAggregatedElement element) {
		// Matching is by full aggregation name, so only "contributors.COUNT" and
		// "update.TIMESTAMP" qualify, not the bare pseudo field names.
		final String name = element.getName();
		return COUNT_AGGREGATION.equals(name) || TIMESTAMP_AGGREGATION.equals(name);
	}

	/**
	 * @return true if the store is transient, false otherwise.
	 */
	boolean isTransient();

	@Override
	IColumn<?> getColumn(int columnIndex);

	@Override
	int getColumnIndex(String columnName);

	@Override
	List<String> getColumnNames();

	/**
	 * The column name of the given column is the aggregation alias on the indexed field of the indexed aggregation.
	 *
	 * @param columnIndex Column index
	 * @return The column name of the given column.
	 */
	String getColumnName(final int columnIndex);

	/** {@inheritDoc} */
	@Override
	int getColumnCount();

	/**
	 * @param columnIndex Column index
	 * @return Input field names to be aggregated
	 */
	String[] getColumnInputFieldNames(int columnIndex);

	/**
	 * @return A map of column names to generic aggregations.
	 */
	Map<String, IGenericAggregation> getColumnNamesAndAggregations();

	/**
	 * Index of the column holding contributor counts; the empty store returns -1 when there is
	 * none.
	 */
	int getCountColumnIndex();

	/**
	 * @param row The identifier of the row
	 * @return The number of points aggregated by the row
	 */
	long count(final int row);

	/**
	 * @return Size of each chunk, {@code 0} when there is no chunk.
	 */
	int getChunkSize();

	/**
	 * Number of rows the store can hold without growing; 0 for the empty store.
	 */
	int capacity();

	/**
	 * Grows the store to hold at least the given number of rows and returns the resulting
	 * capacity; the empty store throws instead.
	 */
	int ensureCapacity(int capacity);

	/**
	 * @return The names of the available measures.
	 */
	Set<String> getAvailableMeasures();

	/**
	 * @param isTransient The transient attribute of the store
	 * @return A new {@link IAggregateStore} with the same combination of aggregate providers, agg reducers and input fields.
	 */
	IAggregateStore spawn(final boolean isTransient);

	/**
	 * Creates a new aggregate store with the same columns.
	 *
	 * @param chunkSize    The size of the underlying point store chunks
	 * @param isTransient  Whether the aggregate store is transient
	 * @return A new instance on an aggregate store
	 */
	IAggregateStore spawn(final int chunkSize, final boolean isTransient);

	/**
	 * Creates a new aggregate store containing only the aggregated columns which names where input as parameters.
	 *
	 * @param selectedColumns the names of the columns to be selected for the return store
	 * @return a new aggregate store with only the selected columns
	 */
	IAggregateStore filterByName(final Collection<String> selectedColumns);

	/**
	 * Binds the aggregate store against the aggregate provider sink and the given source.
	 * The sink and the given source must therefore have the same size.
	 *
	 * @param source       The source to bind against
	 * @param count        The expected number of elements that will be bound
	 * @return The aggregation binding that can aggregate source elements in the aggregate provider row defined by the cursor operations
	 */
	IAggregationBinding bindSource(IPositionalReader source, int count);

	/**
	 * @param source Source to bind, must contain at least as many elements as this store
	 * @return The store binding corresponding to the binding of every pair of columns between the sources, with the same indexes.
	 */
	IAggregateStoreBinding bindSource(IColumnarTable source);

	/**
	 * Binds the aggregate store to an aggregate source.
	 *
	 * @param aggregateSource An aggregate source available by position
	 * @param count    Cardinality of the aggregate source
	 * @return The aggregation binding that can combine source elements
	 */
	IAggregationBinding bindAggregates(IPositionalReader aggregateSource, int count);

	/**
	 * Aggregates the given aggregates in this aggregate store.
	 * The given aggregates must contain exactly the same fields as this aggregate store.
	 *
	 * @param aggregateStore An aggregate store, must have the exact same fields as this store
	 * @throws IllegalArgumentException if the given aggregate store is not "compatible" with this aggregate store
	 * @return The aggregation binding that can combine source elements
	 */
	IAggregateStoreBinding bindAggregates(IColumnarTable aggregateStore) throws IllegalArgumentException;

	/**
	 * Similar to {@link #bindAggregates(IColumnarTable)} but
	 * without checking if the input aggregate store is compatible
	 * and also including the count column in the bindings. See {@link #partialBindAggregates(IAggregateStore, boolean)}.
	 *
	 * @param aggregateStore to bind to the current store, must have the field names and reducers in common with this store
	 * @return the aggregation binding, ignoring all the measures that were not in the source aggregate store
	 */
	default IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore) {
		// Delegates with the count column included, so the count is aggregated along with the
		// measures.
		return partialBindAggregates(aggregateStore, true);
	}

	/**
	 * Similar to {@link #bindAggregates(IColumnarTable)} but
	 * without checking if the input aggregate store is compatible.
	 *
	 * @param aggregateStore to bind to the current store, must have the field names and reducers in common with this store
	 * @param countIncluded whether the count column is included in the bindings
	 * @return the aggregation binding, ignoring all the measures that were not in the source aggregate store
	 */
	IAggregateStoreBinding partialBindAggregates(final IAggregateStore aggregateStore, final boolean countIncluded);


	/**
	 * Merge various aggregate store into one
	 *
	 * @return The aggregate store
	 */
	IAggregateStore combineWith(final IAggregateStore[] otherStores, final int[][] otherToThisPointIndexes, final List<String> combinedAggregationKeys, final int combinedColumnsSize, final boolean aggregateDuplicateAggregates);

	/**
	 * Clears the given measure
	 *
	 * @param measureName Name of the measure to clear
	 * @return true if the clear operation was successful
	 */
	boolean clearMeasure(final String measureName);

	/**
	 * @return A deep copy of this store.
	 */
	IAggregateStore deepCopy();
}
