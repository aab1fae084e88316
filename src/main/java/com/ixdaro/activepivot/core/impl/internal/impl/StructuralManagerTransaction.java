/*
 * Coordinates a schema change across a manager and its database. Construction opens a
 * structure-update transaction on the database, builds a writable copy of the manager structure
 * from the database's schema updater, and registers applyChanges as the post-change hook. Callers
 * make edits through update; commit then freezes and validates the structure, purges the version
 * history of every pivot, and commits the database. Rollback runs the recorded undo actions, most
 * recent first, and then rolls back the database. These undo actions are dropped once applyChanges
 * has rewritten the manager.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.pivot.IInternalActivePivotManager;
import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerUpdater;
import com.ixdaro.activepivot.core.impl.private_.structure.action.ActivePivotManagerRewriter;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.store.ISchemaSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Consumer;

import lombok.Getter;

/**
 * Implementation of {@link IInternalActivePivotManager.IStructuralTransaction}.
 *
 */
public class StructuralManagerTransaction implements IInternalActivePivotManager.IStructuralTransaction {

  /**
   * The manager this transaction is to be applied to.
   */
  protected final ActivePivotManager manager;
  /**
   * The database transaction that needs to be committed.
   */
  @Getter
  protected final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> databaseTransaction;
  /**
   * The updater used for the transaction.
   */
  @Getter
  protected final ActivePivotManagerUpdater updater;

  /**
   * A LIFO view, so the action added last is the first to run on rollback.
   */
  private final Queue<Runnable> rollbackActions = Collections.asLifoQueue(new LinkedList<>());

  /**
   * Set by commit before the database commit and read by applyChanges; it is null until commit
   * runs.
   */
  private IActivePivotManagerStructure newStructure;

  /**
   * Constructor.
   *
   * @param manager manager
   */
  public StructuralManagerTransaction(final ActivePivotManager manager) {
    // The database comes from the first of the manager's schemas that has a selection session.
    this(manager, getManagerUnderlyingDatabase(manager));
  }

  /**
   * Constructor.
   *
   * @param manager  manager
   * @param database database to edit
   */
  public StructuralManagerTransaction(
      final ActivePivotManager manager,
      final IAlterableDatabase database
  ) {
    this.manager = manager;
    // The database transaction is opened first; if any later step throws, the catch rolls it back
    // before rethrowing so it is not left open.
    this.databaseTransaction = database.schemaTransactionManager().startStructureUpdate();
    try {
      final IInternalWritableActivePivotManagerStructure structure = createWritableStructure(
          manager.getStructure(),
          databaseTransaction
      );
      // The hook captures the writable structure built here, which applyChanges turns into an
      // update plan.
      this.databaseTransaction.setPostChangeHook(
          result -> applyChanges(result, structure));
      this.updater = new ActivePivotManagerUpdater(
          structure,
          databaseTransaction);
    } catch (final RuntimeException e) {
      this.databaseTransaction.rollback();
      throw e;
    }

  }

  /**
   * @return whether the current transaction can be safely committed, depending on the current state
   * of the database.
   * @see IStructuralSchemaTransaction#isSafeToCommit()
   */
  public boolean canBeCommitted() {
    try {
      // An unsupported cube alteration makes the transaction uncommittable whatever the database
      // reports.
      updater.ensureNoUnsupportedOperation();
    } catch (final UnsupportedCubeAlterationOperation e) {
      return false;
    }
    // The switch covers every listed state, and only SAFE allows a commit.
    return switch (databaseTransaction.isSafeToCommit()) {
      case SAFE -> true;
      case UNSAFE, UNSAFE_DUE_TO_CONTINUOUS_SELECTIONS -> false;
    };
  }

  private static IAlterableDatabase getManagerUnderlyingDatabase(ActivePivotManager manager) {
    // Schemas without a selection session are skipped and the first database found is used; if no
    // schema has one, an exception is thrown.
    IInternalDatabase database = manager.schemas.values().stream()
        .map(IInternalActivePivotSchema::getSchemaSelectionSession)
        .filter(Objects::nonNull)
        .map(ISchemaSelectionSession::getInternalDatabase)
        .findFirst()
        .orElseThrow(() -> new IxdaRoRuntimeException(
            "No database to edit for the manager transaction.")
        );
    // A database that cannot alter its schema is rejected below.
    if (database instanceof IAlterableDatabase alterableDatabase) {
      return alterableDatabase;
    }
    throw new IxdaRoRuntimeException(
        "Cannot edit the manager because the underlying database cannot alter its schema.");
  }

  private static IInternalWritableActivePivotManagerStructure createWritableStructure(
      final IActivePivotManagerStructure managerStructure,
      IStructuralSchemaTransaction<?> tx
  ) {
    // The one-element array lets the lambda hand the updater out. This relies on updateSchema
    // running the callback before it returns, since otherwise the slot stays null.
    IDatabaseSchemaUpdater[] dbSchema = new IDatabaseSchemaUpdater[1];
    tx.updateSchema(updater -> {
      dbSchema[0] = updater;
    });
    return (IInternalWritableActivePivotManagerStructure) managerStructure.edit(dbSchema[0]);
  }

  @Override
  public IInternalActivePivotManager.IStructuralTransaction update(
      final Consumer<IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater> topologyChange) {
    // Each call works on the same updater, so successive updates add up; returning this allows
    // calls to be chained.
    topologyChange.accept(this.updater);
    return this;
  }

  @Override
  public void commit() {
    // Freezing the new structure
    this.newStructure = this.updater.freeze();

    // Validating the structure updates
    this.updater.validate();

    // Remove all versions on all pivots
    purgeHistory();

    // The database is committed last, after newStructure has been set for applyChanges and the
    // histories have been purged.
    this.databaseTransaction.commit();
  }

  private void purgeHistory() {
    // Each pivot's history is purged in turn, and each purge queues its own undo action.
    for (final String pivotId : this.manager.getActivePivots().keySet()) {
      final IInternalMultiVersionActivePivot pivot = this.manager.getActivePivot(pivotId);
      purgeHistory(pivot.getVersionHistory());
    }
  }

  private void purgeHistory(final IInternalVersionHistory<?> history) {
    // Unless the feature flag keeps all versions, every epoch except each branch's head is
    // released first.
    if (FeatureFlagUtils.Features.KEEP_ALL_VERSIONS_IN_ALTERABLE_TRANSACTION.isDisabled()) {
      for (final String branch : history.getBranchNames()) {
        final IEpoch branchHead = history.getHead(branch).getEpoch();
        history.releaseEpochs(branch, n -> !n.getEpoch().equals(branchHead));
      }
    }

    // Filled by markAllEpochs below; the undo action queued just before reads this same list.
    final List<Long> markedEpochs = new ArrayList<>();

    // The undo action is queued before marking, so a rollback unmarks whatever markAllEpochs
    // recorded and then empties the list.
    this.rollbackActions.add(() -> {
      for (Long epochId : markedEpochs) {
        history.unmarkEpoch(epochId);
      }
      markedEpochs.clear();
    });

    IInternalVersionHistory.markAllEpochs(history, markedEpochs);
    // After marking, every epoch is force-discarded and the history is compressed.
    history.forceDiscardEpochs(n -> true);
    history.compress();
  }

  @Override
  public void rollback() {
    // Cancel the possible purging of history
    while (!this.rollbackActions.isEmpty()) {
      // remove() on the LIFO queue yields the newest action, so pivots are unmarked in the reverse
      // of their purge order.
      this.rollbackActions.remove().run();
    }
    // The database transaction is rolled back only after every undo action has run.
    this.databaseTransaction.rollback();
  }

  protected void applyChanges(
      final StructuralTransactionResult transactionResult,
      final IInternalWritableActivePivotManagerStructure structure) {
    // Get the update plan from the new structure
    final IManagerStructureUpdatePlan updatePlan = structure.buildPlan();

    // Perform the rewriting
    final ActivePivotManagerRewriter rewriter = new ActivePivotManagerRewriter(
        this.manager,
        updatePlan,
        this.newStructure,
        transactionResult);
    rewriter.rewrite();
    // Once the rewrite succeeds, the purge undo actions are dropped, so a later rollback only
    // rolls back the database transaction.
    this.rollbackActions.clear();
    // Notify listeners
    rewriter.notifyListeners();
  }

}
