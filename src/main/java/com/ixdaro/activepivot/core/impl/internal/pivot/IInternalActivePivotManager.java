package com.ixdaro.activepivot.core.impl.internal.pivot;

import com.ixdaro.activepivot.core.impl.internal.cube.IInternalActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotManagerRebuilder;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerUpdaterInterfaces;
import com.ixdaro.activepivot.core.intf.internal.structure.action.listener.IStructuralTransactionListener;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;

import java.util.Map;
import java.util.function.Consumer;

/**
 * Internal view of an {@link IActivePivotManager}.
 *
 */
public interface IInternalActivePivotManager extends IActivePivotManager {

	@Override
	IInternalMultiVersionActivePivot getActivePivot(String pivotId);

	@Override
	Map<String, ? extends IInternalActivePivotSchema> getSchemas();

	/**
	 * Start a transaction to modify the structure.
	 *
	 * @return A new structural transaction.
	 */
	IStructuralTransaction startStructureUpdate();

	/**
	 * Register a listener for structural transactions.
	 *
	 * @param listener The listener to register
	 */
	void registerStructuralTransactionListener(IStructuralTransactionListener listener);

	/**
	 * Unregister a listener for structural transactions.
	 *
	 * @param listener The listener to unregister
	 */
	void unregisterStructuralTransactionListener(IStructuralTransactionListener listener);

	/**
	 * Performs an alteration of the cube structure inside a transaction.
	 *
	 * <p> If there is an error during the execution of `topologyChange`, the transaction is rolled back and the cube
	 * is not altered. The transaction is committed at the end of the `topologyChange` method.
	 *
	 * <p> This is a shortcut for the following code:
	 *
	 * <pre><code>
	 * final IStructuralTransaction tx = transactionManager.startStructureUpdate();
	 * try {
	 *     tx.update(topologyChange);
	 *     tx.commit();
	 * } catch (Exception e) {
	 *     tx.rollback();
	 *     throw e;
	 * }
	 * </code></pre>
	 *
	 * @param topologyChange The alteration to the cube whose changes are applied inside the transaction.
	 */
	default void updateStructure(final Consumer<IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater> topologyChange) {
		// The transaction is opened outside the try block, so a failure to start it propagates
		// without any rollback attempt.
		final IStructuralTransaction tx = startStructureUpdate();
		try {
			// Both the update and the commit share one catch, so an exception from either one
			// triggers a rollback.
			tx.update(topologyChange);
			tx.commit();
		} catch (final Exception commitException) {
			try {
				// A rollback failure is attached to the original exception instead of replacing
				// it, so the caller still sees the first cause.
				tx.rollback();
			} catch (final Exception rollbackException) {
				commitException.addSuppressed(rollbackException);
			}
			// Rethrowing the caught Exception compiles without a throws clause because only
			// unchecked exceptions can reach this point from the try block.
			throw commitException;
		}
	}

	/**
	 * Creates an {@link ActivePivotManagerRebuilder} for this manager.
	 *
	 * @return a new rebuilder
	 */
	ActivePivotManagerRebuilder createRebuilder();

	/**
	 * Handle for a structural change; the caller ends it with exactly one commit or rollback, as
	 * updateStructure does.
	 */
	interface IStructuralTransaction {

		/**
		 * Apply a change on this transaction.
		 *
		 * @param topologyChange The change to apply.
		 * @return The same transaction.
		 */
		IStructuralTransaction update(Consumer<IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater> topologyChange);

		/**
		 * Commit all changes of this transaction.
		 */
		void commit();

		/**
		 * Rollback all changes of this transaction.
		 */
		void rollback();

		/**
		 * An {@link IStructuralSchemaTransaction} for this transaction of pivot manager topology change.
		 * @return An {@link IStructuralSchemaTransaction}.
		 */
		@Deprecated(forRemoval = true)
		IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> getDatabaseTransaction();

		/**
		 * Obtains a schema updater that applies changes to the managed pivots via
		 * this transaction.
		 *
		 * @return the updater
		 */
		IActivePivotManagerUpdaterInterfaces.IActivePivotManagerUpdater getUpdater();
	}
}
