package com.ixdaro.activepivot.core.impl.private_.transaction.impl;

import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionRolledBackEvent;
import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionStartedEvent;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotContainer;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionManager;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.database.api.schema.IDatabaseTransactionInformation;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.LockUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.impl.EpochUtil;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Implementation of the transaction manager over an {@link ActivePivotSchema}.
 *
 */
public class ActivePivotSchemaTransactionManager implements IActivePivotSchemaTransactionManager {

	/** Transaction logger. */
	private static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

	/** Property specifying whether a transaction is what-if or not. */
	static final String WHAT_IF_PROPERTY = "qfs.what-if";

	/** Property specifying the ID of the database transaction that initiated the transaction. */
	static final String DATABASE_TRANSACTION_ID_PROPERTY = "databaseTransactionId";

	/** The counter used to uniquely identify the transaction. */
	protected final AtomicLong counter = new AtomicLong(0);

	/**
	 * The {@link ITransactionListener}s listening to this
	 * {@link IActivePivotSchemaTransactionManager} and reacting to its transactions.
	 */
	protected final List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>>	listeners;

	/** The id of the transaction manager. */
	protected final String id;

	/**
	 * The schema the transactions are applied to.
	 */
	protected final ActivePivotSchema schema;

	/** Current transaction. */
	protected volatile ActivePivotSchemaTransaction currentTransaction;

	/** Lock used to enforce that only one transaction can run at a time. */
	protected final Lock inTransactionLock = new StampedLock().asWriteLock();

	/**
	 * Field set if an exception has been thrown during the {@link #commit(IEpoch)} or
	 * {@link #rollback()} process. In this case, the cube is considered in a broken state and cannot
	 * accept new transactions.
	 */
	protected volatile ActivePivotTransactionException fatalTransactionException = null;

	/**
	 * Constructor.
	 *
	 * @param schema the schema
	 * @param id the identifier of this transaction manager
	 */
	public ActivePivotSchemaTransactionManager(final ActivePivotSchema schema, final String id) {
		this.id = id;

		this.schema = schema;
		this.listeners = new CopyOnWriteArrayList<>();
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public List<ITransactionListener<? super IActivePivotSchemaTransactionInfo>> getListeners() {
		return this.listeners;
	}

	/**
	 * Runs the given operation while holding the transaction lock.
	 *
	 * @param operation the operation to run
	 */
	public void performMaintenanceOperation(final Runnable operation) {
		// Checked before blocking so a broken manager fails fast instead of waiting on the lock.
		quietlyCheckFailure();

		// This lock will hold until this method ends.
		LockUtil.acquireLock(this.inTransactionLock, LOGGER);
		try {
			// Checked again under the lock because a transaction running while this thread waited
			// may have failed.
			quietlyCheckFailure();

			final Span span = createMaintenanceSpan();
			try (Scope ignored = span.makeCurrent()) {
				operation.run();
			} catch (final Exception ex) {
				span.recordException(ex).setStatus(StatusCode.ERROR, ex.getMessage());
				throw ex;
			} finally {
				span.end();
			}
		} finally {
			unlockSafely();
		}
	}

	private Span createMaintenanceSpan() {
		// Nests the maintenance span under the running transaction's span when there is one, else
		// under the caller's current span.
		final Span parentSpan =
				(this.currentTransaction != null && this.currentTransaction.getSpan() != null)
						? this.currentTransaction.getSpan()
						: Span.current();

		final Span span =
				ObservabilityUtil.buildSpanNotStarted(
										parentSpan, "active-pivot-maintenance-transaction")
								.startSpan();

		span.setAttribute("action", "maintenance-operation");

		// Sorted so the attribute value is the same for the same cubes whatever the map's
		// iteration order.
		final String cubeNames = schema.getActivePivotContainers().keySet().stream()
				.sorted()
				.toList()
				.toString();
		final String managerName = schema.getTransactionManager().getClass().getSimpleName();
		span.setAttribute("cube-names", cubeNames).setAttribute("manager-name", managerName);
		return span;
	}

	/**
	 * Sets the database version of the previous transaction. Should be called within a transaction,
	 * and before the commit.
	 *
	 * @param previousDatabaseVersion the database version of the previous transaction
	 */
	public void setPreviousDatabaseVersion(final IInternalDatabaseVersion previousDatabaseVersion) {
		// Only the volatile field is checked; the lock is not taken, so the caller must be the
		// thread inside the transaction.
		if (this.currentTransaction == null) {
			throw new IllegalStateException("There is currently no transaction.");
		}

		this.currentTransaction.setPreviousDatabaseVersion(previousDatabaseVersion);
	}

	/**
	 * Verifies that the agent is started.
	 *
	 * @throws ActivePivotTransactionException if the agent is not started
	 */
	protected void throwIfNotStarted() throws ActivePivotTransactionException {
		if (this.schema.getStatus() != IAgent.State.STARTED) {
			throw new ActivePivotTransactionException(
					"This action is forbidden at state -> {0}.", this.schema.getStatus());
		}
	}

	@Override
	public long startTransaction() throws ActivePivotTransactionException {
		return startTransaction(null);
	}

	@Override
	public long startTransaction(final Properties properties) throws ActivePivotTransactionException {
		return startTransactionOrBlock(properties);
	}

	/**
	 * Starts a new transaction in this instance and stores it in the {@link #currentTransaction}
	 * field. If another thread holds the transaction lock, will block until the running
	 * transaction is committed or rolled back.
	 * <p>
	 * This method MUST be called before adding, deleting, removing <em>any</em> data (rollback
	 * included).
	 *
	 * @param properties the transaction properties. Not mandatory, may be {@code null}.
	 * @return the transaction ID
	 * @throws ActivePivotTransactionException if the schema is not started or if there is
	 *                                         already a transaction going on in this manager
	 *
	 * @see #startTransaction(Properties)
	 * @see #checkFailure()
	 */
	protected long startTransactionOrBlock(final Properties properties)
			throws ActivePivotTransactionException {
		// Taken before waiting on the lock so the logged time includes the wait.
		final long before = System.nanoTime();

		checkFailure();
		throwIfNotStarted();

		// This lock will hold until the end of the commit or rollback.
		LockUtil.acquireLock(this.inTransactionLock, LOGGER);

		// Checked again after acquiring the lock, because a commit or rollback that held the lock
		// may have recorded a fatal failure while this thread waited.
		checkFailure();

		// Reached when the previous commit failed before clearing the transaction: the fatal
		// exception is set and the lock is released, but the transaction stays current.
		if (this.currentTransaction != null) {
			// As the transaction lock is only held during a transaction the following scenario can happen:
			// Transaction started -> Commit or Rollback Failure (meaning that an exception occurred during this transaction)
			// -> Transaction Start that will throw a TransactionException.

			throw new ActivePivotTransactionException(
					"[Transaction manager: {0}] Cannot start transaction because a transaction already exists. You must first commit or rollback the current transaction.",
					this.id);
		}

		// The counter gives each transaction a distinct, increasing id starting at 0, even across
		// failed commits.
		try {
			this.currentTransaction = createActivePivotSchemaTransaction(properties);

			fireTransactionStarted(this.currentTransaction.getId());
			// Schema listeners are notified before the listeners of each pivot; rollback keeps the
			// same order.
			fireTransactionStartedChildren(this.currentTransaction.getId());
			IHealthEventDispatcher.onEvent(
					new ActivePivotTransactionStartedEvent(
							this.schema.getId(),
							this.currentTransaction.activePivots.stream()
									.map(IMultiVersionActivePivot::getId)
									.collect(Collectors.toSet()),
							this.currentTransaction.getId(),
							this.currentTransaction.getDatabaseTransactionId()));
		} catch (final Throwable t) {
			this.currentTransaction = null;
			unlockSafely();
			throw t;
		}

		if (LOGGER.isLoggable(Level.FINE)) {
			final long elapsed = System.nanoTime() - before;
			LOGGER.log(
					Level.FINE,
					() ->
							this.currentTransaction
									+ " Transaction started after waiting for "
									+ TimeUnit.NANOSECONDS.toMillis(elapsed)
									+ "ms.");
		}

		return this.currentTransaction.id;
	}

	/**
	 * Updates the {@link ActivePivotSchemaTransactionManager#fatalTransactionException} field with
	 * the given exception if it is not set yet.
	 *
	 * @param fatalTransactionException the fatal exception to record
	 */
	protected void setFatalTransactionExceptionIfNeeded(
			final ActivePivotTransactionException fatalTransactionException) {
		if (this.fatalTransactionException == null) {
			this.fatalTransactionException = fatalTransactionException;
		}
	}

	/** Safely unlocks the transaction lock, expects it to be released. */
	protected synchronized void unlockSafely() {
		LOGGER.fine("Release the transaction lock.");

		// To make sure we are not in case where we do not own the lock.
		this.inTransactionLock.tryLock();

		this.inTransactionLock.unlock();
	}

	/**
	 * Checks if this cube has failed during a commit or rollback.
	 *
	 * @throws ActivePivotTransactionException if the system caught a fatal exception during a commit or rollback
	 */
	protected void checkFailure() throws ActivePivotTransactionException {
		if (this.fatalTransactionException != null) {
			// Releases the lock because a caller that already acquired it will throw here and
			// never reach commit or rollback; when the lock is not held, unlockSafely still leaves
			// it free.
			unlockSafely();
			throw this.fatalTransactionException;
		}
	}
	
	protected void quietlyCheckFailure() {
		try {
			checkFailure();
		} catch (ActivePivotTransactionException e) {
			throw new IxdaRoRuntimeException("Cannot perform maintenance operation because of this fatal error", e);
		}
	}

	/**
	 * Creates a new transaction.
	 * <strong>Important: the created transaction is not stored as {@link #currentTransaction}.</strong>
	 *
	 * @return the new transaction
	 */
	protected ActivePivotSchemaTransaction createActivePivotSchemaTransaction(final Properties properties) {
		return new ActivePivotSchemaTransaction(
				this.schema,
				this.counter.getAndIncrement(),
				isWhatIf(properties),
				getDatabaseTransactionId(properties),
				properties,
				this.schema.getActivePivotContainers());
	}

	/**
	 * Returns the current transaction.
	 *
	 * @return the transaction
	 * @throws ActivePivotTransactionException not started
	 */
	public ActivePivotSchemaTransaction getCurrentTransaction() throws ActivePivotTransactionException {
		checkFailure();
		throwIfNotStarted();

		final ActivePivotSchemaTransaction transaction = this.currentTransaction;

		if (transaction == null) {
			throw new ActivePivotTransactionException(
					"[Transaction manager: {0}] ERROR: You must start a transaction  before doing any action.",
					getId());
		}
		return transaction;
	}

	@Override
	public IActivePivotSchemaTransactionInfo commit(IEpoch whatIfParentEpoch) throws ActivePivotTransactionException {
		final ActivePivotSchemaTransaction transaction = getCurrentTransaction();
		try {
			long start = System.nanoTime();
			final IActivePivotSchemaTransactionInfo info = transaction.commit(whatIfParentEpoch);
			final long elapsed = System.nanoTime() - start;
			final long totalElapsed = System.nanoTime() - transaction.getStartTime();
			if (LOGGER.isLoggable(Level.FINE)) {
				int contributionCount = info.getContributionCount();
				int removalCount = info.getRemovalCount();
				LOGGER.log(
						Level.FINE,
						() ->
								transaction
										+ " Commit operation completed in "
										+ TimeUnit.NANOSECONDS.toMillis(elapsed)
										+ "ms ("
										+ contributionCount
										+ " contributions, "
										+ removalCount
										+ " removals).  Total transaction duration was "
										+ TimeUnit.NANOSECONDS.toMillis(totalElapsed)
										+ "ms.");
			}
			// Cleared before listeners run, so a listener that throws still leaves no current
			// transaction, yet the failure is recorded as fatal.
			this.currentTransaction = null;

			fireTransactionCommitted(info);
			fireTransactionCommittedChildren(info);

			return info;
		} catch (final Throwable t) {
			// An unknown exception occurred at some point during the commit.

			final ActivePivotTransactionException fatalTransactionException =
					new ActivePivotTransactionException(
							t,
							"[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the commit.\\n The component was possibly left in an inconsistent state.",
							this.id);
			// Keeps the first fatal failure, so a later failure cannot hide its cause.
			setFatalTransactionExceptionIfNeeded(fatalTransactionException);

			// Rethrowing wrapped as a fatal exception.
			throw fatalTransactionException;
		} finally {
			unlockSafely();
		}
	}

	@Override
	public void rollback() throws ActivePivotTransactionException {
		final ActivePivotSchemaTransaction transaction = getCurrentTransaction();
		try {
			transaction.rollback();
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, () -> transaction + " Transaction rolled back.");
			}

			// Notify listeners
			fireTransactionRolledBack(transaction.getId());
			fireTransactionRolledBackChildren(transaction.getId());

			// Notify health listeners
			IHealthEventDispatcher.onEvent(
					new ActivePivotTransactionRolledBackEvent(
							this.schema.getId(),
							this.currentTransaction.activePivots.stream()
									.map(IMultiVersionActivePivot::getId)
									.collect(Collectors.toSet()),
							transaction.getId(),
							transaction.getRollBackEpochId()));
		} catch (final Throwable t) {
			// An unknown exception occurred at some point during the Rollback.

			final ActivePivotTransactionException fatalTransactionException =
					new ActivePivotTransactionException(
							t,
							"[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the rollback.\\n The component was possibly left in an inconsistent state.",
							this.id);
			setFatalTransactionExceptionIfNeeded(fatalTransactionException);
			throw fatalTransactionException;
		} finally {
			// Cleared even when the rollback fails, unlike commit, so a failed rollback leaves no
			// current transaction behind.
			this.currentTransaction = null;
			unlockSafely();
		}
	}

	/**
	 * Notifies the {@link #listeners} that a transaction has started.
	 *
	 * @param transactionId the ID of the started transaction
	 */
	protected void fireTransactionStarted(final long transactionId) {
		for (final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionStarted(this.id, transactionId);
		}
	}
	
	/**
	 * Notifies the listeners of each pivot of the schema that a transaction has started.
	 *
	 * @param transactionId the ID of the started transaction
	 */
	protected void fireTransactionStartedChildren(final long transactionId) {
		for(final ActivePivotContainer pivotContainer : schema.getActivePivotContainers().values()) {
			for(final ITransactionListener<? super IActivePivotTransactionInfo> listener : pivotContainer.getInstance().getListeners()) {
				listener.transactionStarted(this.id, transactionId);
			}		
		}
	}

	/**
	 * Notifies the {@link #listeners} that a transaction has been committed.
	 *
	 * @param transactionInfo the information of the transaction
	 */
	protected void fireTransactionCommitted(final IActivePivotSchemaTransactionInfo transactionInfo) {
		for (final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionCommitted(this.id, transactionInfo.getId(), transactionInfo);
		}
	}
	
	/**
	 * Hook called after a commit for the pivots of the schema. Does nothing by default.
	 *
	 * @param transactionInfo the information of the transaction
	 */
	protected void fireTransactionCommittedChildren(final IActivePivotSchemaTransactionInfo transactionInfo) {
	}

	/**
	 * Notifies the {@link #listeners} that a transaction has been rolled back.
	 *
	 * @param transactionId the ID of the rolled back transaction
	 */
	protected void fireTransactionRolledBack(final long transactionId) {
		for (final ITransactionListener<? super IActivePivotSchemaTransactionInfo> listener : this.listeners) {
			listener.transactionRolledBack(this.id, transactionId);
		}
	}
	
	/**
	 * Notifies the listeners of each pivot of the schema that a transaction has been rolled back.
	 *
	 * @param transactionId the ID of the rolled back transaction
	 */
	protected void fireTransactionRolledBackChildren(final long transactionId) {
		for(final ActivePivotContainer pivotContainer : schema.getActivePivotContainers().values()) {
			for(final ITransactionListener<? super IActivePivotTransactionInfo> listener : pivotContainer.getInstance().getListeners()) {
				listener.transactionRolledBack(this.id, transactionId);
			}		
		}
	}

	@Override
	public void awaitNotifications(final long timeOut) throws TimeoutException {
		final long before = System.nanoTime();
		// Budget in milliseconds shared by all pivots: with a timeout of 1000 and a first pivot
		// taking 300, the next pivot gets 700. It can drop to zero or below once the budget is
		// spent.
		long remaining = timeOut;
		for (ActivePivotContainer pivot : this.schema.getActivePivotContainers().values()) {
			pivot.getInstance().awaitNotifications(remaining);
			remaining = timeOut - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - before);
		}

		final long elapsed = System.nanoTime() - before;
		if (LOGGER.isLoggable(Level.FINE)) {
			if (this.currentTransaction != null) {
				LOGGER.log(
						Level.FINE,
						() ->
								this.currentTransaction
										+ " Awaited notifications of the previous transaction during "
										+ TimeUnit.NANOSECONDS.toMillis(elapsed)
										+ "ms.");
			} else {
				LOGGER.log(
						Level.FINE,
						() ->
								"Awaited notifications of the previous transaction during "
										+ TimeUnit.NANOSECONDS.toMillis(elapsed)
										+ "ms.");
			}
		}
	}

	@Override
	public void clear(final int sourceId) throws ActivePivotTransactionException {
		// Only validates state; this class clears nothing.
		checkFailure();
		throwIfNotStarted();
	}

	/**
	 * Extracts properties out of the given transaction information.
	 *
	 * @param info the information
	 * @return the properties
	 */
	public static Properties toProperties(final ITransactionInformation info) {
		final Properties p = new Properties();
		// Stored as text because Properties holds strings; isWhatIf parses it back.
		p.setProperty(WHAT_IF_PROPERTY, String.valueOf(EpochUtil.isWhatIf(info.getBranch(), info.isShadow())));
		// Only database transactions carry an id that callers can correlate with.
		if (info instanceof IDatabaseTransactionInformation) {
			p.setProperty(
					DATABASE_TRANSACTION_ID_PROPERTY,
					Long.toString(info.getId()));
		}
		return p;
	}

	/**
	 * Whether the given transaction properties mark a what-if transaction.
	 */
	protected static boolean isWhatIf(final Properties transactionProperties) {
		// No properties means a normal transaction, and an absent or non-boolean value also reads
		// as false.
		if (null == transactionProperties) {
			return false;
		}
		return Boolean.parseBoolean(transactionProperties.getProperty(WHAT_IF_PROPERTY, "false"));
	}

	/** Reads the database transaction ID from the given transaction properties, if any. */
	protected static String getDatabaseTransactionId(final Properties transactionProperties) {
		// Null means the transaction was not started by a database transaction.
		if (null == transactionProperties) {
			return null;
		}
		return transactionProperties.getProperty(DATABASE_TRANSACTION_ID_PROPERTY, null);
	}
}
