package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.internal.function.MemoizingFunction;

import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Helper giving access to the fields of a database selection.
 */
public class DatabaseSelectionHelper {

  /**
   * Current database schema selection.
   */
  protected final ISelectionDescription selection;
  /**
   * Both providers are memoized per alias; fieldTypeProvider reuses fieldProvider, so each alias
   * is looked up in the selection once.
   */
  protected final Function<String, Integer> fieldTypeProvider;
  protected final Function<String, ReachableField> fieldProvider;

  /**
   * Constructor.
   *
   * @param selection the selection whose fields are resolved
   * @param schema the database schema used to resolve field types
   */
  public DatabaseSelectionHelper(
      ISelectionDescription selection,
      IDatabaseSchema schema) {
    this(selection, reachableField -> schema.getField(reachableField).getType().getUndictionarizedDataType());
  }

  protected DatabaseSelectionHelper(
      ISelectionDescription selection,
      ToIntFunction<ReachableField> typeProvider) {
    super();
    this.selection = selection;
    // Aliases are matched in selection order and the first match wins; an unknown alias throws
    // IllegalArgumentException.
    this.fieldProvider = new MemoizingFunction<>(alias -> {
      for (AliasedField field : this.selection.getFields()) {
        if (alias.equals(field.getAlias())) {
          return new ReachableField(this.selection.getBaseStore(), field.getFieldPath());
        }
      }
      throw new IllegalArgumentException(String.format("The field %s is not in the selection", alias));
    });
    this.fieldTypeProvider = new MemoizingFunction<>(alias -> {
      final ReachableField reachableField = this.fieldProvider.apply(alias);
      return typeProvider.applyAsInt(reachableField);
    });
  }

  /**
   * @param field Name of the aliased field.
   * @throws IllegalArgumentException if the field is not in the selection.
   * @see ISelectionDescription
   */
  public void ensureFieldExists(String field) {
    getSelectionField(field);
  }

  /**
   * @param fields Names of the aliased fields to check.
   * @throws IllegalArgumentException if any field is not in the selection.
   * @see ISelectionDescription
   */
  public void ensureFieldsExists(String[] fields) {
    // Stops at the first field that is not in the selection.
    for (String field : fields) {
      getSelectionField(field);
    }
  }

  /**
   * @param name Name of the aliased field.
   * @return the field in form of ReachableField.
   * @see ISelectionDescription
   */
  public ReachableField getSelectionField(String name) {
    return fieldProvider.apply(name);
  }

  public int getType(final String selectionFieldName) {
    return this.fieldTypeProvider.apply(selectionFieldName);
  }

  public String getBaseStore() {
    return this.selection.getBaseStore();
  }

}
