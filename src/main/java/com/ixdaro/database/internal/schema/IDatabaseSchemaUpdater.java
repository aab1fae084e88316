package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.schema.impl.IncompatibleDatabasesForJoinException;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.cell.ICellFunction;

import java.util.Optional;

/**
 * Interface for mutating a {@link IDatabaseSchema}.
 * <p>
 * The changes are not applied to the current {@link IDatabaseSchema} until they are validated.
 * The changes to do are described in this static definition.
 * When calling an operation of this interface the changes are cumulated in this specification.
 * </p>
 * <p>
 * Hence this specification can be viewed as an update to the database schema and using the updated
 * specification one can derive the new database schema result from the current one.
 * This procedure ensures compliance over the lifetime of the updater some rules
 * that helps avoid or limit data corruption.
 * For instance data is erased when field type is changed, hence for a field type it is not possible
 * to change its type different times to avoid corruption.
 * </p>
 *
 */
public interface IDatabaseSchemaUpdater {
  /**
   * @return The schema without the changes from this object.
   */
  IDatabaseSchema getCurrentSchema();

  /**
   * Removes the table associated to the given store name.
   *
   * @param tableName the name of the table to be deleted
   */
  void removeTable(String tableName);

  /**
   * Removes the given field from the schema. A field can be removed only if it was not previously
   * added. In other words, it means the field has already been loaded to database. The field to be
   * removed should not be a primary key, a partition field, a join column or a dictionarized
   * column.
   *
   * @param field the field to delete
   * @throws UnsupportedOperationException when a field created in this updater is tried to be
   *     deleted.
   */
  void removeField(final StoreField field) throws UnsupportedOperationException;

  /**
   * Removes the join between the source and the target table.
   *
   * <p>The join must exist in the initial schema and it must not constraint a primary key, a
   * partition key, a dictionarized field
   *
   * @param sourceTableName The name of the table from which the join departs.
   * @param joinName The name of the join. This must be the name of an existing join.
   */
  void removeJoin(final String sourceTableName, final String joinName);

  /**
   * Dictionarizes the given field.
   *
   * @param field The field to dictionarize
   */
  void dictionarizeField(final StoreField field);

  /**
   * Dictionarizes the given reachable field.
   *
   * @param field The field to dictionarize
   */
  void dictionarizeField(final ReachableField field);

  /**
   * Rejects the empty string value from a String field used as with a dictionary.<br><b>The empty
   * string will be stored as a base value, if it was already the case it won't be modified</b>, i.e.
   * no normalization.<br>The dictionary must preexist. You can call {@link #dictionarizeField} or
   * {@link #useSameDictionary}.
   *
   * @param field the field for which the config is changed
   */
  void rejectEmptyString(final StoreField field);

  /**
   * Makes the field not nullable.
   * If the field already does not allow null values, the operation is ignored.
   *
   * <p>If the field allowed null values, they will be replaced by given default value,
   * or by the default value of the field if no default value is specified.
   *
   * <p><b>If the field allowed null values and no default value is specified,
   * the field must not have a null default value.</b>
   *
   * @param field the field for which the config is changed
   * @param newDefaultValue the new default value for the field to be used for migration
   *
   * @throws IllegalArgumentException If the field allowed null values and the field has a null default value.
   */
  void makeFieldNonNullable(final StoreField field, final Optional<Object> newDefaultValue);

  /**
   * Changes the default value of the given field. The default value is the value to replace a null
   * value by in an actual database.
   *
   * @param field the field for which the config is changed
   * @param newDefaultValue the new default value for the field
   */
  void changeDefaultValue(final StoreField field, final Object newDefaultValue);

  /**
   * Changes the type of a field.
   *
   * @param field the field for which the type will be changed
   * @param type the new type for the field
   * @param migrationRule the rule to apply to old values to transform them according to the new type
   */
  void changeFieldType(
      final StoreField field, final IFieldType type, final ICellFunction migrationRule);

  /**
   * Adds a join between tables.
   *
   * @param join the join to add
   * @throws IncompatibleDatabasesForJoinException when the given table is not from the database
   */
  void addJoin(final TableJoin join) throws IncompatibleDatabasesForJoinException;

  /**
   * Uses the same dictionary in the given fields.
   *
   * <p>Both fields must be non-partitioning, dictionarized, have the same type and have the same
   * default value. Otherwise, an {@link IllegalStateException} is thrown.
   *
   * <p>The field "from" must not already point to a dictionary. Otherwise, an {@link
   * IllegalStateException} is thrown.
   *
   * <p>If the field "from" already has a map store in the new schema, or if it is the target
   * of a join, its datastore cannot be promoted as the map store of the updated dictionary;
   * it will be kept as a normal datastore
   *
   * @param from The field that will now use the dictionary of the other field.
   * @param to The field to be used as reference for the dictionary.
   */
  void useSameDictionary(final StoreField from, final StoreField to);

  /**
   * Updates the given field to use the same dictionary as another field.
   *
   * <p>See {@link #useSameDictionary(StoreField, StoreField)}.
   *
   * @param from The field that will use the dictionary of the other field.
   * @param to The field to be used as a reference for the dictionary. Must not already be
   *     partitioning.
   */
  void useSameDictionary(final StoreField from, final ReachableField to);

  /**
   * Updates the given field to use the same dictionary as another field.
   *
   * <p>See {@link #useSameDictionary(StoreField, StoreField)}.
   *
   * @param from The field that will use the dictionary of the other field.
   * @param to The field to be used as a reference for the dictionary. Must not already be
   *     partitioning.
   * @see #useSameDictionary(StoreField, StoreField)
   */
  void useSameDictionary(final ReachableField from, final ReachableField to);
}
