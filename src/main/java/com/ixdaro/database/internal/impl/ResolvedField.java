package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * A field reached from a base table: the joins to follow from a row of the base table, then the
 * field of the table they lead to.
 */
final class ResolvedField {

	/** The path of the field from the base table. */
	final FieldPath path;

	/** The joins to follow, in order. */
	final List<JoinStep> joins;

	/** The table holding the field. */
	final String tableName;

	/** The field. */
	final DataTableField field;

	/** The column of the field in its table. */
	final int column;

	/** The dictionary of the field, {@code null} if it is not dictionarized. */
	final IWritableDictionary<Object> dictionary;

	/**
	 * The column is looked up by field name in the table that holds the field, not in the base
	 * table.
	 */
	private ResolvedField(
			final FieldPath path,
			final List<JoinStep> joins,
			final DataTable table,
			final DataTableField field,
			final IWritableDictionary<Object> dictionary) {
		this.path = path;
		this.joins = joins;
		this.tableName = table.getName();
		this.field = field;
		this.column = table.getFieldIndex(field.getName());
		this.dictionary = dictionary;
	}

	/**
	 * Resolves a field path from a base table.
	 *
	 * @param schema the schema
	 * @param baseTable the base table
	 * @param path the path of the field
	 * @param dictionaries the dictionary of each dictionarized field
	 * @return the resolved field
	 */
	static ResolvedField resolve(
			final DatabaseSchema schema,
			final String baseTable,
			final FieldPath path,
			final Function<StoreField, IWritableDictionary<Object>> dictionaries) {
		// Starts at the base table. Each join moves on to its target table, and the field is then
		// read from the last table reached.
		DataTable table = schema.getTable(baseTable);
		final List<JoinStep> joins = new ArrayList<>();
		// Each step records the joins up to and including itself. For the joins [a, b], the steps
		// carry a, then a.b.
		JoinPath prefix = JoinPath.empty();
		for (final String joinName : path.getPath()) {
			// Join names are looked up on the table reached so far, so each name is relative to
			// the previous join's target.
			final ITableJoin join = schema.getJoin(table.getName(), joinName);
			prefix = prefix.append(joinName);
			// Mappings are sorted by target field name so that sourceColumns and targetFields line
			// up, whatever order the join declares them in. For the mappings b←y and a←x,
			// targetFields is [a, b] and sourceColumns is [column of x, column of y].
			final List<ITableJoin.FieldMapping> mappings = join.getFieldMappings().stream()
					.sorted(Comparator.comparing(ITableJoin.FieldMapping::getTargetField))
					.toList();
			joins.add(new JoinStep(
					prefix,
					join.getTargetTableName(),
					mappings.stream().map(m -> schema.getTable(join.getSourceTableName()).getFieldIndex(m.getSourceField())).toList(),
					mappings.stream().map(ITableJoin.FieldMapping::getTargetField).toList()));
			table = schema.getTable(join.getTargetTableName());
		}
		final DataTableField field = table.getField(path.getField());
		// The join list is copied, so the resolved field's list cannot change afterwards.
		return new ResolvedField(
				path,
				List.copyOf(joins),
				table,
				field,
				field.isDictionarized() ? dictionaries.apply(new StoreField(table.getName(), field.getName())) : null);
	}

	/**
	 * A join followed from a row of its source table: the row of the target table whose target
	 * fields have the values of the source fields.
	 *
	 * @param path the joins from the base table up to this one
	 * @param targetTable the target table
	 * @param sourceColumns the columns of the source fields in the source table
	 * @param targetFields the names of the target fields, in the same order
	 */
	record JoinStep(JoinPath path, String targetTable, List<Integer> sourceColumns, List<String> targetFields) {}
}
