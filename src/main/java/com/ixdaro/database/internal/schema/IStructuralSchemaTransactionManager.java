package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * An interface to manage {@link IStructuralSchemaTransaction} instances.
 */
public interface IStructuralSchemaTransactionManager<U extends IDatabaseSchemaUpdater> {

  /**
   * Undergoes a transaction on the schema.
   *
   * @param topologyChange the transaction to undergo
   */
  default void updateSchema(Consumer<? super U> topologyChange) {
    // Try-with-resources makes close run even when updateSchema or commit throws, so cleanup is
    // never skipped.
    try (final var tx = this.startStructureUpdate()) {
      tx.updateSchema(topologyChange);
      // Commit only runs after the change applied without throwing; an exception skips it and goes
      // straight to close.
      tx.commit();
    }
  }

  /**
   * Starts an update. The caller must either {@link IStructuralSchemaTransaction#commit()} or {@link
   * IStructuralSchemaTransaction#rollback()} the transaction.
   *
   * @return the transaction
   */
  default IStructuralSchemaTransaction<U> startStructureUpdate() {
    // The no-argument form always checks the time limit and the license.
    return this.startStructureUpdate(true);
  }

  /**
   * Starts an update. The caller must either {@link IStructuralSchemaTransaction#commit()} or {@link
   * IStructuralSchemaTransaction#rollback()} the transaction.
   *
   * @param checkTimestampAndLicense whether to check the time limit of the schema and to check the
   *                                 active user's license
   * @return the transaction
   */
  IStructuralSchemaTransaction<U> startStructureUpdate(boolean checkTimestampAndLicense);
}
