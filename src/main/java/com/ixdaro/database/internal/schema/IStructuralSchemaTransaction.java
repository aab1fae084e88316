package com.ixdaro.database.internal.schema;

import java.util.function.Consumer;

/**
 * An interface to undergo a structural schema transaction.
 */
public interface IStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
		extends AutoCloseable {

	/**
	 * @return the previous schema
	 */
	IInternalDatabaseSchema getPreviousSchema();

	/**
	 * @return the schema under construction
	 */
	IInternalDatabaseSchema getNextSchema();

	/**
	 * Undergoes a transaction on the schema.
	 *
	 * @param topologyChange the transactions to undergo
	 */
	void updateSchema(Consumer<? super U> topologyChange);

	/**
	 * Sets a procedure to perform after the transaction has been validated.
	 *
	 * @param postChangeHook the procedure to execute after the commit of the transaction
	 * @return this transaction
	 */
	IStructuralSchemaTransaction<U> setPostChangeHook(Consumer<StructuralTransactionResult> postChangeHook);

	/**
	 * @return whether the changes can be committed by the transaction or not
	 */
	default CommitSafety isSafeToCommit() {
		// By default every transaction reports itself safe; implementations override this to
		// report a less safe level.
		return CommitSafety.SAFE;
	}

	/**
	 * Commits the transaction.
	 */
	void commit();

	/**
	 * Rollbacks the transaction.
	 */
	void rollback();

	/**
	 * Performs cleanups that must be run after a transaction has finished, whether it was committed
	 * or rolled back.
	 *
	 * <p>Implementations should be <i>idempotent</i>: multiple calls to this method must have no
	 * effect.
	 *
	 * <p>Users should wrap this call in a try-with-resources or a try-finally block.
	 *
	 * <pre>{@code
	 * try (var tx = manager.startStructureUpdate()) {
	 *   // ...
	 *   tx.commit();
	 * }
	 * }</pre>
	 */
	@Override
	void close();

	/**
	 * Constants run from safest to least safe, so comparing by ordinal picks the worse of two
	 * levels.
	 */
	enum CommitSafety implements Comparable<CommitSafety> {
		SAFE, UNSAFE_DUE_TO_CONTINUOUS_SELECTIONS, UNSAFE
	}

}
