package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.core.api.cell.ICellFunction;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes only the dictionary transaction; underlying is not final, so it
 * starts null and must be set before any check or transformation runs.
 */
@RequiredArgsConstructor
public abstract class ADatabaseSchemaUpdater<SchemaT extends IDatabaseSchema, FieldT extends IDataTableField>
		implements IInternalDatabaseSchemaUpdater {

	protected SchemaT underlying;

	protected final IDomainDictionaryTransaction dictionaryTransaction;

	protected boolean frozen = false;

	@Override
	public SchemaT getCurrentSchema() {
		return this.underlying;
	}

	/**
	 * Freezing blocks later calls to applyTransformer but leaves the read-only checks usable; the
	 * schema returned is the last one transformed.
	 */
	public SchemaT freeze() {
		this.frozen = true;
		return getCurrentSchema();
	}

	@Override
	public void dictionarizeField(final ReachableField field) {
		dictionarizeField(new StoreField(getTableName(field), field.getFieldName()));
	}

	@Override
	public void rejectEmptyString(final StoreField field) {
		// check that field is string or object
		final IFieldType type = ensureFieldExists(field).getType();
		// Only types that can hold a String may reject empty strings.
		if (!type.canBeString()) {
			throw new UnsupportedOperationException(
					"Cannot reject empty String on a non String or Object field " + field + "."
			);
		}
		// A nullable field is first made non-nullable with the global default, and a non-nullable
		// field whose default prints as empty gets a new default, because an empty default would
		// contradict the rule being added.
		if (type.isNullable()) {
			makeFieldNonNullable(field, Optional.empty());
		} else if (type.getDefaultValue().toString().isEmpty()) {
			changeDefaultValue(field, Optional.empty());
		}

		// if supports empty string, reject it
		if (!type.supportEmptyString()) {
			// Types that already refuse empty strings need no further change.
			return;
		}
		doRejectEmptyString(field);
	}

	protected abstract void doRejectEmptyString(final StoreField field);

	@Override
	public void makeFieldNonNullable(final StoreField field, final Optional<Object> defaultValue) {
		final IFieldType type = ensureFieldExists(field).getType();
		if (!type.isNullable()) {
			// already non-nullable, do nothing
			return;
		}

		// With an empty Optional, changeDefaultValue falls back to the type's global default
		// value.
		changeDefaultValue(field, defaultValue);
	}

	/**
	 * Used for both {@link #rejectEmptyString(StoreField)} and {@link #makeFieldNonNullable} as
	 * their behaviour is identical.
	 */
	private void changeDefaultValue(
			final StoreField field,
			final Optional<Object> defaultValue
	) {
		final IFieldType type = ensureFieldExists(field).getType();
		final Object newDefaultValue =
				defaultValue.orElseGet(() -> TypeValues.getGlobalDefaultValue(type));

		// Unlike the public changeDefaultValue, this path skips the consistency check and the
		// nullable or unchanged-value early return.
		doChangeDefaultValue(field, newDefaultValue);

	}

	@Override
	public void changeDefaultValue(final StoreField field, final Object defaultValue) {
		final IFieldType type = ensureFieldExists(field).getType();
		FieldType.checkConsistency(
				type.getDataClass(),
				type.getContentType(),
				type.isNullable(),
				type.supportEmptyString(),
				defaultValue
		);
		// A nullable field, or a value equal to the current default, causes no change; the
		// consistency check above still throws on an invalid value.
		if (type.isNullable() || defaultValue.equals(type.getDefaultValue())) {
			return;
		}

		doChangeDefaultValue(field, defaultValue);
	}

	protected abstract void doChangeDefaultValue(
			final StoreField field,
			final Object defaultValue
	);

	@Override
	public void changeFieldType(
			final StoreField field,
			final IFieldType type,
			final ICellFunction transformation
	) {
		final IFieldType currentType = ensureFieldExists(field).getType();
		// Cannot turn a no nullable field into a nullable field
		if (type.isNullable() && !currentType.isNullable()) {
			// Only widening to nullable is refused; the transformation argument is not passed to
			// the implementation.
			throw new UnsupportedOperationException(
					"Cannot turn a non-nullable field into a nullable field " + field + "."
			);
		}
		doChangeFieldType(field, type);
	}

	protected abstract void doChangeFieldType(final StoreField field, final IFieldType type);

	@Override
	public void useSameDictionary(final StoreField field1, final StoreField field2) {
		useSameDictionary(
				field1.getStore(),
				resolveField(field1),
				field2.getStore(),
				resolveField(field2)
		);
	}

	@Override
	public void useSameDictionary(final StoreField field1, final ReachableField field2) {
		useSameDictionary(
				field1.getStore(),
				resolveField(field1),
				getTableName(field2),
				resolveField(field2)
		);
	}

	@Override
	public void useSameDictionary(final ReachableField field1, final ReachableField field2) {
		useSameDictionary(
				getTableName(field1),
				resolveField(field1),
				getTableName(field2),
				resolveField(field2)
		);
	}

	private void useSameDictionary(
			final String tableName1,
			final FieldT field1,
			final String tableName2,
			final FieldT field2
	) {
		final StoreField storeField1 = new StoreField(tableName1, field1.getName());
		final StoreField storeField2 = new StoreField(tableName2, field2.getName());
		ensureFieldExists(storeField1);
		ensureFieldExists(storeField2);

		// The first field is dictionarized even when both fields are the same, so a call on a
		// field with itself still leaves that field dictionarized.
		final FieldT cleanField1 = dictionarizeIfNecessary(tableName1, field1);
		if (storeField1.equals(storeField2)) {
			// Can use the same dictionary for a field and itself => no-op
			return;
		}
		final FieldT cleanField2 = dictionarizeIfNecessary(tableName2, field2);
		final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey =
				mergeDictionaries(cleanField1, cleanField2);
		// Both fields are dictionarized before merging because mergeDictionaries expects fields
		// that already have dictionaries.
		doUseSameDictionary(storeField1, storeField2, dictionaryKey);
	}

	private FieldT dictionarizeIfNecessary(final String tableName, final FieldT field) {
		if (!field.isDictionarized()) {
			final StoreField storeField = new StoreField(tableName, field.getName());
			dictionarizeField(storeField);
			// Re-resolved after dictionarizing, since the earlier FieldT instance still describes
			// the field before the change.
			return resolveField(storeField);
		}
		return field;
	}

	/**
	 * Merge the two dictionaries associated to the dictionarized fields.
	 *
	 * @return Key of the common resulting dictionary.
	 */
	protected abstract IApplicationDictionaryProvider.IDomainDictionaryKey mergeDictionaries(
			final FieldT field1,
			final FieldT field2
	);

	protected abstract void doUseSameDictionary(
			final StoreField storeField1,
			final StoreField storeField2,
			final IApplicationDictionaryProvider.IDomainDictionaryKey dictionaryKey
	);

	/**
	 * Ensure the table exists in the schema
	 *
	 * @param tableName the name of the table that has to exist
	 * @return The table schema if it exists
	 */
	protected IDataTable ensureTableExists(final String tableName) {
		return getCurrentSchema().getTable(tableName);
	}

	/**
	 * Check if a table already exist in the schema
	 *
	 * @param tableName the name of the table that cannot exist
	 */
	protected void ensureTableDoesNotExists(final String tableName) {
		if (getCurrentSchema().hasTable(tableName)) {
			throw new IllegalArgumentException(
					"There is already a table named " + tableName + " in schema."
			);
		}
	}

	/**
	 * Ensure the field exists in the schema
	 *
	 * @param field field on a store that has to exist
	 * @return The field schema if it exists
	 */
	@SuppressWarnings("unchecked")
	protected FieldT ensureFieldExists(final StoreField field) {
		// Check the table already exsits
		final IDataTable table = ensureTableExists(field.getStore());
		// The cast is unchecked; the field type FieldT depends on the schema implementation.
		return (FieldT) table.getField(field.getName());
	}

	/**
	 * Check if a field already exist in the schema
	 *
	 * @param field field on a store that cannot exist
	 */
	protected void ensureFieldDoesNotExist(final StoreField field) {
		// Check the table already exsits
		final IDataTable table = ensureTableExists(field.getStore());
		if (table.hasField(field.getName())) {
			throw new IllegalArgumentException(
					"There is already a field named "
							+ field.getName()
							+ " in table "
							+ field.getStore()
							+ "."
			);
		}
	}

	/**
	 * Check if a join does not already exist in the schema
	 *
	 * @param joinName join that cannot exist
	 */
	protected void checkJoinDoesNotExist(final String joinName) {
		// Join names are compared exactly; a duplicate name raises a conflict rather than an
		// argument error.
		if (getCurrentSchema().getJoins().stream().map(ITableJoin::getName).anyMatch(joinName::equals)) {
			throw new ConflictException("There is already a join named " + joinName + ".");
		}
	}

	/**
	 * Ensure a join already exist in the schema
	 *
	 * @param joinName join that has to exist
	 */
	protected void ensureJoinExists(final String joinName) {
		if (getCurrentSchema().getJoins().stream().map(ITableJoin::getName).noneMatch(joinName::equals)) {
			throw new NotFoundException("There is no join named " + joinName + ".");
		}
	}

	/**
	 * Check if a table on a store is not used for any join
	 *
	 * @param storeName table that cannot be used for any join
	 */
	protected void checkTableNotUsedInJoins(final String storeName) {
		final Collection<? extends ITableJoin> joinsUsingTable = getCurrentSchema()
				.getJoins()
				.stream()
				.filter(join -> isJoinReferencingTable(join, storeName))
				.toList();

		if (!joinsUsingTable.isEmpty()) {
			final List<String> joinNames = joinsUsingTable.stream().map(ITableJoin::getName).toList();
			// Every join that names the table as source or target is listed, so the caller sees
			// all blockers at once.
			throw new IllegalStateException("Cannot remove table " + storeName +
					" because it is used in the following joins " + joinNames + ".");
		}
	}

	/**
	 * Check if a field on a store is not in the mapping of a join.
	 *
	 * @param field field that cannot appear in any join
	 */
	protected void checkFieldNotUsedInJoins(final StoreField field) {
		checkFieldNotUsedInJoins(
				field,
				"Cannot remove field {0} because it is used in the mapping of the following joins {1}"
		);
	}

	/**
	 * Check if a field on a store is not in the mapping of a join and throw the specified error
	 * message. parameters can be injected as follows: field {0} and joins {1}
	 *
	 * @param field field that cannot appear in any join
	 */
	protected void checkFieldNotUsedInJoins(
			final StoreField field,
			final String errorMessageTemplate
	) {
		// A field counts as used only when its table is a side of the join and its name appears on
		// either side of a mapping; a mapping naming the same field on the other table also
		// matches.
		final Collection<? extends ITableJoin> joinsUsingField = getCurrentSchema()
				.getJoins()
				.stream()
				// filter on join using the table
				.filter(join -> isJoinReferencingTable(join, field.getStore()))
				// filter on join using the field
				.filter(join -> isJoinReferencingField(join, field.getName()))
				.toList();

		if (!joinsUsingField.isEmpty()) {
			final List<String> joinNames = joinsUsingField.stream().map(ITableJoin::getName).toList();
			final String message =
					MessageUtil.formMessage(errorMessageTemplate, field, joinNames);
			// The template receives the field as {0} and the list of join names as {1}.
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Apply a transformation to the underlying schema.
	 *
	 * @param transformer transformation to be applied to the underlying schema
	 */
	protected void applyTransformer(final UnaryOperator<SchemaT> transformer) {
		if (this.frozen) {
			throw new IllegalStateException("Updater is frozen and cannot be modified anymore.");
		}
		// Transformers return a new schema that replaces underlying; calls after freeze throw
		// instead.
		this.underlying = transformer.apply(this.underlying);
	}

	@SuppressWarnings("unchecked")
	protected FieldT resolveField(final StoreField field) {
		return (FieldT) getCurrentSchema().getField(field);
	}

	@SuppressWarnings("unchecked")
	protected FieldT resolveField(final ReachableField field) {
		return (FieldT) getCurrentSchema().getField(field);
	}

	protected String getTableName(final ReachableField field) {
		// The reachable field's table is resolved by following its join path from the base store.
		return getCurrentSchema()
				.getTable(field.getBaseStore(), field.getJoinPath())
				.getName();
	}

	/**
	 * @return true if the join is referencing the table name either as source or target table.
	 */
	private static boolean isJoinReferencingTable(final ITableJoin join, final String store) {
		return join.getSourceTableName().equals(store) || join.getTargetTableName().equals(store);
	}

	/**
	 * @return true if the join is referencing the field in its mapping.
	 */
	private static boolean isJoinReferencingField(final ITableJoin join, final String fieldName) {
		return join
				.getFieldMappings()
				.stream()
				.anyMatch(m -> m.getSourceField().equals(fieldName) || m.getTargetField()
						.equals(fieldName));
	}

	@Override
	public IApplicationDictionaryProvider.GlobalDictionaryKey getDictionaryKey(final StoreField storeField) {
		// The key is built from the table and field name, so two fields share a global key only if
		// the transaction maps them together.
		return dictionaryTransaction.toGlobalDictionaryKey(FieldDomainDictionaryKey.of(storeField));
	}

}
