package com.ixdaro.activepivot.core.intf.internal.selection;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.tech.chunks.api.types.IFieldType;

/**
 * Contains :
 * <ul>
 *   <li>The index of a field in a view
 *   <li>The alias it was given in the view
 *   <li>Its {@link IFieldType}
 * </ul>
 */
public record FieldFromSelection(String alias, IFieldType type, int position) {
  /**
   * The alias must exist in the selection and be present in the view's record format; the
   * resulting position is the index of that alias in the dictionarized record format.
   */
  public static FieldFromSelection fromView(final String selectedFieldName,
      final IStreamedView view, final ISelection factSelection, final IDatabaseSchema databaseSchema) {
    // Get the actual field behind this alias, and thus their types
    final AliasedField selectionField = factSelection.findFieldByAlias(selectedFieldName);
    // The field path is resolved from the selection's base store, so paths through references are
    // followed to the table that actually owns the field.
    final ReachableField reachableField = new ReachableField(factSelection.getBaseStore(), selectionField.getFieldPath());
    final IDataTableField tableField = databaseSchema.getField(reachableField);

    // The alias, not the underlying field name, is used both as the stored name and as the lookup
    // key in the view.
    return new FieldFromSelection(
        selectedFieldName,
        tableField.getType(),
        view.getQueryResultFormat().getDictionarizedRecordFormat().getFieldIndex(selectedFieldName));
  }
}
