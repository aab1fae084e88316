package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.query.AggregateQueryResult;
import com.ixdaro.database.internal.query.JitPointAggregator;
import com.ixdaro.database.internal.query.PointIndexedRecordBlock;
import com.ixdaro.database.internal.query.ResultToPointAggregateStoreConversionUtil;
import com.ixdaro.database.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.internal.query.resolution.IResultModel;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.block.ChunkSetRecordBlock;
import com.ixdaro.tech.records.internal.cursor.RecordArrayCursor;
import com.ixdaro.tech.records.internal.impl.ArrayRecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import lombok.Value;

/**
 * Runs the plans of queries on the rows of a version of the database.
 */
final class QueryExecution {

	/** The prefix of the columns holding the coordinates of the points, in the rows aggregated. */
	private static final String POINT_COLUMN_PREFIX = "\u0000point.";

	private QueryExecution() {}

	/**
	 * Calls a visitor on the rows of the base table of a plan that satisfy its condition, in row
	 * order, until the visitor asks to stop.
	 *
	 * @param version the version read
	 * @param plan the plan
	 * @param parameters the values of the parameters of the condition
	 * @param deadline when the query times out
	 * @param visitor the visitor, returning {@code false} to stop
	 */
	static void scan(
			final DatabaseVersion version,
			final QueryPlan plan,
			final Map<String, Object> parameters,
			final Deadline deadline,
			final Predicate<RowReader> visitor) {
		final RowCondition.Test test = plan.condition.bind(parameters);
		final RowReader reader = new RowReader(version.tables(), plan.baseTable);
		final int[] rows = rows(reader.base);
		for (final int row : rows) {
			deadline.check();
			reader.moveTo(row);
			if (test.test(reader) && !visitor.test(reader)) {
				return;
			}
		}
	}

	private static int[] rows(final TableVersion table) {
		final int[] rows = new int[table.size];
		final int[] index = {0};
		table.forEachRow(row -> rows[index[0]++] = row);
		return rows;
	}

	/**
	 * Reads the selected fields of the rows satisfying the condition of a plan.
	 *
	 * @param version the version read
	 * @param plan the plan
	 * @param parameters the values of the parameters of the condition
	 * @param dictionarized whether the dictionarized fields are read as positions in their
	 *     dictionaries
	 * @param limit the maximal number of rows, 0 for no limit
	 * @param deadline when the query times out
	 * @return the values of the rows
	 */
	static List<Object[]> list(
			final DatabaseVersion version,
			final QueryPlan plan,
			final Map<String, Object> parameters,
			final boolean dictionarized,
			final int limit,
			final Deadline deadline) {
		final List<Object[]> rows = new ArrayList<>();
		scan(version, plan, parameters, deadline, reader -> {
			rows.add(plan.read(reader, dictionarized));
			return limit <= 0 || rows.size() < limit;
		});
		return rows;
	}

	/**
	 * @param format the format of the records
	 * @param rows the values of the records
	 * @return a cursor on the records
	 */
	static ICursor cursor(final IRecordFormat format, final List<Object[]> rows) {
		return new RecordArrayCursor(
				format,
				rows.stream().map(values -> new ArrayRecordReader(values, format)).toArray(IRecordReader[]::new));
	}

	/**
	 * Splits rows into the partitions of a partitioning, computed on their dictionarized values.
	 *
	 * @param partitioning the partitioning, on the fields of the rows
	 * @param format the dictionarized format of the rows
	 * @param dictionarizedRows the dictionarized values of the rows
	 * @param rows the rows to split, in the same order
	 * @return the rows of each partition holding some, by partition id
	 */
	static TreeMap<Integer, List<Object[]>> partition(
			final IPartitioning partitioning,
			final IRecordFormat format,
			final List<Object[]> dictionarizedRows,
			final List<Object[]> rows) {
		final TreeMap<Integer, List<Object[]>> partitions = new TreeMap<>();
		for (int i = 0; i < rows.size(); i++) {
			final int partition = partitioning.getPartitionId(new ArrayRecordReader(dictionarizedRows.get(i), format));
			partitions.computeIfAbsent(partition, p -> new ArrayList<>()).add(rows.get(i));
		}
		return partitions;
	}

	/**
	 * Aggregates the rows satisfying the condition of a plan by the group-by fields of the plan, in
	 * the partitions of a partitioning of these fields.
	 *
	 * @param version the version read
	 * @param plan the plan
	 * @param aggregations the aggregations
	 * @param chunkSize the size of the chunks of the aggregates
	 * @param parameters the values of the parameters of the condition
	 * @param partitioning the partitioning of the results, on the group-by fields
	 * @param trackers the trackers of the sizes of the results
	 * @param deadline when the query times out
	 * @return the result of each partition holding some points, by partition id
	 */
	static TreeMap<Integer, AggregateQueryResult> aggregate(
			final DatabaseVersion version,
			final QueryPlan plan,
			final List<? extends IAggregatedElement> aggregations,
			final int chunkSize,
			final Map<String, Object> parameters,
			final IPartitioning partitioning,
			final Supplier<IRetrievalResultTracker> trackers,
			final Deadline deadline) {
		final ResultModel model = ResultModel.create(plan, aggregations);
		final IRecordFormat format = aggregatedRowFormat(plan);
		final int pointLength = plan.fields.length;
		final int[] coordinates = IntStream.range(0, pointLength).toArray();
		final List<ResolvedField> inputs = List.copyOf(plan.measureInputs.values());
		final TreeMap<Integer, PartitionAggregation> partitions = new TreeMap<>();
		scan(version, plan, parameters, deadline, reader -> {
			final int[] point = new int[pointLength];
			for (int i = 0; i < pointLength; i++) {
				point[i] = RowReader.positionOf(model.selectionFields.get(i).getDictionary(), reader.read(plan.fields[i]));
			}
			final int partition =
					partitioning.getPartitionId(new ResultToPointAggregateStoreConversionUtil.IntArrayReader(point));
			partitions
					.computeIfAbsent(partition, p -> new PartitionAggregation(model, format, coordinates, chunkSize, trackers))
					.add(point, reader, inputs);
			return true;
		});
		final TreeMap<Integer, AggregateQueryResult> results = new TreeMap<>();
		partitions.forEach((partition, aggregation) -> results.put(partition, aggregation.finish()));
		return results;
	}

	/**
	 * @param plan the plan of an aggregate query
	 * @param aggregations its aggregations
	 * @param chunkSize the size of the chunks of the aggregates
	 * @param trackers the trackers of the sizes of the results
	 * @return a result without points
	 */
	static AggregateQueryResult emptyResult(
			final QueryPlan plan,
			final List<? extends IAggregatedElement> aggregations,
			final int chunkSize,
			final Supplier<IRetrievalResultTracker> trackers) {
		return ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(
				ResultModel.create(plan, aggregations), chunkSize, trackers);
	}

	/**
	 * The format of the rows given to the aggregations: the coordinates of the point of each row,
	 * then the input fields of the aggregations, named by their expressions.
	 */
	private static IRecordFormat aggregatedRowFormat(final QueryPlan plan) {
		final int pointLength = plan.fields.length;
		final List<String> names = new ArrayList<>();
		final List<Integer> types = new ArrayList<>();
		for (int i = 0; i < pointLength; i++) {
			names.add(POINT_COLUMN_PREFIX + i);
			types.add(Types.TYPE_INT);
		}
		plan.measureInputs.forEach((expression, field) -> {
			names.add(expression);
			types.add(field.field.getType().getUndictionarizedDataType());
		});
		return new RecordFormat(names.toArray(String[]::new), types.stream().mapToInt(Integer::intValue).toArray());
	}

	/** The aggregation of the rows of a partition, by blocks of rows. */
	private static final class PartitionAggregation {

		private final AggregateQueryResult result;

		private final ChunkSetRecordBlock block;

		private final JitPointAggregator aggregator;

		private int filled;

		PartitionAggregation(
				final ResultModel model,
				final IRecordFormat format,
				final int[] coordinates,
				final int chunkSize,
				final Supplier<IRetrievalResultTracker> trackers) {
			this.result = ResultToPointAggregateStoreConversionUtil.createNewAggregateQueryResult(model, chunkSize, trackers);
			this.block = new ChunkSetRecordBlock(format, JitPointAggregator.BLOCK_SIZE);
			this.aggregator = new JitPointAggregator(
					new PointIndexedRecordBlock(this.block, coordinates),
					this.result.getPointAggregateStore(),
					coordinates);
		}

		void add(final int[] point, final RowReader reader, final List<ResolvedField> inputs) {
			final int row = this.filled;
			for (int i = 0; i < point.length; i++) {
				this.block.writeInt(row, i, point[i]);
			}
			for (int i = 0; i < inputs.size(); i++) {
				this.block.write(row, point.length + i, reader.read(inputs.get(i)));
			}
			this.block.writeComplete(row);
			this.filled++;
			if (this.filled == JitPointAggregator.BLOCK_SIZE) {
				flush();
			}
		}

		private void flush() {
			this.aggregator.aggregateRows(0, this.filled);
			this.block.clear();
			this.filled = 0;
			this.result.getPointAggregateStore().getResultTracker()
					.contributeWithTotal(this.result.getPointAggregateStore().getPoints().size());
		}

		AggregateQueryResult finish() {
			if (this.filled > 0) {
				flush();
			}
			return this.result;
		}
	}

	/** The model of the results of an aggregate query: its group-by fields and aggregations. */
	@Value
	static class ResultModel implements IResultModel<SelectionField, AggregatedElement> {

		List<SelectionField> selectionFields;

		List<AggregatedElement> aggregatedElements;

		/**
		 * The group-by fields keep the dictionaries of the dictionarized fields; the others get a
		 * dictionary for this query, shared by the results of all its partitions.
		 */
		static ResultModel create(final QueryPlan plan, final List<? extends IAggregatedElement> aggregations) {
			final List<SelectionField> fields = new ArrayList<>();
			final IRecordFormat format = plan.format.getPlainRecordFormat();
			for (int i = 0; i < plan.fields.length; i++) {
				final ResolvedField field = plan.fields[i];
				fields.add(new SelectionField(
						format.getFieldName(i),
						field.field.getType(),
						field.dictionary != null ? field.dictionary : new Dictionary<>()));
			}
			return new ResultModel(fields, aggregations.stream().map(a -> new AggregatedElement(a)).toList());
		}
	}

	/** A group-by field of an aggregate query. */
	@Value
	static class SelectionField implements IResolvedSelectionField {
		String fieldAlias;
		IFieldType type;
		IWritableDictionary<Object> dictionary;
	}

	/** An aggregation of an aggregate query. */
	@Value
	static class AggregatedElement implements IResolvedAggregatedElement {
		IAggregatedElement aggregatedElement;
	}

	/** When a query times out. */
	static final class Deadline {

		/** No time limit. */
		static final Deadline NONE = new Deadline(null);

		private final Duration timeout;

		private final long endNanos;

		private Deadline(final Duration timeout) {
			this.timeout = timeout;
			this.endNanos = timeout == null ? Long.MAX_VALUE : System.nanoTime() + timeout.toNanos();
		}

		/**
		 * @param timeout the time left to the query, {@code null} for no limit
		 * @return the deadline, from now
		 */
		static Deadline after(final Duration timeout) {
			return timeout == null ? NONE : new Deadline(timeout);
		}

		/**
		 * @throws TimedOut if the deadline is passed
		 */
		void check() {
			if (this.timeout != null && System.nanoTime() > this.endNanos) {
				throw new TimedOut(new TimeoutException("The query timed out after " + this.timeout + "."));
			}
		}
	}

	/** Carries the {@link TimeoutException} of a query out of the scan of its rows. */
	static final class TimedOut extends RuntimeException {

		private static final long serialVersionUID = 1L;

		TimedOut(final TimeoutException cause) {
			super(cause.getMessage(), cause);
		}

		/** @return the timeout */
		TimeoutException timeout() {
			return (TimeoutException) getCause();
		}
	}
}
