package com.ixdaro.activepivot.sql.internal.pbit;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.sql.internal.IAtotiSqlExecutor;
import com.ixdaro.activepivot.sql.internal.PowerBiConstants;
import com.ixdaro.activepivot.sql.internal.pivot.PivotUtils;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiSchema;
import com.ixdaro.tech.chunks.api.types.Types;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Builds the Power BI template ({@code .pbit}) of a cube: a zip holding the data model of one
 * DirectQuery table read from the SQL bridge, with the levels as columns, the cube's multilevel
 * hierarchies and one Power BI measure per cube measure. It holds no data.
 *
 * <p>A measure is read as follows, depending on the decimal precision of the bridge: with the full
 * precision ({@code -1}) it is the sum of its column, which the bridge answers with the cube's own
 * value; otherwise it is the distinct count of its column, which the bridge answers with the
 * cube's value scaled by {@code 10^precision} (see {@code PowerBiDistinctCountStrategy}), divided
 * back by that factor.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PbitBuilder {

	/** The parts of a Power BI file are written in UTF-16 little endian, with no byte order mark. */
	private static final Charset PART_CHARSET = StandardCharsets.UTF_16LE;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Version of the Power BI file format written in the {@code Version} part. */
	private static final String FILE_VERSION = "1.28";

	private static final String CONTENT_TYPES =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
					+ "<Default Extension=\"json\" ContentType=\"\" />"
					+ "<Override PartName=\"/Version\" ContentType=\"\" />"
					+ "<Override PartName=\"/DataModelSchema\" ContentType=\"\" />"
					+ "<Override PartName=\"/DiagramLayout\" ContentType=\"\" />"
					+ "<Override PartName=\"/Report/Layout\" ContentType=\"\" />"
					+ "<Override PartName=\"/Settings\" ContentType=\"\" />"
					+ "<Override PartName=\"/Metadata\" ContentType=\"\" />"
					+ "</Types>";

	/**
	 * Writes the Power BI template of a cube.
	 *
	 * @param out the file to write
	 * @param pivot the cube
	 * @param executor the SQL executor, which names the columns of the cube's table
	 * @param host the host Power BI connects to
	 * @param port the port of the SQL bridge
	 * @param decimalPrecision the decimal precision of the bridge, between -1 and 18
	 * @throws IOException if the file cannot be written
	 */
	public static void buildPbit(
			final Path out,
			final IMultiVersionActivePivot pivot,
			final IAtotiSqlExecutor executor,
			final String host,
			final String port,
			final int decimalPrecision) throws IOException {
		// Try-with-resources closes the zip before the file, so the zip's central directory is
		// written while the file is still open.
		try (OutputStream file = Files.newOutputStream(out);
				ZipOutputStream zip = new ZipOutputStream(file)) {
			// Only the content types part is UTF-8 XML. Every other part goes through
			// PART_CHARSET, and each part name must match an override listed in CONTENT_TYPES.
			writePart(zip, "[Content_Types].xml", CONTENT_TYPES.getBytes(StandardCharsets.UTF_8));
			writePart(zip, "Version", FILE_VERSION.getBytes(PART_CHARSET));
			writeJsonPart(zip, "DataModelSchema", buildDataModelSchema(pivot, executor, host, port, decimalPrecision));
			writeJsonPart(zip, "DiagramLayout", MAPPER.createObjectNode()
					.put("version", "1.1.0")
					.set("diagrams", MAPPER.createArrayNode()));
			writeJsonPart(zip, "Report/Layout", buildReportLayout());
			writeJsonPart(zip, "Settings", MAPPER.createObjectNode()
					.put("Version", 4)
					.set("ReportSettings", MAPPER.createObjectNode()));
			writeJsonPart(zip, "Metadata", MAPPER.createObjectNode()
					.put("Version", 5)
					.put("CreatedFrom", "Cloud")
					.set("AutoCreatedRelationships", MAPPER.createArrayNode()));
		}
	}

	/** The data model: one DirectQuery table for the cube. */
	static ObjectNode buildDataModelSchema(
			final IMultiVersionActivePivot pivot,
			final IAtotiSqlExecutor executor,
			final String host,
			final String port,
			final int decimalPrecision) {
		final String tableName = pivot.getId();
		// Sequenced maps, so the columns, and so the model, follow the executor's order of levels
		// and then measures.
		final SequencedMap<String, ILevelInfo> levels = executor.getLevels(tableName);
		final SequencedMap<String, IMeasureMember> measures = executor.getMeasures(tableName);

		final ObjectNode table = MAPPER.createObjectNode().put("name", tableName);
		final ArrayNode columns = table.putArray("columns");
		// A level column keeps the bridge's column name both as its model name and as its source
		// column.
		levels.forEach((name, level) -> columns.addObject()
				.put("name", name)
				.put("dataType", dataType(level.getDataType().getDataClass()))
				.put("sourceColumn", name)
				.put("summarizeBy", "none"));
		final ArrayNode measureNodes = table.putArray("measures");
		measures.forEach((name, measure) -> {
			// A measure and a column of a table cannot share a name: the column holding the values
			// read by the measure is hidden under another name.
			final String columnName = name + " (value)";
			// The hidden column reads the bridge column named like the measure. For example,
			// measure Price reads source column Price under the model name "Price (value)".
			columns.addObject()
					.put("name", columnName)
					.put("dataType", dataType(Types.getTypeClass(measure.getDataType())))
					.put("sourceColumn", name)
					.put("isHidden", true)
					.put("summarizeBy", "none");
			measureNodes.addObject()
					.put("name", name)
					.put("expression", measureExpression(tableName, columnName, decimalPrecision));
		});
		table.set("hierarchies", buildHierarchies(pivot, levels));
		table.putArray("partitions").addObject()
				.put("name", tableName)
				.put("mode", "directQuery")
				.putObject("source")
				.put("type", "m")
				.put("expression", partitionQuery(tableName, host, port));

		final ObjectNode model = MAPPER.createObjectNode()
				.put("culture", "en-US")
				.put("defaultPowerBIDataSourceVersion", "powerBI_V3");
		model.putObject("dataAccessOptions")
				.put("legacyRedirects", true)
				.put("returnErrorValuesAsNull", true);
		model.putArray("tables").add(table);
		// A random name, so two templates built from the same cube never share a model name.
		final ObjectNode schema = MAPPER.createObjectNode()
				.put("name", UUID.randomUUID().toString())
				.put("compatibilityLevel", 1550);
		schema.set("model", model);
		return schema;
	}

	/** The DAX expression of the Power BI measure reading a cube measure. */
	static String measureExpression(final String tableName, final String columnName, final int decimalPrecision) {
		// DAX quoting doubles single quotes in the table name and closing brackets in the column
		// name. For example, table O'Neil and column a]b give 'O''Neil'[a]]b].
		final String column = "'" + tableName.replace("'", "''") + "'[" + columnName.replace("]", "]]") + "]";
		// Any negative precision takes the sum path, not only -1.
		if (decimalPrecision < 0) {
			return "SUM(" + column + ")";
		}
		// At this precision the distinct count is used without any division.
		if (decimalPrecision == PowerBiConstants.DecimalPrecision.INTEGER_TRUNCATION_PRECISION) {
			return "DISTINCTCOUNT(" + column + ")";
		}
		// Any other precision divides by the factor from scaleFactor, undoing the scaling the
		// bridge applies to measure values.
		return "DISTINCTCOUNT(" + column + ") / " + PowerBiConstants.DecimalPrecision.scaleFactor(decimalPrecision);
	}

	/** The M query reading the cube's table from the SQL bridge. */
	static String partitionQuery(final String tableName, final String host, final String port) {
		// Host and port form one M string literal, and the Atoti schema name is used both as the
		// database and as the schema of the item.
		return "let\n"
				+ "    Source = PostgreSQL.Database(" + mString(host + ":" + port) + ", " + mString(AtotiSchema.ATOTI_SCHEMA_NAME) + "),\n"
				+ "    Cube = Source{[Schema=" + mString(AtotiSchema.ATOTI_SCHEMA_NAME) + ",Item=" + mString(tableName) + "]}[Data]\n"
				+ "in\n"
				+ "    Cube";
	}

	/** The cube's visible multilevel hierarchies whose levels are all columns of the table. */
	private static ArrayNode buildHierarchies(
			final IMultiVersionActivePivot pivot, final SequencedMap<String, ILevelInfo> levels) {
		final Map<ILevelInfo, String> columnOfLevel = new HashMap<>();
		// putIfAbsent keeps the first name when one level appears under several column names, in
		// the order of the levels map.
		levels.forEach((name, level) -> columnOfLevel.putIfAbsent(level, name));
		final ArrayNode hierarchies = MAPPER.createArrayNode();
		for (final IMultiVersionHierarchy hierarchy : PivotUtils.getVisibleHierarchies(pivot)) {
			// ALL levels are dropped, since they are never exposed as columns.
			final List<ILevelInfo> hierarchyLevels = hierarchy.getLevels().stream()
					.filter(level -> level.getClassificationType() != ILevelInfo.ClassificationType.ALL)
					.toList();
			// Every level of a Power BI hierarchy must point to a column. Hierarchies with one
			// level left, the measure hierarchy, and hierarchies with an unexposed level are
			// skipped.
			if (HierarchiesUtil.isMeasureHierarchy(hierarchy)
					|| hierarchyLevels.size() < 2
					|| !hierarchyLevels.stream().allMatch(columnOfLevel::containsKey)) {
				continue;
			}
			final ObjectNode node = hierarchies.addObject().put("name", hierarchy.getName());
			final ArrayNode levelNodes = node.putArray("levels");
			// Ordinals are 0-based and follow the hierarchy's own level order, not the column
			// order.
			for (int i = 0; i < hierarchyLevels.size(); i++) {
				levelNodes.addObject()
						.put("name", hierarchyLevels.get(i).getName())
						.put("ordinal", i)
						.put("column", columnOfLevel.get(hierarchyLevels.get(i)));
			}
		}
		return hierarchies;
	}

	/** A report of one empty page. */
	private static ObjectNode buildReportLayout() {
		final ObjectNode layout = MAPPER.createObjectNode().put("id", 0);
		layout.putArray("resourcePackages");
		// filters and config hold JSON encoded as strings, not nested objects.
		layout.putArray("sections").addObject()
				.put("id", 0)
				.put("name", "ReportSection")
				.put("displayName", "Page 1")
				.put("filters", "[]")
				.put("ordinal", 0)
				.put("config", "{}")
				.put("displayOption", 1)
				.put("width", 1280)
				.put("height", 720)
				.putArray("visualContainers");
		// Like the section config, this config is a JSON string.
		layout.put("config", "{\"version\":\"5.43\"}").put("layoutOptimization", 0);
		return layout;
	}

	/** The type of a column of the data model holding values of the given class. */
	static String dataType(final Class<?> dataClass) {
		// All integer widths map to int64. Any class not listed, including other date-time types,
		// falls through to string.
		if (dataClass == Integer.class || dataClass == int.class
				|| dataClass == Long.class || dataClass == long.class
				|| dataClass == Short.class || dataClass == short.class) {
			return "int64";
		}
		if (dataClass == Double.class || dataClass == double.class
				|| dataClass == Float.class || dataClass == float.class) {
			return "double";
		}
		if (dataClass == BigDecimal.class) {
			return "decimal";
		}
		if (dataClass == Boolean.class || dataClass == boolean.class) {
			return "boolean";
		}
		if (dataClass == LocalDate.class || dataClass == LocalDateTime.class) {
			return "dateTime";
		}
		return "string";
	}

	private static String mString(final String text) {
		// M escapes a double quote by doubling it. For example, a"b becomes "a""b".
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	private static void writeJsonPart(final ZipOutputStream zip, final String name, final ObjectNode content)
			throws IOException {
		// The JSON text is encoded in UTF-16LE with no byte order mark, like the Version part.
		writePart(zip, name, MAPPER.writeValueAsString(content).getBytes(PART_CHARSET));
	}

	private static void writePart(final ZipOutputStream zip, final String name, final byte[] content)
			throws IOException {
		// Each part is one zip entry, closed before the next one is opened.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
	}
}
