package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;

import java.util.List;
import java.util.function.Function;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;

/**
 * Utility class to manage drillthrough data conversion and field mapping
 */
public class DrillthroughResultUtil {

	private static final int INDEX_NOT_FOUND = -1;

	private DrillthroughResultUtil() {}

	/**
	 * Generates a Calcite result from drillthrough data.
	 *
	 * @param drillthroughResult the combined record containing headers and rows
	 * @param queryParameters the parsed drillthrough query parameters
	 * @param levelInfoRetriever function to retrieve level information
	 * @return Enumerable with the converted data
	 */
	public static Enumerable<Object[]> generateCalciteResultFromDrillthrough(
			final DrillthroughResult drillthroughResult,
			final AtotiQueryParameters queryParameters,
			final Function<String, ILevelInfo> levelInfoRetriever) {

		// Measures are replaced by null so that they keep their position and row width but never
		// match a drillthrough header name.
		final List<String> gaqFields =
				queryParameters.getQueryFields().stream()
						.<String>map(
								field -> queryParameters.getQueryMeasures().contains(field) ? null : field)
						.toList();

		// There is one entry per drillthrough header, in header order, which populateCalciteRow
		// relies on to index by content column.
		final List<List<Integer>> drillthroughToCalciteMapping =
				buildDrillthroughToCalciteMapping(drillthroughResult.drillthroughHeaders(), gaqFields);

		final List<Object[]> calciteRows =
				convertDrillthroughRowsToCalciteRows(
						drillthroughResult.drillthroughRows(),
						gaqFields.size(),
						drillthroughToCalciteMapping,
						queryParameters,
						levelInfoRetriever);

		// Row positions not matched by any header, such as measures, stay null in the output.
		return Linq4j.asEnumerable(calciteRows);
	}

	/** Maps drillthrough field names to their corresponding Calcite indexes. */
	private static List<List<Integer>> buildDrillthroughToCalciteMapping(
			final List<IDrillthroughHeader> drillthroughHeaders, final List<String> gaqFields) {
		return drillthroughHeaders.stream()
				.map(header -> mapHeaderToCalciteIndexes(header, gaqFields))
				.toList();
	}

	/** Maps a single drillthrough header to Calcite indexes. */
	private static List<Integer> mapHeaderToCalciteIndexes(
			final IDrillthroughHeader header, final List<String> gaqFields) {
		return getIndexesInCalciteRow(header.getName(), gaqFields);
	}

	/** Converts DrillthroughRow objects to Calcite Row objects. */
	private static List<Object[]> convertDrillthroughRowsToCalciteRows(
			final List<IDrillthroughRow> result,
			final int rowSize,
			final List<List<Integer>> drillthroughToCalciteMapping,
			final AtotiQueryParameters queryParameters,
			final Function<String, ILevelInfo> levelInfoRetriever) {
		return result.stream()
				.map(
						row ->
								convertDrillthroughRowToCalciteRow(
										row, rowSize, drillthroughToCalciteMapping, queryParameters, levelInfoRetriever))
				.toList();
	}

	private static List<Integer> getIndexesInCalciteRow(
			final String drillthroughColumnName, final List<String> gaqFields) {
		// Only the first occurrence is mapped, so a field repeated in the query fields gets the
		// value only in its first slot.
		final int directIndex = gaqFields.indexOf(drillthroughColumnName);

		if (directIndex != INDEX_NOT_FOUND) {
			return List.of(directIndex);
		}

		// A header that is not a query field maps to no index, and its value is dropped.
		return List.of();
	}

	/** Converts a single DrillthroughRow to a Calcite row. */
	private static Object[] convertDrillthroughRowToCalciteRow(
			final IDrillthroughRow drillthroughRow,
			final int rowSize,
			final List<List<Integer>> drillthroughToCalciteMapping,
			final AtotiQueryParameters queryParameters,
			final Function<String, ILevelInfo> levelInfoRetriever) {
		final Object[] calciteRow = new Object[rowSize];
		final Object[] drillthroughContent = drillthroughRow.getContent();

		populateCalciteRow(
				calciteRow,
				drillthroughContent,
				drillthroughToCalciteMapping,
				queryParameters,
				levelInfoRetriever);

		return calciteRow;
	}

	/** Populates the Calcite row with values from the drillthrough content. */
	private static void populateCalciteRow(
			final Object[] calciteRow,
			final Object[] drillthroughContent,
			final List<List<Integer>> drillthroughToCalciteMapping,
			final AtotiQueryParameters queryParameters,
			final Function<String, ILevelInfo> levelInfoRetriever) {
		// This assumes row content has no more columns than there are headers; mapping.get(i)
		// would otherwise throw.
		for (int i = 0; i < drillthroughContent.length; i++) {
			copyValueToMappedIndexes(
					calciteRow,
					drillthroughContent[i],
					drillthroughToCalciteMapping.get(i),
					queryParameters,
					levelInfoRetriever);
		}
	}

	/** Copies a value from drillthrough row to Calcite row at the specified indexes. */
	private static void copyValueToMappedIndexes(
			final Object[] calciteRow,
			final Object value,
			final List<Integer> targetIndexes,
			final AtotiQueryParameters queryParameters,
			final Function<String, ILevelInfo> levelInfoRetriever) {
		for (int calciteIndex : targetIndexes) {
			// The lookup uses the original query field name, which is still set for non-measure
			// slots; a null level keeps the raw drillthrough value.
			final ILevelInfo level =
					levelInfoRetriever.apply(queryParameters.getQueryFields().get(calciteIndex));
			calciteRow[calciteIndex] =
					level == null
							? value
							: SqlLevelTypes.toSqlValue(
							value, level, queryParameters.isPhysicalPlanWithEnumerableNodes());
		}
	}

	/**
	 * Combines drillthrough headers and rows into a single result
	 */
	public record DrillthroughResult(
			List<IDrillthroughHeader> drillthroughHeaders, List<IDrillthroughRow> drillthroughRows) {}
}
