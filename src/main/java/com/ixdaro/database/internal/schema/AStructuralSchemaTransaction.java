package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.monitoring.export.IDatabaseMetricExporter;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;

import java.time.Duration;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IStructuralSchemaTransaction} that commits only
 * at the end of the transaction.
 *
 * @param <U> The type of updaters
 */
public abstract class AStructuralSchemaTransaction<U extends IDatabaseSchemaUpdater>
		implements IStructuralSchemaTransaction<U> {

	private static final Logger LOGGER =
			Logger.getLogger(AStructuralSchemaTransaction.class.getSimpleName());

	protected final Consumer<Runnable> commitExecutor;

	private final AtomicBoolean applied = new AtomicBoolean(false);

	/** Hook to execute when changes have been made (committed or published). */
	private Consumer<StructuralTransactionResult> postChangeHook;

	/** Time of the creation of this transaction. */
	private final long startTransactionTime;

	/**
	 * Creates a new instance of {@link AStructuralSchemaTransaction}.
	 *
	 * @param commitExecutor How to commit the transaction
	 */
	protected AStructuralSchemaTransaction(final Consumer<Runnable> commitExecutor) {
		this.commitExecutor = commitExecutor;
		// Nanosecond monotonic time, used only to measure how long the transaction lasted.
		this.startTransactionTime = System.nanoTime();
	}

	@Override
	public final IStructuralSchemaTransaction<U> setPostChangeHook(
			final Consumer<StructuralTransactionResult> afterAction
	) {
		// The hook may be set once; a second call throws even with the same hook.
		if (postChangeHook != null) {
			throw new IllegalStateException("Hook already set to " + postChangeHook);
		}
		this.postChangeHook = afterAction;
		return this;
	}

	@Override
	public void commit() {
		if (applied.get()) {
			throw new IllegalStateException("Multiple commits/rollbacks to " + this);
		}
		// Validation runs before applied is set, so a failed check leaves the transaction open to
		// a later rollback or close.
		checkNoUnsupportedOperation();
		applied.set(true);
		// doCommit and the hook run wherever the executor runs the task; if the executor is
		// asynchronous, commit returns before the changes are done.
		commitExecutor.accept(() -> {
			final StructuralTransactionResult transactionResult = doCommit();
			if (null != postChangeHook) {
				AStructuralSchemaTransaction.LOGGER.fine("Starting update action on heads");
				postChangeHook.accept(transactionResult);
				AStructuralSchemaTransaction.LOGGER.fine("Update action executed.");
			}
		});
	}

	@Override
	public void rollback() {
		// compareAndSet makes only the first commit, rollback or close take effect when calls
		// race.
		if (applied.compareAndSet(false, true)) {
			doRollBack();
		} else {
			throw new IllegalStateException("Multiple commits/rollbacks to " + this);
		}
	}

	@Override
	public void close() {
		// Close after commit or rollback does nothing, so try-with-resources is harmless after an
		// explicit end.
		if (applied.compareAndSet(false, true)) {
			doRollBack();
		}
	}

	/**
	 * Actual operation to perform when the transaction is rolled back.
	 */
	protected abstract void doRollBack();

	/**
	 * Actual operation to perform when the transaction is committed.
	 * <p>
	 * Called by the commit executor.
	 *
	 * @return The result of the performed transaction.
	 */
	protected abstract StructuralTransactionResult doCommit();

	/**
	 * Checks that there is no operation that requires exclusive access.
	 *
	 * @throws UnsupportedOperationException there is at least one operation requiring exclusive access.
	 */
	protected void checkNoUnsupportedOperation() throws UnsupportedOperationException {
		// no-op by default.
	}

	/**
	 * Creates the {@link IEpochMapper} from the current <code>MVCC</code> version to the next one.
	 *
	 * @param oldEpochs    Epoch existing in the current <code>MVCC</code> version
	 * @param epochCreator Relation old epoch -> new epoch
	 */
	protected IEpochMapper createEpochMapper(
			final Collection<IEpoch> oldEpochs,
			final UnaryOperator<IEpoch> epochCreator
	) {
		// A repeated epoch in oldEpochs fails the collect through the unique-keys merge function;
		// the TreeMap keeps epochs in ascending order.
		final TreeMap<IEpoch, IEpoch> epochMap =
				oldEpochs
						.stream()
						.sorted()
						.collect(
								Collectors.toMap(
										Function.identity(),
										epochCreator,
										StreamUtil.uniqKeysMergeFunction(),
										TreeMap::new
								)
						);
		return new EpochMapper(epochMap);
	}

	/**
	 * Sends metrics for the performed transaction.
	 *
	 * @param databaseId  id of the database of the transaction
	 * @param transaction success of the transaction
	 */
	protected void sendTransactionMetrics(final DatabaseId databaseId, final boolean transaction) {
		// Elapsed time from construction to this call, truncated to whole milliseconds.
		final long totalTimeMs = Duration.ofNanos(System.nanoTime() - startTransactionTime).toMillis();
		IDatabaseMetricExporter.recordDataModelTransaction(databaseId, transaction, totalTimeMs);
	}

}
