package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.sql.internal.FieldDescription;
import com.ixdaro.activepivot.sql.internal.memory.AdditionalSchema;
import com.ixdaro.activepivot.sql.internal.memory.SqlTableDescription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.calcite.schema.Table;
import org.jspecify.annotations.Nullable;

/**
 * Assigns and tracks indices for table fields discovered during query optimization.
 */
public class FieldIndexTracker {

	/** Field indices that are only assigned once at schema creation time. */
	private final Map<SqlBridgeSchema.TablePath, Map<String, Short>> staticIndices;

	/** Atoti tables by path, used to resolve their level and measure indices; they can be replaced. */
	private final Map<SqlBridgeSchema.TablePath, AtotiTable> atotiTables;

	/**
	 * Creates a FieldIndexTracker holding the column indices of the tables of the given additional
	 * schemas, without any Atoti table.
	 */
	public FieldIndexTracker(final List<AdditionalSchema> additionalSchemas) {
		this.staticIndices = buildAdditionalSchemaIndices(additionalSchemas);
		// The empty map is immutable, so replaceAtotiTable must not be called on an instance built
		// by this constructor.
		this.atotiTables = Map.of();
	}

	private FieldIndexTracker(
			final Map<SqlBridgeSchema.TablePath, Map<String, Short>> staticIndices,
			final Map<SqlBridgeSchema.TablePath, AtotiTable> atotiTables) {
		this.staticIndices = staticIndices;
		this.atotiTables = atotiTables;
	}

	/**
	 * Creates a FieldIndexTracker with the same static indices, tracking the {@link AtotiTable}s of
	 * the given map under the "atoti" schema.
	 */
	public FieldIndexTracker withAtotiTables(final Map<String, Table> atotiTables) {
		// The map is concurrent because replaceAtotiTable may update it after construction; the
		// static indices are shared with the source tracker, not copied.
		final Map<SqlBridgeSchema.TablePath, AtotiTable> tables = new ConcurrentHashMap<>();
		atotiTables.forEach(
				(name, table) -> {
					if (table instanceof AtotiTable atotiTable) {
						// Non-Atoti tables in the input map are skipped and are therefore unknown
						// to this tracker.
						tables.put(new SqlBridgeSchema.TablePath("atoti", name), atotiTable);
					}
				});
		return new FieldIndexTracker(staticIndices, tables);
	}

	/** Update an {@link AtotiTable} for the provided path. */
	void replaceAtotiTable(final SqlBridgeSchema.TablePath tablePath, final AtotiTable table) {
		atotiTables.put(tablePath, table);
	}

	/** Gets the {@link AtotiTable} associated to the given {@link SqlBridgeSchema.TablePath}. */
	@Nullable
	AtotiTable getAtotiTable(final SqlBridgeSchema.TablePath tablePath) {
		return this.atotiTables.get(tablePath);
	}

	/**
	 * Maps the given fieldName to its column index in the table represented by the given
	 * TablePath, if it is part of the table.
	 */
	public Optional<Short> getFieldColumnNumber(
			final SqlBridgeSchema.TablePath tablePath, final String fieldName) {
		// Atoti tables take precedence over static indices for the same path, and level columns
		// take precedence over measures with the same name.
		final AtotiTable atotiTable = atotiTables.get(tablePath);
		if (atotiTable != null) {
			final Optional<Short> levelColumn = atotiTable.getLevelResolver().getColumnNumber(fieldName);
			if (levelColumn.isPresent()) {
				return levelColumn;
			}
			final AtotiTable.IndexedField<IMeasureMember> measure = atotiTable.getMeasures().get(fieldName);
			return measure != null ? Optional.of(measure.columnIndex()) : Optional.empty();
		}
		final Map<String, Short> indices = staticIndices.get(tablePath);
		if (indices == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(indices.get(fieldName));
	}

	private static Map<SqlBridgeSchema.TablePath, Map<String, Short>> buildAdditionalSchemaIndices(
			final List<AdditionalSchema> additionalSchemas) {
		final Map<SqlBridgeSchema.TablePath, Map<String, Short>> result = new HashMap<>();
		for (final AdditionalSchema schema : additionalSchemas) {
			final String schemaName = schema.schemaDescription().schemaName();
			for (final SqlTableDescription table : schema.schemaDescription().tableDescriptions()) {
				result.put(
						new SqlBridgeSchema.TablePath(schemaName, table.tableName()),
						buildFieldIndicesForInMemoryTable(table));
			}
		}
		return result;
	}

	/** Column indices of in-memory tables start at 1. */
	private static Map<String, Short> buildFieldIndicesForInMemoryTable(
			final SqlTableDescription tableDescription) {
		final List<FieldDescription> columns = tableDescription.columnDescriptions();
		final Map<String, Short> fieldIndices = HashMap.newHashMap(columns.size());
		// The counter is a short, so more than Short.MAX_VALUE columns would wrap the counter and
		// never end the loop.
		for (short i = 0; i < columns.size(); i++) {
			// For example, columns [a, b] map to a=1, b=2.
			fieldIndices.put(columns.get(i).fieldName(), (short) (i + 1));
		}
		return fieldIndices;
	}
}
