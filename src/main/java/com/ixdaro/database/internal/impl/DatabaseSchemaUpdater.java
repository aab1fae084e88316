package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.ADatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.impl.DictionaryConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Changes the schema of the database during a structural transaction. Each change gives a new
 * schema; the dictionaries of the fields are created and merged in the dictionary transaction of
 * the structural transaction.
 */
final class DatabaseSchemaUpdater extends ADatabaseSchemaUpdater<DatabaseSchema, DataTableField> {

	/**
	 * @param schema the schema to change
	 * @param dictionaryTransaction the transaction of the dictionaries of the fields
	 */
	DatabaseSchemaUpdater(final DatabaseSchema schema, final IDomainDictionaryTransaction dictionaryTransaction) {
		super(dictionaryTransaction);
		// The schema is set after the super call, on the field the base updater reads.
		this.underlying = schema;
	}

	@Override
	public void removeTable(final String tableName) {
		ensureTableExists(tableName);
		// A table used by a join cannot be removed.
		checkTableNotUsedInJoins(tableName);
		applyTransformer(schema -> new DatabaseSchema(
				schema.getDatabaseId(),
				schema.getTables().stream().filter(t -> !t.getName().equals(tableName)).map(DataTable.class::cast).toList(),
				schema.getJoins().stream().map(TableJoin.class::cast).toList()));
	}

	@Override
	public void removeField(final StoreField field) {
		ensureFieldExists(field);
		// Key fields cannot be removed.
		if (getCurrentSchema().getTable(field.getStore()).getKeyFieldNames().contains(field.getName())) {
			throw new UnsupportedOperationException("Cannot remove the key field " + field + ".");
		}
		checkFieldNotUsedInJoins(field);
		applyTransformer(changeTable(field.getStore(), table -> table.withFields(
				table.getFields().stream().filter(f -> !f.getName().equals(field.getName())).toList())));
	}

	@Override
	public void removeJoin(final String sourceTableName, final String joinName) {
		final ITableJoin join = getCurrentSchema().getJoin(sourceTableName, joinName);
		applyTransformer(schema -> new DatabaseSchema(
				schema.getDatabaseId(),
				schema.getTables().stream().map(DataTable.class::cast).toList(),
				schema.getJoins().stream().filter(j -> j != join).map(TableJoin.class::cast).toList()));
	}

	@Override
	public void dictionarizeField(final StoreField field) {
		final DataTableField tableField = ensureFieldExists(field);
		// A field already dictionarized is left as it is, with no new dictionary, so calling this
		// twice changes nothing.
		if (tableField.isDictionarized()) {
			return;
		}
		// The dictionary holds the nullable form of the field type.
		this.dictionaryTransaction.newDictionary(
				FieldDomainDictionaryKey.of(field), FieldType.setNullable(tableField.getType()), null);
		applyTransformer(changeField(field, DataTableField::asDictionarized));
	}

	@Override
	public void addJoin(final TableJoin join) {
		checkJoinDoesNotExist(join.getName());
		// The join is checked against the tables of the current schema before it is added.
		SchemaValidationUtil.validateJoin(join, getCurrentSchema().getTables());
		applyTransformer(schema -> {
			final List<TableJoin> joins = new ArrayList<>(schema.getJoins());
			joins.add(join);
			return new DatabaseSchema(schema.getDatabaseId(), schema.getTables().stream().map(DataTable.class::cast).toList(), joins);
		});
	}

	@Override
	protected void doRejectEmptyString(final StoreField field) {
		applyTransformer(changeField(field, f -> f.withType(FieldType.from(f.getType()).supportEmptyString(false).build())));
	}

	@Override
	protected void doChangeDefaultValue(final StoreField field, final Object defaultValue) {
		// A default value makes the field non-nullable.
		applyTransformer(changeField(
				field,
				f -> f.withType(FieldType.from(f.getType()).nullable(false).defaultValue(defaultValue).build())));
	}

	@Override
	protected void doChangeFieldType(final StoreField field, final IFieldType type) {
		final DataTableField tableField = ensureFieldExists(field);
		// A dictionarized field's dictionary gets the new type too, in nullable form, so the
		// dictionary and the field agree.
		if (tableField.isDictionarized()) {
			this.dictionaryTransaction.editDictionary(
					FieldDomainDictionaryKey.of(field), new DictionaryConfiguration(FieldType.setNullable(type), null));
		}
		applyTransformer(changeField(field, f -> f.withType(type)));
	}

	@Override
	protected IApplicationDictionaryProvider.IDomainDictionaryKey mergeDictionaries(
			final DataTableField field1,
			final DataTableField field2) {
		// The dictionary of the first field is kept and the second is merged into it. The returned
		// key is the first field's.
		final FieldDomainDictionaryKey main = FieldDomainDictionaryKey.of(locate(field1));
		this.dictionaryTransaction.mergeDictionaries(main, FieldDomainDictionaryKey.of(locate(field2)));
		return main;
	}

	@Override
	protected void doUseSameDictionary(
			final StoreField storeField1,
			final StoreField storeField2,
			final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey) {
		// The fields keep their definitions: the dictionary provider holds the dictionary they share,
		// merged by mergeDictionaries, and each field reads its dictionary from the provider.
	}

	/** @return the field of the schema that is the given object */
	private StoreField locate(final DataTableField field) {
		for (final DataTable table : getCurrentSchema().getTables()) {
			for (final DataTableField candidate : table.getFields()) {
				// Fields are matched by reference, so an equal copy that is not the schema's own
				// object is not found and gives an IllegalArgumentException.
				if (candidate == field) {
					return new StoreField(table.getName(), field.getName());
				}
			}
		}
		throw new IllegalArgumentException("The field " + field + " is not a field of the schema.");
	}

	private static UnaryOperator<DatabaseSchema> changeTable(final String tableName, final UnaryOperator<DataTable> change) {
		// A name that matches no table gives a copy of the schema with nothing changed. Tables
		// that are not changed keep their objects.
		return schema -> new DatabaseSchema(
				schema.getDatabaseId(),
				schema.getTables().stream().map(t -> t.getName().equals(tableName) ? change.apply(t) : (DataTable) t).toList(),
				schema.getJoins().stream().map(TableJoin.class::cast).toList());
	}

	private static UnaryOperator<DatabaseSchema> changeField(final StoreField field, final UnaryOperator<DataTableField> change) {
		// Only the field of that name in the named table is changed, and the other fields keep
		// their objects.
		return changeTable(field.getStore(), table -> table.withFields(table.getFields()
				.stream()
				.map(f -> f.getName().equals(field.getName()) ? change.apply(f) : f)
				.toList()));
	}
}
