/*
 * Resolves store fields and store layouts against the database schema. Field types are fetched
 * through a MemoizingFunction keyed by ReachableField, and getType, getDefaultValue and
 * ensureFieldExists all read through it. A field the schema cannot find surfaces as a
 * UserErrorException.
 */
package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.function.MemoizingFunction;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Implement {@link IDatabaseHelper} in order to access database resources.
 */
public class DatabaseHelper implements IDatabaseHelper {

  /**
   * Current database schema.
   */
  protected final IDatabaseSchema databaseSchema;

  /**
   * Maps a field to its schema type by way of resolve, so a field missing from the schema throws
   * instead of yielding a type.
   */
  protected final MemoizingFunction<ReachableField, IFieldType> storeFieldTypeProvider;

  /**
   * Constructor.
   *
   * @param databaseSchema schema of the database
   */
  public DatabaseHelper(IDatabaseSchema databaseSchema) {
    super();
    this.databaseSchema = databaseSchema;
    this.storeFieldTypeProvider = new MemoizingFunction<>(reachableField -> resolve(reachableField).getType());
  }

  @Override
  public void ensureFieldExists(ReachableField field) {
    // Called only for its failure: an unknown field throws from resolve, and the type itself is
    // discarded.
    getType(field);
  }

  @Override
  public int getType(ReachableField field) {
    return storeFieldTypeProvider.apply(field).getUndictionarizedDataType();
  }

  @Override
  public Object getDefaultValue(ReachableField field) {
    return storeFieldTypeProvider.apply(field).getDefaultValue();
  }

  private IDataTableField resolve(ReachableField field) {
    try {
      return this.databaseSchema.getField(field);
    } catch (NotFoundException e) {
      // Wraps the schema's NotFoundException so callers see a UserErrorException naming the field,
      // with the original kept as cause.
      throw new UserErrorException("Could not find field " + field, e);
    }
  }

  @Override
  public Collection<String> getUnicityFields(String store) {
    IDataTable table = this.databaseSchema.getTable(store);
    Collection<String> keyFields = table.getKeyFieldNames();
    // Falls back to every field name when the table declares no key field; for example, keys [id]
    // give [id], while an unkeyed table gives all its fields.
    return keyFields.isEmpty() ? table.getFieldNames() : keyFields;
  }

  @Override
  public Collection<String> getKeyFields(String store) {
    return this.databaseSchema.getTable(store).getKeyFieldNames();
  }

  @Override
  public Collection<String> getDictionarizedFields(String store) {
    // Collected into a set, so the table's field order is not kept.
    return this.databaseSchema.getTable(store).getFields().stream()
        .filter(IDataTableField::isDictionarized)
        .map(IDataTableField::getName)
        .collect(Collectors.toSet());
  }

}
