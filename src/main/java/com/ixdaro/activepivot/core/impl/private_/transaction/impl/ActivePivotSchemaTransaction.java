package com.ixdaro.activepivot.core.impl.private_.transaction.impl;

import com.ixdaro.activepivot.core.impl.api.observability.ActivePivotTransactionCommittedEvent;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotContainer;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotSchema;
import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.contribution.IContributionPipeline;
import com.ixdaro.activepivot.core.intf.internal.cube.IActivePivotTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.transaction.ActivePivotTransactionException;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotSchemaTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.database.internal.ObservabilityUtil;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.impl.BoundedAction;
import com.ixdaro.tech.concurrency.internal.impl.RecursiveBoundedAction;
import com.ixdaro.tech.core.api.time.ITimestamp;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.LockUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.api.health.IHealthEventDispatcher;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;

/** Transaction on an {@link ActivePivotSchema}. */
public class ActivePivotSchemaTransaction {

  /** Enum of the possible states of a transaction. */
  public enum State {
    /** The initial and default state. */
    STARTED,
    /** The terminal state of the transaction once a commit has been executed. */
    COMMITTED,
    /** The terminal state of the transaction when a rollback has been executed. */
    ROLLED_BACK
  }

  /** Class logger. */
  private static final Logger LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

  /** The sequential ID of the transaction. */
  protected final long id;

  /** The lock guarding the state of the transaction. */
  protected final ReadWriteLock stateLock;

  /** The state of the transaction. */
  @Getter protected volatile State state;

  /** The schema where the transaction is on. */
  protected final ActivePivotSchema schema;

  /** Time at which the transaction was created. Should be set with {@link System#nanoTime()}. */
  protected final long start;

  /** Previous epoch where to roll back to if the transaction is rolled back. */
  @Getter protected long rollBackEpochId;

  /** Whether this transaction is a what-if one. */
  protected final boolean isWhatIf;

  /** The ID of the datastore transaction on which this transaction is based. */
  protected final String databaseTransactionId;

  /** The properties specific to this underlying schema transaction. */
  protected final Properties properties;

  /** List of the activepivots impacted in the schema for this transaction. */
  protected final List<IInternalMultiVersionActivePivot> activePivots;

  /** Number of contributions during this transaction. */
  protected final AtomicInteger contributionCount = new AtomicInteger(0);

  /** Number of removals during this transaction. */
  protected final AtomicInteger removalCount = new AtomicInteger(0);

  /** Map of pipelines of this transaction. */
  @Getter private volatile Map<StreamingViewId, Collection<IContributionPipeline>> pipelines;

  /** Timestamp of this transaction. */
  @Getter private final ITimestamp timestamp;

  /** Span used to trace this transaction. */
  @Getter private final Span span;

  /**
   * Constructor.
   *
   * @param schema the schema where the transaction is on.
   * @param transactionId the sequential ID of the transaction.
   * @param isWhatif <code>true</code> if the transaction is a what-if one.
   * @param databaseTransactionId ID of the datastore transaction on which this transaction is
   *     based.
   * @param properties properties specific to this underlying datastore transaction.
   * @param activePivots activePivots impacted in the schema for this transaction.
   */
  @SuppressWarnings("checkstyle:HiddenField")
  public ActivePivotSchemaTransaction(
      ActivePivotSchema schema,
      long transactionId,
      boolean isWhatif,
      String databaseTransactionId,
      Properties properties,
      Map<String, ActivePivotContainer> activePivots) {
    this.schema = schema;
    this.id = transactionId;
    // A null properties argument becomes an empty set, so properties is never null once built.
    this.properties = properties != null ? properties : new Properties();
    this.isWhatIf = isWhatif;
    this.databaseTransactionId = databaseTransactionId;
    this.state = State.STARTED;
    // A fair lock, so a waiting commit or rollback writer is not held off forever by a stream of
    // readers running work in withinTransaction.
    this.stateLock = new ReentrantReadWriteLock(true);
    this.start = System.nanoTime();
    // Distributed cubes are never part of the transaction; in a what-if transaction, cubes without
    // an epoch dimension are dropped as well.
    this.activePivots =
        activePivots.values().stream()
            .map(ActivePivotContainer::getInstance)
            .filter(p -> !p.isDistributed())
            .filter(pivot -> (!canIgnore(pivot)))
            .collect(Collectors.toList());
    // Built after the pivots are filtered, so each remaining cube gets its own transaction created
    // here.
    this.pipelines = buildPipelines(this.activePivots);
    // The first non-null timestamp among the cube transactions is taken; construction fails when
    // no cube provides one, which includes an empty cube list.
    this.timestamp =
        this.activePivots.stream()
            .map(activePivot -> activePivot.getOrCreateTransaction().getTimestamp())
            .filter(Objects::nonNull)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No timestamp defined"));

    // Sorted names keep the span attribute stable regardless of map order.
    final String cubeNames =
        this.schema.getActivePivotContainers().keySet().stream().sorted().toList().toString();
    final String managerName = this.schema.getTransactionManager().getClass().getSimpleName();
    this.span =
        ObservabilityUtil.buildSpanNotStarted(Span.current(), "active-pivot-schema-transaction")
            .setAttribute("cube-names", cubeNames)
            .setAttribute("manager-name", managerName)
            .startSpan();
  }

  /**
   * Sets the previous {@link IInternalDatabaseVersion} in the {@link ActivePivotSchema}.
   *
   * @param previousDatabaseVersion the previous {@link IInternalDatabaseVersion}.
   */
  public void setPreviousDatabaseVersion(IInternalDatabaseVersion previousDatabaseVersion) {
    // A null previous version leaves the rollback epoch unchanged but is still passed on to every
    // cube transaction.
    if (previousDatabaseVersion != null) {
      this.rollBackEpochId = previousDatabaseVersion.getEpochId();
    }
    for (IInternalMultiVersionActivePivot activePivot : this.activePivots) {
      activePivot.getOrCreateTransaction().setPreviousDatabaseVersion(previousDatabaseVersion);
    }
  }

  /**
   * @return time at which the transaction was created.
   */
  public long getStartTime() {
    return this.start;
  }

  /**
   * Reset the underlying transactions for this schema transaction and the associated ActivePivot
   * ones.
   */
  public void reset() {
    withinTransaction(
        () -> {
          final long before = System.nanoTime();
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine(
                MessageUtil.formMessage(
                    "Start reset of the {0} {1}",
                    this.schema.getClass().getSimpleName(), this.schema.getId()));
          }

          // The pipeline map is rebuilt after the reset so it reflects the pipelines of the reset
          // transactions.
          this.activePivots.forEach(p -> p.getTransaction().reset(true));
          this.pipelines = buildPipelines(this.activePivots);

          if (LOGGER.isLoggable(Level.FINE)) {
            Duration duration = Duration.ofNanos(System.nanoTime() - before);
            LOGGER.fine(
                MessageUtil.formMessage(
                    "Reset of the {0} {1} completed in {2} ms",
                    this.schema.getClass().getSimpleName(), this.schema.getId(), duration.toMillis()));
          }
        });
  }

  /**
   * Executes the provided action while holding the read lock.
   *
   * @param action action to execute while acquiring the read lock.
   */
  public void withinTransaction(Runnable action) {
    // The read lock lets many actions run at once, but blocks while commit or rollback holds the
    // write lock and waits for running actions to finish.
    LockUtil.acquireLock(this.stateLock.readLock(), LOGGER);
    try {
      action.run();
    } finally {
      LOGGER.fine("Release the transaction state read lock.");
      this.stateLock.readLock().unlock();
    }
  }

  /**
   * Returns all the data flow pipelines of this transaction.
   *
   * @param activePivots list of activePivots to extract pipelines from.
   * @return all the data flow pipelines of this transaction mapped to their target streaming views
   */
  private static Map<StreamingViewId, Collection<IContributionPipeline>> buildPipelines(List<IInternalMultiVersionActivePivot> activePivots) {
    // Merges per-cube pipeline maps into one map keyed by view; sets drop a pipeline listed twice
    // for the same view. The identity map is mutated, which is fine here because the stream is
    // sequential.
    return activePivots.stream()
        .map(activePivot -> activePivot.getOrCreateTransaction().getPipelines())
        .reduce(
            new HashMap<>(),
            (res, ff) -> {
              ff.forEach(
                  (key, value) -> res.computeIfAbsent(key, v -> new HashSet<>()).addAll(value));
              return res;
            });
  }

  /**
   * Whether the pivot can be ignored by this transaction: a what-if transaction ignores the pivots
   * whose epoch dimension is not enabled.
   *
   * @param activePivot the pivot
   * @return true if the pivot can be ignored by this transaction.
   */
  protected boolean canIgnore(IMultiVersionActivePivot activePivot) {
    return isWhatIf && !activePivot.getDescription().getEpochDimensionDescription().isEnabled();
  }

  /**
   * Commits this transaction to share its modifications with the {@link IEpoch}.
   *
   * @param epoch the epoch to be committed.
   * @throws ActivePivotTransactionException if the commit of a pivot fails
   */
  public IActivePivotSchemaTransactionInfo commit(IEpoch epoch)
      throws ActivePivotTransactionException {
    // The write lock waits for every action running under withinTransaction before the state is
    // checked.
    LockUtil.acquireLock(this.stateLock.writeLock(), LOGGER);
    try (final Scope ignored = span.makeCurrent()) {
      span.setAttribute("action", "commit-transaction");
      try {
        // Commit is allowed only from STARTED; a second commit or a commit after rollback fails
        // here.
        if (State.STARTED != getState()) {
          throw new IllegalStateException(
              "The transaction was expected to be in state "
                  + State.STARTED
                  + ", but was "
                  + getState());
        }
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(MessageUtil.formMessage("Schema transaction {0}: Collecting the transactions to commit.", this.id));
        }

        final List<IInternalMultiVersionActivePivot> transactedPivots = new ArrayList<>(this.activePivots.size());
        for (IInternalMultiVersionActivePivot pivot : this.activePivots) {
          // The pivots were already filtered in the constructor, so this check keeps the same set.
          if (!canIgnore(pivot)) {
            pivot.getOrCreateTransaction();
            transactedPivots.add(pivot);
          }
        }

        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(MessageUtil.formMessage("Schema transaction {0}: Creating the commit action.", this.id));
        }
        final List<IActivePivotTransactionInfo> transactionResults =
            new ArrayList<>(transactedPivots.size());
        if (!transactedPivots.isEmpty()) {
          try {
            // One task per pivot (batch size 1), so each execute call sees from as the index of a
            // single pivot.
            final BoundedAction commitAction =
                new BoundedAction(transactedPivots.size(), 1) {
                  @Override
                  protected void execute(int from, int to) {
                    final IInternalMultiVersionActivePivot pivot = transactedPivots.get(from);
                    final IActivePivotTransaction transaction = pivot.getTransaction();
                    final long transactionStartTime = pivot.getTransaction().getStartTime();
                    final long commitStartTime = System.nanoTime();
                    pivot.commit(epoch);
                    final long endTime = System.nanoTime();
                    // Called from several pool threads at once, so the order of results follows
                    // completion order, not pivot order.
                    synchronized (transactionResults) {
                      transactionResults.add(transaction.getTransactionInfo());
                    }

                    final ActivePivotTransactionCommittedEvent event =
                        new ActivePivotTransactionCommittedEvent(
                            ActivePivotSchemaTransaction.this.schema.getId(),
                            Set.of(pivot.getId()),
                            ActivePivotSchemaTransaction.this.id,
                            epoch.getId(),
                            TimeUnit.NANOSECONDS.toMillis(commitStartTime - transactionStartTime),
                            TimeUnit.NANOSECONDS.toMillis(endTime - commitStartTime));
                    IHealthEventDispatcher.onEvent(event);
                  }
                };
            if (LOGGER.isLoggable(Level.FINEST)) {
              LOGGER.finest(MessageUtil.formMessage("Schema transaction {0}: Executing the commit action.", this.id));
            }
            // Runs inline when already inside a fork-join pool, to avoid submitting to the common
            // pool and blocking a worker on invoke.
            if (ForkJoinTask.inForkJoinPool()) {
              RecursiveBoundedAction.execute(commitAction);
            } else {
              AtotiPools.commonPool().invoke(new RecursiveBoundedAction(commitAction));
            }
          } catch (Exception ex) {
            // Any failure of a cube commit is wrapped, so callers see a single
            // ActivePivotTransactionException.
            throw new ActivePivotTransactionException(ex);
          }
        } else {
          LOGGER.warning(
              () ->
                  MessageUtil.formMessage(
                      "[Schema {0}]: Found 0 ActivePivot when committing transaction #{1} for epoch {2}",
                      this.schema.getId(), this.id, epoch));
        }
        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(MessageUtil.formMessage("Schema transaction {0}: Collecting the commit information.", this.id));
        }

        if (LOGGER.isLoggable(Level.FINEST)) {
          LOGGER.finest(MessageUtil.formMessage("Schema transaction {0}: Creating the schema transaction info.", this.id));
        }
        return createSchemaTransactionInfo(epoch, transactionResults);
      } catch (Exception ex) {
        span.recordException(ex).setStatus(StatusCode.ERROR, ex.getMessage());
        throw ex;
      } finally {
        // The state becomes COMMITTED even when the commit failed, so the transaction cannot be
        // committed or rolled back again.
        this.state = State.COMMITTED;
        span.setAttribute("epoch-id", Long.toString(epoch.getId())).end();
        this.releaseStateWriteLock();
        // Wakes threads blocked in awaitCompletion; this runs after the state change so their loop
        // ends.
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

  private void releaseStateWriteLock() {
    LOGGER.fine("Release the transaction state write lock.");
    this.stateLock.writeLock().unlock();
  }

  /**
   * Creates the {@link SchemaTransactionInfo} corresponding to this Schema transaction.
   *
   * @param epoch the epoch where the underlying transaction was committed
   * @param pivotsTransactionInfo the info of all activepivots transactions where the underlying
   *     transaction was committed
   * @return the transaction info
   */
  protected IActivePivotSchemaTransactionInfo createSchemaTransactionInfo(
      IEpoch epoch, List<IActivePivotTransactionInfo> pivotsTransactionInfo) {
    return new SchemaTransactionInfo(
        this.id,
        epoch,
        this.properties,
        this.contributionCount.get(),
        this.removalCount.get(),
        pivotsTransactionInfo);
  }

  /**
   * Rolls back this transaction.
   *
   * @throws ActivePivotTransactionException if the rollback fails
   */
  public void rollback() throws ActivePivotTransactionException {
    // Takes the write lock, so a rollback cannot interleave with running actions or a commit.
    LockUtil.acquireLock(this.stateLock.writeLock(), LOGGER);
    try (final Scope ignored = span.makeCurrent()) {
      span.setAttribute("action", "rollback-transaction");
      try {
        if (State.STARTED != getState()) {
          throw new IllegalStateException(
              "The transaction was expected to be in state "
                  + State.STARTED
                  + ", but was "
                  + getState());
        }

        // re-init
        this.contributionCount.set(0);
        this.removalCount.set(0);

        // Every cube of the transaction is rolled back in order; the first failure stops the loop
        // but the state still ends as ROLLED_BACK.
        for (var activePivot : activePivots) {
          activePivot.rollback();
        }
      } catch (Exception ex) {
        span.recordException(ex).setStatus(StatusCode.ERROR, ex.getMessage());
        throw ex;
      } finally {
        this.state = State.ROLLED_BACK;
        span.end();
        this.releaseStateWriteLock();
        synchronized (this) {
          notifyAll();
        }
      }
    }
  }

  /**
   * Waits for the completion of this transaction. This happens when it is either committed or
   * rolled back.
   *
   * @throws InterruptedException if the current thread is interrupted.
   */
  public synchronized void awaitCompletion() throws InterruptedException {
    // The loop guards against spurious wakeups; state is volatile and is set before notifyAll.
    while (this.state == State.STARTED) {
      wait();
    }
  }

  /** @return the ID of this transaction. */
  public long getId() {
    return this.id;
  }

  /** @return the datastore ID of this transaction. */
  public String getDatabaseTransactionId() {
    return this.databaseTransactionId;
  }

  /** @return the number of contributions during this transaction. */
  public int getContributionCount() {
    return this.contributionCount.get();
  }

  /** @return the number of removals during this transaction. */
  public int getRemovalCount() {
    return this.removalCount.get();
  }

  @Override
  public String toString() {
    return "ActivePivotSchemaTransaction{"
        + "id="
        + id
        + ", schema="
        + schema.getId()
        + ", start="
        + start
        + ", rollBackEpochId="
        + rollBackEpochId
        + ", isWhatIf="
        + isWhatIf
        + ", databaseTransactionId='"
        + databaseTransactionId
        + '\''
        + ", activePivots="
        + activePivots.stream()
            .map(IMultiVersionActivePivot::getId)
            .collect(Collectors.joining(", "))
        + ", contributionCount="
        + contributionCount
        + ", removalCount="
        + removalCount
        + '}';
  }
}
