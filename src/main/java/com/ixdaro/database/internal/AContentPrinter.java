/*
 * Renders database tables and per-table partition statistics as text tables built with
 * TableBuilder, then writes each one as a single INFO message. Subclasses supply the database
 * version to read and the text for a per-field index row. Schema, query runner, query manager and
 * epoch id all come from that version. printTables prints each schema table separately, and the
 * static table-size printer needs only a statistics query runner and an epoch id, so it works
 * without an instance.
 */
package com.ixdaro.database.internal;

import com.ixdaro.database.api.DatabasePrinter;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.internal.query.IInternalListQueryBuilder;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.ITableBuilder.Orientation;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.CursorPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class AContentPrinter implements IContentPrinter {

	/**
	 * Shared by the instance and static printers; it is named after DatabasePrinter, so that
	 * logger's level and handlers control this output.
	 */
	private static final Logger LOGGER = Logger.getLogger(DatabasePrinter.class.getName());

	protected abstract IInternalDatabaseVersion databaseVersion();

	/**
	 * Returns the text for the third header row of the field at fieldIndex; the extra line-number
	 * column gets an empty string instead of a call.
	 */
	protected abstract String buildFieldIndexes(String tableName, int fieldIndex, String fieldName);

	@Override
	public void printTables(final int maxRows) {
		for (final String tableName : this.databaseVersion().getDatabaseSchema().getTableNames()) {
			printTable(tableName, maxRows);
		}
	}

	@Override
	public void printTable(final String tableName, final int maxRows) {
		final StringBuilder stringBuilder = new StringBuilder();
		appendTable(tableName, maxRows, stringBuilder);
		// The text is already built at this point; only the final toString is deferred until the
		// logger accepts INFO.
		LOGGER.info(stringBuilder::toString);
	}

	@Override
	public void printTableSizes() {
		printTableSizes(this.databaseVersion().getQueryRunner().statistics(), this.databaseVersion().getEpochId());
	}

	/**
	 * Prints the table sizes on the INFO log level.
	 *
	 * @param statisticsQueryRunner the query runner to use
	 * @param epochId the epoch id
	 */
	public static void printTableSizes(final IStatisticsQueryRunner statisticsQueryRunner, final long epochId) {
		final StringBuilder stringBuilder = new StringBuilder();
		appendTableSizes(statisticsQueryRunner, stringBuilder, epochId);
		LOGGER.info(stringBuilder::toString);
	}

	/**
	 * Builds a header with table name and epoch, then three rows (field names, field meta from
	 * type and dictionarization, subclass index text), then at most maxRows records from an
	 * unconditioned list query, plus a trailing column with each record's cursor row number.
	 */
	private void appendTable(final String tableName, final int maxRows, final StringBuilder stringBuilder) {
		final IDataTable table = this.databaseVersion().getDatabaseSchema().getTable(tableName);
		final int fieldCount = table.getFields().size();

		//We add a column for the row number
		final int numberOfFields = fieldCount + 1;
		final int fieldWidth = 15;
		final ITableBuilder tableBuilder = new TableBuilder();

		// Every column, the line-number one included, is 15 characters wide.
		final int[] widths = new int[numberOfFields];
		Arrays.fill(widths, fieldWidth);

		tableBuilder.startTable(widths);

		tableBuilder.addCenteredCell(buildTableHeader(tableName, this.databaseVersion().getEpochId()));

		final String[] columnNames = new String[numberOfFields];

		final List<AliasedField> fieldNames = new ArrayList<>();
		final Object[] fieldMetas = new Object[numberOfFields];
		final Object[] fieldIndexes = new Object[numberOfFields];

		int fieldIndex = 0;
		for (final IDataTableField field : table.getFields()) {
			columnNames[fieldIndex] = field.getName();
			// Fields are queried in schema order, so each record lines up with the three header
			// rows; a table with 3 fields gives 4 columns, with the line number at index 3.
			fieldNames.add(AliasedField.fromFieldName(field.getName()));
			fieldMetas[fieldIndex] = CursorPrinter.buildFieldMeta(field.getType(), field.isDictionarized());
			fieldIndexes[fieldIndex] = this.buildFieldIndexes(tableName, fieldIndex, field.getName());
			++fieldIndex;
		}

		// Add the row number column
		columnNames[fieldCount] = "line number";
		fieldMetas[fieldCount] = "";
		fieldIndexes[fieldCount] = "";

		tableBuilder.addLineSeparator();
		tableBuilder.addCells(Orientation.LEFT, (Object[]) columnNames);
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(Orientation.LEFT, fieldMetas);
		tableBuilder.addLineSeparator();
		tableBuilder.addCells(Orientation.LEFT, fieldIndexes);
		tableBuilder.addLineSeparator();

		final boolean empty;
		try (ICursor result =
				this.databaseVersion()
						.getQueryRunner()
						.listQuery(this.databaseVersion()
								.getQueryManager()
								.listQuery()
								.forTable(tableName)
								.withoutCondition()
								.withAliasedFields(fieldNames)
								.withResultsLimit(maxRows)
								.toQuery())
						.run()) {
			boolean isEmpty = true;
			while (result.next()) {
				final int row = result.getCurrentRow();
				final IRecordReader recordReader = result.getRecord();
				// Sized to the column count, but only its first fieldCount slots are copied below,
				// so the last slot is always replaced by the row number.
				final Object[] values = new Object[numberOfFields];
				try {
					recordReader.transfer(values);
				} catch (final ClassCastException e) {
					// The table name and the record are added to the message so the failing row
					// can be found.
					throw new IxdaRoRuntimeException("When printing table " + tableName + " could not transfer record " + recordReader, e);
				}

				// Add the line number to the content
				final Object[] content = new Object[numberOfFields];
				System.arraycopy(values, 0, content, 0, numberOfFields - 1);
				content[numberOfFields - 1] = row;

				tableBuilder.addCells(Orientation.LEFT, content);
				isEmpty = false;
			}
			// isEmpty changes inside the loop, so its last value is kept in the final empty, which
			// is read after the cursor is closed.
			empty = isEmpty;
		}

		if (empty) {
			tableBuilder.addCenteredCell("Table is empty");
		}

		tableBuilder.endTableAndAppend(stringBuilder);
	}


	private static String buildTableHeader(final String tableName, final long epoch) {
		return tableName + " at epoch " + epoch;
	}

	private static void appendTableSizes(final IStatisticsQueryRunner statisticsQueryRunner, final StringBuilder stringBuilder, final long epochId) {
		final ITableBuilder tb = new TableBuilder();
		tb.startTable(new int[] {20, 20, 15, 50, 50});
		tb.addCenteredCell("Table lengths at epoch " + epochId);
		tb.addLineSeparator();
		tb.addCells(Orientation.LEFT, "Table name", "Size", "Partitions", "Partition sizes", "Partition max row ids");
		tb.addLineSeparator();

		// Copying into a TreeMap prints the tables sorted by name rather than in the runner's map
		// order.
		final Map<String, List<PartitionStatistics>> orderedStatistics = new TreeMap<>(statisticsQueryRunner.getTablesStatistics());
		orderedStatistics.forEach((tableName, tableStatistics) -> appendTableSizesToTable(tableName, tableStatistics, tb));

		tb.endTableAndAppend(stringBuilder);
	}

	private static void appendTableSizesToTable(
			final String tableName,
			final List<PartitionStatistics> tableStatistics,
			final ITableBuilder tb) {
		// Example: sizes 10, -1, 5 with max row ids 9, 3, 4 give Partitions 3, sizes "10, 5", Size
		// 15 and max row ids "9, 3, 4". Negative sizes are dropped from the list and the sum, but
		// every partition is still counted.
		final long partitionsCount = tableStatistics.size();
		final String partitionsMaxRows = tableStatistics
				.stream()
				.map(p -> Long.toString(p.getMaxRowId()))
				.collect(Collectors.joining(", "));
		final String partitionsSizes = tableStatistics
				.stream()
				.mapToLong(PartitionStatistics::getSize)
				.filter(i -> i >= 0)
				.mapToObj(Long::toString)
				.collect(Collectors.joining(", "));
		final long storeSize = tableStatistics
				.stream()
				.mapToLong(PartitionStatistics::getSize)
				.filter(i -> i >= 0)
				.sum();
		tb.addCells(Orientation.LEFT, tableName, Long.toString(storeSize), Long.toString(partitionsCount), partitionsSizes, partitionsMaxRows);
	}

}
