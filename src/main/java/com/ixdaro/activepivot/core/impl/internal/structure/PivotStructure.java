package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;

/**
 * Pivot structure of a pivot.
 *
 * <p>This does not contain structural information about a pivot, these are located in {@link
 * IActivePivotDescription}.
 */
@AllArgsConstructor
public class PivotStructure implements IPivotStructure {

  /** Description of this pivot. */
  @NonNull @Getter private IActivePivotInstanceDescription description;

  /**
   * Edits the current snapshot into a writable one. Changes must then be made on the returned
   * object.
   *
   * @param pivotUpdatePlan The update plan that will be applied
   * @param origin the selection description of the pivot
   * @param dictionaryProvider the provider to use to get the dictionaries
   * @param databaseSchemaUpdater the database schema updater
   * @return {@link WritablePivotStructure} on which the changes are to be made
   */
  @SneakyThrows
  public WritablePivotStructure edit(
      final IPivotStructureUpdatePlan pivotUpdatePlan,
      final ISelectionDescription origin,
      final IApplicationDictionaryProvider dictionaryProvider,
      final IInternalDatabaseSchemaUpdater databaseSchemaUpdater) {
    // The selection description and schema updater are passed on with the clone; the last argument
    // is false.
    return new WritablePivotStructure(
        pivotUpdatePlan,
        origin,
        dictionaryProvider,
        databaseSchemaUpdater,
        // Clone the underlying description so that in-place modifications do not affect this
        // snapshot.
        this.description.clone(),
        false);
  }
}
