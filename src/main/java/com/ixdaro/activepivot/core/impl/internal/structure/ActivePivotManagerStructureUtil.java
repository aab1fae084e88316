package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

/**
 * Utility class to synchronize a {@link IActivePivotManagerStructure} with the database and {@link
 * IActivePivotManagerDescription}.
 */
public class ActivePivotManagerStructureUtil {

  private ActivePivotManagerStructureUtil() {}

  /**
   * Synchronizes the {@link IActivePivotManagerStructure} with the database and a given {@link
   * IActivePivotManagerDescription}.
   *
   * @param database the database to synchronize with
   * @param managerDescription the description to synchronize with
   * @param dictionaryProvider the provider to use to get the dictionaries
   * @return the synchronized {@link IActivePivotManagerStructure}
   */
  public static IActivePivotManagerStructure synchronizeDatabaseAndManager(
      final IAlterableDatabase database,
      final IActivePivotManagerDescription managerDescription,
      final IApplicationDictionaryProvider dictionaryProvider) {
    // One-element array so the lambda passed to updateSchema can hand its result back out, since a
    // captured local must be effectively final.
    final IActivePivotManagerStructure[] managerStructure = new IActivePivotManagerStructure[1];
    // The structure is built inside a schema transaction, so the database changes made while
    // adding schemas and catalogs are applied as one update.
    database
        .schemaTransactionManager()
        .updateSchema(
            databaseSchemaUpdater ->
                managerStructure[0] =
                    synchronizeDatabaseAndManager(
                        databaseSchemaUpdater, managerDescription, dictionaryProvider));
    // Holds whatever the lambda stored; it stays null if updateSchema returns without running the
    // updater.
    return managerStructure[0];
  }

  /**
   * Synchronizes the {@link IActivePivotManagerStructure} with the {@link IDatabaseSchemaUpdater}
   * and a given {@link IActivePivotManagerDescription}.
   *
   * @param databaseSchemaUpdater the database schema updater to synchronize with
   * @param managerDescription the description to synchronize with
   * @param dictionaryProvider the provider to use to get the dictionaries
   * @return the synchronized {@link IActivePivotManagerStructure}
   */
  public static IActivePivotManagerStructure synchronizeDatabaseAndManager(
      final IDatabaseSchemaUpdater databaseSchemaUpdater,
      final IActivePivotManagerDescription managerDescription,
      final IApplicationDictionaryProvider dictionaryProvider) {
    // Starts from an empty structure named after the description and opens it for writing against
    // the given schema updater.
    final IInternalWritableActivePivotManagerStructure managerStructure =
        new ActivePivotManagerStructure(managerDescription.getName(), dictionaryProvider)
            .edit(databaseSchemaUpdater);
    // Schemas are added before catalogs, and each in the order the description lists them.
    managerDescription.getSchemas().forEach(managerStructure::addSchema);
    managerDescription.getCatalogs().forEach(managerStructure::addCatalog);
    // Freezing turns the writable structure back into the read-only snapshot that is returned.
    return managerStructure.freeze();
  }
}
