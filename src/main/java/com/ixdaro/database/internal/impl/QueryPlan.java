package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryProviderFromArray;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A query compiled against a schema of the database: its fields resolved from the base table, the
 * formats of its results and its condition, ready to be evaluated on the rows.
 */
final class QueryPlan {

	/** The field names of the aggregations that read no field of the tables. */
	private static final List<String> NATIVE_FIELDS = List.of("contributors", "update");

	/** The version of the schema the plan was compiled for. */
	final int schemaVersion;

	/** The base table. */
	final String baseTable;

	/** The selected fields, or the group-by fields of an aggregate query. */
	final ResolvedField[] fields;

	/** The format of the results. */
	final QueryResultFormat format;

	/** The condition. */
	final RowCondition condition;

	/** The input fields of the aggregations, by expression; empty for other queries. */
	final Map<String, ResolvedField> measureInputs;

	/**
	 * Resolves everything against the one schema of the state, so the fields, the condition, the
	 * aggregation inputs and the format all match the schema version recorded here. The format is
	 * built last because it reads the resolved fields.
	 */
	private QueryPlan(
			final SchemaState state,
			final String baseTable,
			final List<AliasedField> selection,
			final ICondition condition,
			final List<? extends IAggregatedElement> aggregations) {
		final DatabaseSchema schema = state.schema;
		this.schemaVersion = state.version;
		this.baseTable = baseTable;
		// Checks the table exists.
		schema.getTable(baseTable);
		// Every path is resolved from the same base table, whether it comes from the selection,
		// the condition or an aggregation. Dictionaries are looked up through the state, so a
		// dictionarized field gets the dictionary of the table that holds it.
		final Function<FieldPath, ResolvedField> resolver =
				path -> ResolvedField.resolve(schema, baseTable, path, state::dictionary);
		// Kept in selection order. createFormat pairs fields[i] with selection.get(i), so that
		// order must not change.
		this.fields = selection.stream().map(f -> resolver.apply(f.getFieldPath())).toArray(ResolvedField[]::new);
		this.condition = new RowCondition(condition, schema, baseTable, resolver);
		final Map<String, ResolvedField> inputs = new LinkedHashMap<>();
		for (final IAggregatedElement aggregation : aggregations) {
			for (final String expression : aggregation.getFieldNames()) {
				// These aggregations have no table field to resolve, so they add no input.
				if (!NATIVE_FIELDS.contains(expression)) {
					// An expression used by several aggregations is resolved only once. The
					// LinkedHashMap keeps the order in which each expression first appears.
					inputs.computeIfAbsent(expression, e -> resolver.apply(DeprecatedDatabaseApi.toPath(e)));
				}
			}
		}
		this.measureInputs = inputs;
		this.format = createFormat(selection, this.fields);
	}

	/**
	 * Compiles a query selecting fields.
	 *
	 * @param state the schema
	 * @param baseTable the base table
	 * @param selection the selected fields
	 * @param condition the condition
	 * @return the plan
	 */
	static QueryPlan of(
			final SchemaState state,
			final String baseTable,
			final List<AliasedField> selection,
			final ICondition condition) {
		// With no aggregations, measureInputs stays empty.
		return new QueryPlan(state, baseTable, selection, condition, List.of());
	}

	/**
	 * Compiles an aggregate query.
	 *
	 * @param state the schema
	 * @param baseTable the base table
	 * @param groupBy the group-by fields
	 * @param condition the condition
	 * @param aggregations the aggregations
	 * @return the plan
	 */
	static QueryPlan ofAggregate(
			final SchemaState state,
			final String baseTable,
			final List<AliasedField> groupBy,
			final ICondition condition,
			final List<? extends IAggregatedElement> aggregations) {
		return new QueryPlan(state, baseTable, groupBy, condition, aggregations);
	}

	/**
	 * Column i of both formats describes fields[i] and is named by the alias of selection i.
	 * byAlias holds only the dictionarized columns. If two columns share an alias, the later one's
	 * dictionary wins.
	 */
	private static QueryResultFormat createFormat(final List<AliasedField> selection, final ResolvedField[] fields) {
		final int count = fields.length;
		final String[] names = new String[count];
		final Object[] defaults = new Object[count];
		final Class<?>[] classes = new Class<?>[count];
		final int[] types = new int[count];
		final IDictionary<?>[] dictionaries = new IDictionary<?>[count];
		final Map<String, IDictionary<Object>> byAlias = new HashMap<>();
		for (int i = 0; i < count; i++) {
			final IFieldType type = fields[i].field.getType();
			names[i] = selection.get(i).getAlias();
			defaults[i] = type.getDefaultValue();
			classes[i] = type.getDataClass();
			// The plain format carries the undictionarized type. The dictionarized format is
			// derived from it and the dictionaries below.
			types[i] = type.getUndictionarizedDataType();
			dictionaries[i] = fields[i].dictionary;
			if (fields[i].dictionary != null) {
				byAlias.put(names[i], fields[i].dictionary);
			}
		}
		// The array has one entry per column, null where the column is not dictionarized, so
		// dictionary i belongs to column i.
		final IRecordFormat plain = new RecordFormat(names, defaults, classes, types);
		return new QueryResultFormat(
				plain,
				IRecordFormat.dictionarize(plain, new DictionaryProviderFromArray(dictionaries)),
				byAlias);
	}

	/**
	 * Reads the selected fields of the current row of a reader.
	 *
	 * @param reader the reader
	 * @param dictionarized whether the dictionarized fields are read as positions in their
	 *     dictionaries
	 * @return the values
	 */
	Object[] read(final RowReader reader, final boolean dictionarized) {
		// One value per field, in the column order of recordFormat.
		final Object[] values = new Object[this.fields.length];
		for (int i = 0; i < values.length; i++) {
			// The same flag must be passed to recordFormat for these values to match their format.
			values[i] = dictionarized ? reader.readDictionarized(this.fields[i]) : reader.read(this.fields[i]);
		}
		return values;
	}

	/**
	 * @param dictionarized whether the fields are dictionarized
	 * @return the format of the results
	 */
	IRecordFormat recordFormat(final boolean dictionarized) {
		return dictionarized ? this.format.getDictionarizedRecordFormat() : this.format.getPlainRecordFormat();
	}

	/**
	 * A schema of the database, with its version and the dictionaries of its fields.
	 *
	 * @param schema the schema
	 * @param version the version of the schema, incremented by each structural change
	 * @param dictionaries the dictionary of each dictionarized field
	 */
	record SchemaState(DatabaseSchema schema, int version, Function<StoreField, IWritableDictionary<Object>> dictionaries) {

		/**
		 * @param field a dictionarized field
		 * @return its dictionary
		 */
		IWritableDictionary<Object> dictionary(final StoreField field) {
			// Called only for fields whose DataTableField is dictionarized.
			return this.dictionaries.apply(field);
		}

		/**
		 * @param tableName a table
		 * @return the table
		 */
		DataTable table(final String tableName) {
			return this.schema.getTable(tableName);
		}
	}
}
