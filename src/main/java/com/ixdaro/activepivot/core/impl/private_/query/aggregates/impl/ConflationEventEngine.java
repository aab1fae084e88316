package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.realtime.IMergeableEvent;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncProcessedEvent;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ICompositeActivePivotTransactionInfo;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import lombok.RequiredArgsConstructor;

/**
 * Conflates the events received from streams, per branch, and publishes them to its consumers.
 */
public class ConflationEventEngine {
  private static final Logger LOGGER = Logger.getLogger(ConflationEventEngine.class.getName());

  /** Pivot that created this engine. */
  protected final IInternalMultiVersionActivePivot pivot;

  /**
   * Handles the processing of events (both transactional and non-transactional ones). These events
   * are received and processed sequentially, yet the processing may be done in parallel if
   * possible. Thus the order of processing cannot be guaranteed (except for transactional events).
   */
  protected volatile MultiBranchEventsProcessingAction processingAction;

  /** The number of events above which we ignore all the events, except for transactional ones. */
  protected volatile int maxQueueSizeForNonTransactionalEvents = Integer.MAX_VALUE;

  /** The maximum interval between two events (in milliseconds). If embargo, we ignore events. */
  protected volatile long maxEventWaitIntervalInMs = 60000L;

  /** Lock used to block concurrent event consumption. */
  protected final StampedLock conflationLock = new StampedLock();

  /** Listeners to log the progress of processing of both transactional and non-transactional events. */
  protected final List<IConflatedEventProcessingListener> conflatedEventProcessingListeners;

  /**
   * Maximum number of queued events for the master branch before blocking the pivot. Read from the
   * property {@link IxdaRoProperty#MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY}, -1 if not
   * set.
   */
  protected volatile int maxMasterBranchTransactionalEventsQueueSize =
      PropertyRegistry.getInteger(IxdaRoProperty.MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY, -1);

  /**
   * Maximum age of the oldest transaction on the master branch before blocking the pivot. Read from
   * the property {@link IxdaRoProperty#MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY}, -1 if not
   * set.
   */
  protected volatile long maxMasterBranchTransactionalEventsDelayTimeMs =
      PropertyRegistry.getLong(IxdaRoProperty.MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY, -1L);

  protected final Collection<IConflationConsumer> consumers;

  /**
   * Constructor.
   *
   * @param pivot Pivot that created this engine.
   */
  public ConflationEventEngine(IInternalMultiVersionActivePivot pivot) {
    this.pivot = pivot;
    this.consumers = new CopyOnWriteArrayList<>();

    this.conflatedEventProcessingListeners = new CopyOnWriteArrayList<>();

    // Adds a default logging listener.
    this.conflatedEventProcessingListeners.add(new DefaultLoggingConflatedTransactionListener());
  }

  /** Adds a conflation event listener. */
  public void addConsumer(IConflationConsumer consumer) {
    consumers.add(consumer);
  }

  /** Removes a conflation event listener. */
  public void removeConsumer(IConflationConsumer consumer) {
    consumers.remove(consumer);
  }

  /**
   * Indicates whether an event is transactional.
   *
   * @param event The event for test.
   * @return Whether the event is transactional.
   */
  protected boolean isTransactionalEvent(Object event) {
    return event instanceof IActivePivotTransactionInfo;
  }

  /**
   * Waits for the currently running action to complete. Returns immediately if there is no running
   * action.
   *
   * <p>Does not cancel the action upon interruption.
   */
  public void awaitCurrentAction() {
    final MultiBranchEventsProcessingAction currentAction = this.processingAction;
    if (currentAction != null) {
      currentAction.quietlyJoin();
    }
  }

  /**
   * Checks the given action and joins if necessary.
   *
   * @param currentAction The action to process.
   */
  protected void awaitCurrentAction(MultiBranchEventsProcessingAction currentAction) {
    if (LOGGER.isLoggable(Level.FINER)) {
      LOGGER.finer("Waiting for the current action " + currentAction + " to complete");
    }
    final int maxQueueSize = this.maxMasterBranchTransactionalEventsQueueSize;
    if (!currentAction.isDone()
        && maxQueueSize > 0
        && (currentAction.getMasterBranchTransactionalEventsQueueSize() >= maxQueueSize)) {
      LOGGER.info(
          "The transaction queue size exceeds "
              + maxQueueSize
              + " events. Awaiting the current action.");
      currentAction.quietlyJoin();
    }

    final long maxWaitTimeMs = this.maxMasterBranchTransactionalEventsDelayTimeMs;
    if (!currentAction.isDone()
        && maxWaitTimeMs > 0
        && (currentAction.getMasterBranchTransactionalEventsQueueSize() > 0)) {
      final long firstInfoTimeNs = currentAction.getMasterBranchFirstTransactionalEventTime();
      final long waitTimeMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstInfoTimeNs);
      if (waitTimeMs > maxWaitTimeMs) {
        LOGGER.info(
            "The oldest transaction has been waiting for "
                + waitTimeMs
                + "ms (max="
                + maxWaitTimeMs
                + "). Awaiting the current action.");
        currentAction.quietlyJoin();
      }
    }
  }

  /**
   * Waits for the currently running action if the transaction queue of the master branch is too
   * large or its oldest transaction has waited too long. Returns immediately if there is no running
   * action.
   *
   * <p>Does not cancel the action upon interruption.
   */
  public void awaitCurrentActionIfNeeded() {
    final MultiBranchEventsProcessingAction currentAction = this.processingAction;

    if (currentAction != null) {
      awaitCurrentAction(currentAction);
    }
  }

  /**
   * Consumes an event. Submits the event to the processing queue, then waits for its processing if
   * the event is not transactional.
   *
   * @param <EventT> Type of the event.
   * @param stream Stream having produced the event.
   * @param event Event to publish.
   * @param epoch Epoch of the event.
   */
  public <EventT> void consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine(
          "Received event of type " + (event != null ? event.getClass() : "null") + "");
    }

    final Future<?> toWaitUpon;
    synchronized (this) {
      MultiBranchEventsProcessingAction processingActionSnapshot = this.processingAction;
      if (processingActionSnapshot == null) {
        // The action stays the current one while it is not yet submitted, so events arriving on
        // any thread keep being added to it; only tryPerformActionsAsync swaps it out, under the
        // same monitor.
        this.processingAction = (processingActionSnapshot = new MultiBranchEventsProcessingAction());
      }

      // First submit the events
      toWaitUpon = processingActionSnapshot.addEvent(stream, event, epoch);

      // Then execute the pending requests
      tryPerformActionsAsync();
    }

    // Only non-transactional events return a sync to wait on; transactional events return null, so
    // their caller does not block here.
    if (toWaitUpon != null) {
      try {
        // Wait for the processing of the event
        toWaitUpon.get();
      } catch (InterruptedException | ExecutionException e) {
        // The interrupt flag is restored before wrapping, so callers further up can still see that
        // the thread was interrupted.
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        throw new IxdaRoRuntimeException(e);
      }
    }
  }

  /**
   * Tries to process a new action.
   *
   * @return Whether the action has been submitted to the {@link java.util.concurrent.ForkJoinPool
   *     pool}.
   */
  protected synchronized boolean tryPerformActionsAsync() {
    final StampedLock lock = this.conflationLock;
    // tryWriteLock returns 0 when an action is running or the lock is held externally; the running
    // action calls this method again when it completes, so pending events are not lost.
    final long stamp = lock.tryWriteLock();
    if (stamp != 0) {
      final MultiBranchEventsProcessingAction processingActionSnapshot = this.processingAction;
      if (processingActionSnapshot != null) {
        // Create a new processing action while the other one is being processed
        this.processingAction = processingActionSnapshot.computeNextAction();

        // Hand the stamp over to the action, which releases the lock on completion
        processingActionSnapshot.setLockStamp(stamp);
        // From here the stamp belongs to the submitted action; it is released in
        // onRegularCompletion or onExceptionalCompletion, never by this method.
        AtotiThreadPool.submitOrFork(AtotiPools.commonPool(), processingActionSnapshot);

        return true;
      } else {
        // Nothing to do
        // Release stamp to have sensible behavior on external write lock
        lock.unlock(stamp);
      }
    }

    return false;
  }

  /**
   * @param <EventT> Type of the event.
   * @param stream Stream having produced the event.
   * @param event Event to publish.
   * @param pivotVersion the pivot version.
   * @param heads the heads.
   */
  protected <EventT> void publishEvent(
      IStream<EventT> stream,
      EventT event,
      IActivePivotVersion pivotVersion,
      Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    // Consumers are called in order on the processing thread; an exception from one skips the
    // remaining consumers for this event.
    for (final IConflationConsumer consumer : this.consumers) {
      consumer.onEvent(stream, event, pivotVersion, heads);
    }
  }

  /** Event consumer of the ConflationEventEngine. */
  @FunctionalInterface
  public interface IConflationConsumer {
    /**
     * @param <EventT> Type of the event.
     * @param stream Stream having produced the event.
     * @param event Event to publish.
     * @param pivotVersion the relevant PivotVersion
     * @param heads the pivot heads for the event's branch.
     */
    <EventT> void onEvent(
            IStream<EventT> stream,
            EventT event,
            IActivePivotVersion pivotVersion,
            Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads);
  }

  /** Conflated events processing action for all the branches. */
  @SuppressWarnings({"EqualsAndHashcode", "SerializableHasSerializationMethods"})
  protected class MultiBranchEventsProcessingAction extends CancellableCountedCompleter<Void> {

    /** Default serial ID. */
    private static final long serialVersionUID = 60113L;

    /** Composite events processing action for each branch. */
    protected final Map<String, CompositeEventsProcessingAction> compositeActions = new HashMap<>();

    /** Stamp used when the processing is locked. */
    protected long lockStamp;

    /** Constructor for an event worthy processing action. */
    public MultiBranchEventsProcessingAction() {
      // The top-level action has no parent, so its completion does not propagate further up.
      super((CancellableCountedCompleter<?>) null);
    }

    /**
     * Sets the lock stamp.
     *
     * @param stamp Lock stamp for this scheduled action
     */
    public void setLockStamp(long stamp) {
      this.lockStamp = stamp;
    }

    /**
     * Adds an event to the right composite events processing action, upon its branch.
     *
     * @param <EventT> Type of the event.
     * @param stream Stream having produced the event.
     * @param event Event to publish.
     * @param epoch Epoch of the event.
     * @return The task to wait upon, or {@code null} if there is none.
     */
    public <EventT> ForkJoinTask<?> addEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
      // Report the event to the composite action for the corresponding branch
      final String branch = StreamEventUtil.getEventBranch(event, epoch);

      // compositeActions is only changed while the caller holds the engine monitor, and is read by
      // the processing thread once submitted.
      final Map<String, CompositeEventsProcessingAction> compositeActionsSnapshot =
          this.compositeActions;
      final CompositeEventsProcessingAction action =
          compositeActionsSnapshot.computeIfAbsent(
              branch, b -> new CompositeEventsProcessingAction(this, b));

      // Returns null for transactional events and for events without a pivot version, so the
      // caller does not block on them.
      return action.addEvent(stream, event, epoch);
    }

    @Override
    protected void computeSafely() throws Throwable {
      final StampedLock lock = ConflationEventEngine.this.conflationLock;

      // The action must own the write lock handed over by tryPerformActionsAsync; a missing or
      // stale stamp means the handover was broken.
      if (!lock.isWriteLocked() || !lock.validate(this.lockStamp)) {
        throw new IllegalStateException();
      }

      // Execute conflated transactions and event actions, picking the oldest ones
      // (as CompositeEventsProcessingAction implements the Comparable interface)
      final Collection<? extends CompositeEventsProcessingAction> actions =
          this.compositeActions.values();
      // With no branches the pending count stays at zero, so the action completes directly and
      // still releases the lock on completion.
      final int numActions = actions.size();
      if (numActions > 0) {
        final CompositeEventsProcessingAction[] actionsArr =
            actions.toArray(new CompositeEventsProcessingAction[numActions]);

        // Sets the number of tasks expected to complete before completing this one
        this.addToPendingCount(numActions);
        // Branches with transactions run first, ordered by epoch id; branches with only
        // non-transactional events follow, ordered by branch name.
        Arrays.sort(actionsArr);

        for (int i = 0; i < numActions; i++) {
          // Executing each task synchronously, in order
          actionsArr[i].compute();
        }
      }
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
      // Completion callbacks run once all children are done, which is the point where the lock may
      // be released.
      super.onRegularCompletion(caller);

      final StampedLock lock = ConflationEventEngine.this.conflationLock;

      // The same ownership check as in computeSafely guards against unlocking a lock this action
      // does not hold.
      if (!lock.isWriteLocked() || !lock.validate(this.lockStamp)) {
        throw new IllegalStateException();
      }
      // Unlock comes before the retry so that tryPerformActionsAsync can take the write lock again
      // for events queued meanwhile.
      lock.unlock(this.lockStamp);
      ConflationEventEngine.this.tryPerformActionsAsync();
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
      // A failing listener must not prevent the lock release below; its error is attached to the
      // original exception.
      try {
        // Log error
        for (final IConflatedEventProcessingListener listener :
            ConflationEventEngine.this.conflatedEventProcessingListeners) {
          listener.onUnexpectedErrorDuringConflatedTransactionProcessing(ex, caller);
        }
      } catch (Throwable t) {
        ex.addSuppressed(t);
      }

      final StampedLock lock = ConflationEventEngine.this.conflationLock;

      if (!lock.isWriteLocked() || !lock.validate(this.lockStamp)) {
        throw new IllegalStateException();
      }
      // Releasing here keeps the engine going after a failure; otherwise the lock would stay held
      // and no later action could start.
      lock.unlock(this.lockStamp);
      ConflationEventEngine.this.tryPerformActionsAsync();

      return super.onExceptionalCompletion(ex, caller);
    }

    /**
     * Computes the next action.
     *
     * @return The next action, or {@code null} if there is none (and they will be created while
     *     events arrive).
     */
    public MultiBranchEventsProcessingAction computeNextAction() {
      // A new parent is required because children are linked to their parent's pending count; old
      // children cannot be reused.
      final MultiBranchEventsProcessingAction next = new MultiBranchEventsProcessingAction();
      boolean hasNext = false;

      for (final CompositeEventsProcessingAction action : this.compositeActions.values()) {
        final CompositeEventsProcessingAction nextAction = action.computeNextAction(next);
        if (nextAction != null) {
          hasNext = true;
          // Only branches with carried-over events are kept; branches returning null start empty
          // in the next action.
          next.compositeActions.put(nextAction.branch, nextAction);
        }
      }

      // Null means no pending work, so the engine creates a fresh action when the next event
      // arrives.
      return hasNext ? next : null;
    }

    /**
     * Returns the current queue size of the {@link IEpoch#MASTER_BRANCH_NAME master branch} among
     * all the branches concerned by this event engine.
     *
     * @return the master branch transactional event queue size
     */
    public int getMasterBranchTransactionalEventsQueueSize() {
      final CompositeEventsProcessingAction action =
          this.compositeActions.get(IEpoch.MASTER_BRANCH_NAME);
      // Returns 0 when no master branch event was added to this action.
      return action != null ? action.info.getSize() : 0;
    }

    /**
     * Returns the time of arrival of the first transaction on the {@link IEpoch#MASTER_BRANCH_NAME
     * master branch}.
     *
     * @return the arrival time in nanoseconds, or {@code 0} if there is none.
     */
    public long getMasterBranchFirstTransactionalEventTime() {
      final CompositeEventsProcessingAction action =
          this.compositeActions.get(IEpoch.MASTER_BRANCH_NAME);
      // Returns 0 when the master branch has no action; callers check the queue size first so this
      // 0 is not used as a time.
      return action != null ? action.info.getFirstInfoAddTime() : 0L;
    }
  }

  /**
   * Composite events processing action. Handles a composite stream aggregating several sources of
   * events for a particular branch. It handles both transactional and non-transactional events,
   * and manages the conflation of the non-transactional events when the queue grows too large.
   */
  @SuppressWarnings("EqualsAndHashcode")
  protected class CompositeEventsProcessingAction extends CancellableCountedCompleter<Void>
      implements Comparable<CompositeEventsProcessingAction> {

    /** Default serial ID. */
    private static final long serialVersionUID = 60113L;

    /** Branch to which the actions are linked. */
    protected final String branch;

    /** Composite transactional information. */
    protected final ICompositeActivePivotTransactionInfo info;

    /**
     * Transactional event stream. It is used to publish the composite transaction when it is
     * complete.
     */
    protected IStream<IActivePivotTransactionInfo> transactionStream;

    /**
     * Non-transactional event stream. The map maintains at most one event per stream. It is used to
     * publish them one by one.
     */
    protected final Map<IStream<?>, NonTransactionalEventProcessingAction<?>> nonTransactionalEvents;

    /**
     * Constructor for the parent action.
     *
     * @param parent Parent action
     * @param branch Branch linked to this action
     */
    public CompositeEventsProcessingAction(
        final MultiBranchEventsProcessingAction parent, final String branch) {
      super(parent);

      this.branch = branch;
      // Each branch action gets its own composite info, so transactions of different branches are
      // never merged together.
      this.info = ConflationEventEngine.this.pivot.createCompositeTransactionInfo();
      this.nonTransactionalEvents = new HashMap<>();
    }

    /**
     * Constructor to create the next action, maintaining the unprocessed events.
     *
     * @param parent Parent action
     * @param branch Branch linked to this action
     * @param nonTransactionalEvents Non-transactional events
     */
    protected CompositeEventsProcessingAction(
        final MultiBranchEventsProcessingAction parent,
        final String branch,
        final Map<IStream<?>, NonTransactionalEventProcessingAction<?>> nonTransactionalEvents) {
      this(parent, branch);

      // Each carried event is wrapped in a new action linked to this parent, keeping its sync and
      // creation time so that waiting callers are released and wait times still count from the
      // first arrival.
      for (final Map.Entry<IStream<?>, NonTransactionalEventProcessingAction<?>> entry :
          nonTransactionalEvents.entrySet()) {
        this.nonTransactionalEvents.put(entry.getKey(), this.relink(entry.getValue()));
      }
    }

    /**
     * Recreates an action of a previous branch action under this one, keeping its sync and
     * creation time (typed by the action's event type, so its stream and event match).
     *
     * @param <EventT> type of the event of the action
     * @param existingAction the action to carry over
     * @return the new action, linked to this parent
     */
    private <EventT> NonTransactionalEventProcessingAction<EventT> relink(
        final NonTransactionalEventProcessingAction<EventT> existingAction) {
      return new NonTransactionalEventProcessingAction<>(
          existingAction.sync,
          existingAction.creationTime,
          existingAction.stream,
          existingAction.event,
          existingAction.pivotVersion,
          existingAction.heads,
          this);
    }

    /**
     * Handles an event separating whether it is transactional or not.
     *
     * @param <EventT> Type of the event.
     * @param stream Stream having produced the event.
     * @param event Event to publish.
     * @param epoch Epoch of the event.
     * @return The task to wait upon, or {@code null} if there is none.
     */
    public <EventT> ForkJoinTask<?> addEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
      if (ConflationEventEngine.this.isTransactionalEvent(event)) {
        if (this.transactionStream == null) {
          // The first stream seen for a branch is kept and used to publish the composite
          // transaction, whatever stream later transactions come from.
          this.transactionStream = (IStream<IActivePivotTransactionInfo>) stream;
        }

        final IActivePivotTransactionInfo transInfo = ((IActivePivotTransactionInfo) event);
        this.addInfo(transInfo);

        // Associate the task to the processing task in the transaction info
        transInfo.setProcessingTask(this);

        // Transactional events never block the producer here; backpressure is applied through
        // awaitCurrentActionIfNeeded instead.
        return null;
      } else {
        // Set processing task if the event is an IAsyncProcessedEvent
        if (event instanceof IAsyncProcessedEvent) {
          ((IAsyncProcessedEvent) event).setProcessingTask(this);
        }

        // Add to the non-transactional events map
        return addNonTransactionalEvent(stream, event, epoch);
      }
    }

    /**
     * Extract the pivot heads of an event.
     *
     * @param event the event.
     * @return the heads of the pivot for the event's branch, or the heads of the pivot.
     */
    protected Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads(
        Object event) {
      var heads = StreamEventUtil.getEventHeads(event);
      // Events without their own heads fall back to the pivot's current heads.
      return heads != null ? heads : pivot.getHeads();
    }

    /**
     * Adds a non-transactional event to the stream, going ahead only when a pivot version has been
     * retrieved for the event.
     *
     * @param <EventT> Type of the event.
     * @param stream Stream having produced the event.
     * @param event Event to publish.
     * @param epoch Epoch to add the event to.
     * @return The sync to wait upon, or {@code null} if the event is not added.
     */
    protected <EventT> ForkJoinTask<?> addNonTransactionalEvent(
        IStream<EventT> stream, EventT event, IEpoch epoch) {

      final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads =
          getHeads(event);
      final IActivePivotVersion pivotVersion =
          StreamEventUtil.getEventPivotVersion(event, epoch, heads);
      // An event without a pivot version is dropped and its producer does not wait.
      if (pivotVersion == null) {
        return null;
      }

      final NonTransactionalEventProcessingAction<?> action;
      final NonTransactionalEventProcessingAction<?> prevAction =
          this.nonTransactionalEvents.get(stream);
      if (prevAction != null) {
        // A stream keeps at most one pending event per action; a second one must be merged into
        // the first, otherwise the event is rejected.
        if (event instanceof IMergeableEvent) {
          @SuppressWarnings("unchecked")
          final EventT prevEvent = (EventT) prevAction.event;
          // The new event merges the previous one, so the result holds the data of both and
          // replaces the pending entry.
          final EventT mergedEvent = (EventT) ((IMergeableEvent) event).mergeEvents(prevEvent);

          // Merge the events
          action =
              new NonTransactionalEventProcessingAction<>(
                  prevAction.sync,
                  prevAction.creationTime,
                  stream,
                  mergedEvent,
                  pivotVersion,
                  heads,
                  this);
        } else {
          throw new IllegalStateException(
              "Multiple non-mergeable events have been received for the same "
                  + "stream: stream="
                  + stream.getType()
                  + ", event="
                  + event);
        }
      } else {
        action = new NonTransactionalEventProcessingAction<>(stream, event, pivotVersion, heads,
            this);
      }
      this.nonTransactionalEvents.put(stream, action);

      return action.sync;
    }

    /**
     * Returns the associated transaction information after finalization - if any.
     *
     * @return the associated transaction information after finalization, or {@code null} if there
     *     is no info to process.
     */
    protected ICompositeActivePivotTransactionInfo getTransactionInfo() {
      // Null when the branch received no transaction in this action; non-transactional events then
      // use their own version and heads.
      return this.info.isEmpty() ? null : this.info;
    }

    /**
     * Adds a transactional info to the composite transactional info.
     *
     * @param transInfo Transaction information.
     */
    public void addInfo(IActivePivotTransactionInfo transInfo) {
      this.info.addInfo(transInfo);
    }

    @Override
    protected void computeSafely() throws Throwable {

      final Collection<NonTransactionalEventProcessingAction<?>> actions = this.nonTransactionalEvents.values();

      // The property is read on each run, so a change applies from the next action; the default,
      // true, processes everything on this thread.
      final boolean processEventsSynchronously = PropertyRegistry.getBoolean(
              IxdaRoProperty.SEQUENTIAL_PROCESSING_CONFLATION_EVENT_ENGINE, true);

      // In sequential mode the transaction is published before the non-transactional events, so
      // they see the state after it.
      if (processEventsSynchronously && !this.info.isEmpty()) {
        this.processTransactionInfo();
      }

      // Sets the number of tasks expected to complete before completing this one
      final int numNonTransactionalEvents = actions.size();
      if (numNonTransactionalEvents > 0) {
        // The pending count is set before any child runs or forks, otherwise an early child
        // completion could complete this action too soon.
        this.addToPendingCount(numNonTransactionalEvents);

        // Publish the non-transactional events
        for (final NonTransactionalEventProcessingAction<?> action : actions) {
          if (processEventsSynchronously) {
            action.compute();
          } else {
            // Forked events run concurrently with the transaction publication below, so their
            // order against it is not guaranteed.
            action.fork();
          }
        }
      }

      if (!processEventsSynchronously && !this.info.isEmpty()) {
        // Finally publish the info
        this.processTransactionInfo();
      }
    }

    @Override
    protected boolean autoComplete() {
      // Returning true lets the action complete by itself once its pending children are done.
      return true;
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
      // The action is marked complete so the failure does not leave the parent waiting.
      this.quietlyComplete();
      return super.onExceptionalCompletion(ex, caller);
    }

    /**
     * Computes the next action, parent included. Manages the embargo and the conflation.
     *
     * @param parent The new parent (required as all branches get recomputed at the same time).
     * @return The next action, or {@code null} if there is none (and they will be created while
     *     events arrive)
     */
    public CompositeEventsProcessingAction computeNextAction(
        MultiBranchEventsProcessingAction parent) {
      // Only non-transactional events are ever carried to the next action; pending transactions
      // are always published by the current one.
      if (!this.nonTransactionalEvents.isEmpty()) {
        // Carrying over only happens once more than maxQueueSizeForNonTransactionalEvents
        // transactions are queued; with the default Integer.MAX_VALUE it never happens.
        if (this.info.getSize() > maxQueueSizeForNonTransactionalEvents) {
          final long currentTime = System.nanoTime();
          final long oldestEventTime = getOldestEventTime();
          final long waitTimeMs = TimeUnit.NANOSECONDS.toMillis(currentTime - oldestEventTime);
          // With the default of 60000 ms, events older than one minute are not carried over again
          // and run with the current action; younger ones are moved to the next action.
          if (waitTimeMs > maxEventWaitIntervalInMs) {
            logEventsForced(waitTimeMs);
            // we won't create a new action. LOG & EMBARGO
            return null;
          } else {
            // Conflation on non-transactional events
            final CompositeEventsProcessingAction next =
                new CompositeEventsProcessingAction(parent, this.branch, this.nonTransactionalEvents);
            // Logging happens before clear, so the listeners still receive the list of moved
            // events.
            logEventsIgnored(waitTimeMs);
            this.nonTransactionalEvents.clear();
            return next;
          }
        }
      }

      return null;
    }

    /**
     * Processes the transaction information, by completing this transaction information.
     */
    protected void processTransactionInfo() {
      final long startTime = System.nanoTime();
      // complete is called before reading the first add time and epochs below.
      final IActivePivotTransactionInfo event = this.info.complete();
      // Example: a first transaction added at t=1_000_000_000 ns and processing starting at
      // t=3_500_000_000 ns gives a wait of 2500 ms.
      final long oldestWait = TimeUnit.NANOSECONDS.toMillis(startTime - this.info.getFirstInfoAddTime());

      logStartConflatedTransactionProcessing(oldestWait);

      final Event jfrEvent = new ConflatedTransactionProcessingEvent(
              Arrays.toString(this.info.getAllEpochIds()));

      // The JFR event covers only the publication to consumers, not listener logging or completion
      // notification.
      jfrEvent.begin();
      try {
        publishEvent(this.transactionStream, event, event.getActivePivotVersion(), event.getHeads());
      } finally {
        jfrEvent.commit();
      }

      // Completion is notified only after every consumer has received the transaction.
      this.info.notifyProcessingTaskCompletion(this);

      final long endTime = System.nanoTime();
      final long processingTimeMs = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);

      // The total time is the wait of the oldest transaction plus the processing time.
      logEndConflatedTransactionProcessing(processingTimeMs, processingTimeMs + oldestWait);
    }

    /**
     * Returns the timestamp of the oldest event waiting for processing.
     *
     * @return the timestamp of the oldest event waiting for processing.
     */
    protected long getOldestEventTime() {
      // Returns Long.MAX_VALUE when there is no pending event; the caller only calls it when the
      // map is non-empty.
      long time = Long.MAX_VALUE;
      for (final NonTransactionalEventProcessingAction<?> action :
          this.nonTransactionalEvents.values()) {
        final long eventTime = action.creationTime;
        if (eventTime < time) {
          time = eventTime;
        }
      }

      return time;
    }

    /**
     * Logs that the processing of the composite transaction has started.
     *
     * @param oldestWaitMs Wait time of the oldest transaction, in milliseconds
     */
    protected void logStartConflatedTransactionProcessing(long oldestWaitMs) {
      for (final IConflatedEventProcessingListener listener :
          ConflationEventEngine.this.conflatedEventProcessingListeners) {
        listener.startConflatedTransactionProcessing(this.info, oldestWaitMs);
      }
    }

    /**
     * Logs that processing of composite transaction is done.
     *
     * @param processingTimeMillis processing time
     * @param totalTimeMillis total time since the oldest transaction arrived (part of processing
     *     time)
     */
    protected void logEndConflatedTransactionProcessing(
        long processingTimeMillis, long totalTimeMillis) {
      for (final IConflatedEventProcessingListener listener :
          ConflationEventEngine.this.conflatedEventProcessingListeners) {
        listener.endConflatedTransactionProcessing(this.info, processingTimeMillis, totalTimeMillis);
      }
    }

    /**
     * Logs that events with the given transactional info are ignored.
     *
     * @param timeSinceLastEventsMs the time since the oldest event
     */
    protected void logEventsIgnored(long timeSinceLastEventsMs) {
      final List<Object> events = new ArrayList<>();
      for (final NonTransactionalEventProcessingAction<?> action :
          this.nonTransactionalEvents.values()) {
        events.add(action.event);
      }
      for (final IConflatedEventProcessingListener listener :
          ConflationEventEngine.this.conflatedEventProcessingListeners) {
        listener.onEventsIgnored(
            events, this.info, timeSinceLastEventsMs, maxEventWaitIntervalInMs);
      }
    }

    /**
     * Logs that events with the given transactional info are forced.
     *
     * @param timeSinceLastEventsMs the time since the oldest event
     */
    protected void logEventsForced(long timeSinceLastEventsMs) {
      final List<Object> events = new ArrayList<>();
      for (final NonTransactionalEventProcessingAction<?> action :
          this.nonTransactionalEvents.values()) {
        events.add(action.event);
      }
      for (final IConflatedEventProcessingListener listener :
          ConflationEventEngine.this.conflatedEventProcessingListeners) {
        listener.onEventsForced(events, this.info, timeSinceLastEventsMs, maxEventWaitIntervalInMs);
      }
    }

    @Override
    public int compareTo(CompositeEventsProcessingAction other) {
      if (!this.info.isEmpty()) {
        final IEpoch myEpoch = this.info.getEpoch();
        if (!other.info.isEmpty()) {
          // Epoch ids are compared strictly and never return 0, so equal ids keep no stable order;
          // the method is only used for sorting.
          return myEpoch.getId() < other.info.getEpoch().getId() ? -1 : 1;
        } else {
          // Only the left action has a transaction, so it is put first
          return -1;
        }
      } else if (!other.info.isEmpty()) {
        // Only the right action has a transaction, so it is put first
        return 1;
      } else {
        // None has a transaction, they are sorted by branch name
        return this.branch.compareTo(other.branch);
      }
    }
  }

  /** Processing action for non-transactional events. */
  @SuppressWarnings("EqualsAndHashcode")
  public final class NonTransactionalEventProcessingAction<EventT>
      extends CancellableCountedCompleter<Void> {

    /** Default serial ID. */
    private static final long serialVersionUID = 60113L;

    /** Non-transactional event. */
    private final EventT event;

    /** The stream to which the event was stacked. */
    private final IStream<EventT> stream;

    /** An active pivot version bound to the epoch to use to process the event on a given pivot. */
    private final IActivePivotVersion pivotVersion;

    /**
     * A map of the (fixed) heads of the pivot at the time of processing, so that the result will be
     * consistent.
     */
    private final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

    /** Parent action. */
    private final CompositeEventsProcessingAction parentAction;

    /** Synchronization utility that handles the blocking. */
    private final CompletionSync sync;

    /** Timestamp of event generation, in nanoseconds. */
    private final long creationTime;

    /**
     * Constructor.
     *
     * @param stream Stream having produced the event
     * @param event Non-transactional event
     * @param pivotVersion an active pivot version bound to the epoch to use to process the event
     * @param heads a map of the (fixed) heads of the pivot at the time of processing, so that the
     *     result will be consistent.
     * @param parentAction Parent transaction gathering the events for an epoch
     */
    public NonTransactionalEventProcessingAction(
        final IStream<EventT> stream,
        final EventT event,
        final IActivePivotVersion pivotVersion,
        final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
        final CompositeEventsProcessingAction parentAction) {
      // A new sync bound to the parent's interruptor, and the current time, mark the first arrival
      // of this event.
      this(
          new CompletionSync(parentAction.getInterruptor()),
          System.nanoTime(),
          stream,
          event,
          pivotVersion,
          heads,
          parentAction);
    }

    /**
     * Special constructor to recreate actions keeping the same blocking capabilities.
     *
     * @param sync Synchronization utility that handles the blocking.
     * @param creationTime The creation time of the original action, in nanos.
     * @param stream Stream having produced the event
     * @param event Non-transactional event
     * @param pivotVersion an active pivot version bound to the epoch to use to process the event
     * @param heads a map of the (fixed) heads of the pivot at the time of processing, so that the
     *     result will be consistent.
     * @param parentAction Parent transaction gathering the events for an epoch
     */
    public NonTransactionalEventProcessingAction(
        final CompletionSync sync,
        final long creationTime,
        final IStream<EventT> stream,
        final EventT event,
        final IActivePivotVersion pivotVersion,
        final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
        final CompositeEventsProcessingAction parentAction) {
      super(parentAction);

      this.creationTime = creationTime;
      this.stream = stream;
      this.event = event;
      this.pivotVersion = pivotVersion;
      this.heads = heads;
      this.parentAction = parentAction;
      this.sync = sync;
    }

    @Override
    protected void computeSafely() throws Throwable {
      final long startTime = System.nanoTime();
      // The wait time counts from the first arrival of the event, including any time spent carried
      // over between actions.
      final long waitTime = TimeUnit.NANOSECONDS.toMillis(startTime - this.creationTime);

      logStartNonTransactionalEventProcessing(waitTime);

      final IActivePivotTransactionInfo transactionInfo =
          this.parentAction.getTransactionInfo();
      // If the branch has a transaction in this action, the event is published against the
      // transaction's version and heads instead of its own.
      if (transactionInfo != null) {
        publishEvent(
            this.stream, this.event, transactionInfo.getActivePivotVersion(), transactionInfo.getHeads());
      } else {
        publishEvent(this.stream, this.event, this.pivotVersion, this.heads);
      }

      final long endTime = System.nanoTime();
      final long processingTime = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);

      logEndNonTransactionalEventProcessing(processingTime, processingTime + waitTime);
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
      super.onRegularCompletion(caller);

      // Release the threads waiting on this event
      this.sync.tryComplete();
    }

    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
      // Producers waiting on this event receive the failure instead of waiting forever.
      this.sync.completeExceptionally(ex);
      return super.onExceptionalCompletion(ex, caller);
    }

    /**
     * Logs that non-transactional event processing has started.
     *
     * @param waitTimeMs wait time before properly starting processing, in milliseconds
     */
    private void logStartNonTransactionalEventProcessing(long waitTimeMs) {
      final List<IConflatedEventProcessingListener> listeners =
          ConflationEventEngine.this.conflatedEventProcessingListeners;
      for (final IConflatedEventProcessingListener listener : listeners) {
        listener.startNonTransactionalEventProcessing(this.event, waitTimeMs);
      }
    }

    /**
     * Logs that non-transactional event processing is done.
     *
     * @param processingTimeMillis processing time
     * @param totalTimeMillis total time since the event/transaction arrived (part of processing
     *     time)
     */
    private void logEndNonTransactionalEventProcessing(
        long processingTimeMillis, long totalTimeMillis) {
      final List<IConflatedEventProcessingListener> listeners =
          ConflationEventEngine.this.conflatedEventProcessingListeners;
      for (final IConflatedEventProcessingListener listener : listeners) {
        listener.endNonTransactionalEventProcessing(this.event, processingTimeMillis, totalTimeMillis);
      }
    }
  }

  // start of conflation event engine listener related methods

  /**
   * Adds a conflated event engine listener.
   *
   * @param listener The listener to add.
   */
  public void addConflatedEventProcessingListener(IConflatedEventProcessingListener listener) {
    this.conflatedEventProcessingListeners.add(listener);
  }

  /** Removes all conflated event engine listeners. */
  public void clearConflatedEventProcessingListeners() {
    this.conflatedEventProcessingListeners.clear();
  }

  /** Listener interface of the conflation event engine. */
  public interface IConflatedEventProcessingListener {

    /**
     * Logs that processing of composite transaction has started.
     *
     * @param info Transactional info
     * @param oldestTransactionWaitTimeMillis Wait time of the oldest transaction, in milliseconds
     */
    default void startConflatedTransactionProcessing(
        ICompositeActivePivotTransactionInfo info, long oldestTransactionWaitTimeMillis) {}

    /**
     * Logs that processing of composite transaction is done.
     *
     * @param info Transactional info
     * @param processingTimeMillis processing time
     * @param totalTimeMillis total time since the oldest transaction arrived (part of processing
     *     time)
     */
    default void endConflatedTransactionProcessing(
        ICompositeActivePivotTransactionInfo info,
        long processingTimeMillis,
        long totalTimeMillis) {}

    /**
     * Logs that non-transactional event processing has started.
     *
     * @param event The event being processed
     * @param waitTimeMillis wait time before properly starting processing, in milliseconds
     */
    default void startNonTransactionalEventProcessing(Object event, long waitTimeMillis) {}

    /**
     * Logs that non-transactional event processing is done.
     *
     * @param event The event that has been processed
     * @param processingTimeMillis processing time
     * @param totalTimeMillis total time since the event/transaction arrived (part of processing
     *     time)
     */
    default void endNonTransactionalEventProcessing(
        Object event, long processingTimeMillis, long totalTimeMillis) {}

    /**
     * Logs that the events with the given transactional info are ignored.
     *
     * @param events the events
     * @param info the latest transactional information
     * @param timeSinceLastEventsMs the time since the oldest event
     * @param maxIntervalMs the maximum duration during which an event can be received
     */
    default void onEventsIgnored(
        List<Object> events,
        ICompositeActivePivotTransactionInfo info,
        long timeSinceLastEventsMs,
        long maxIntervalMs) {}

    /**
     * Logs that the events with the given transactional info are forced.
     *
     * @param events the events
     * @param info the latest transactional information
     * @param timeSinceLastEventsMs the time since the oldest event
     * @param maxIntervalMs the maximum duration during which an event can be received
     */
    default void onEventsForced(
        List<Object> events,
        ICompositeActivePivotTransactionInfo info,
        long timeSinceLastEventsMs,
        long maxIntervalMs) {}

    /**
     * Called when an error happened during conflated transaction processing. The default
     * implementation does nothing.
     *
     * @param ex Error that was caught
     * @param caller The caller of the job that led to the error
     */
    default void onUnexpectedErrorDuringConflatedTransactionProcessing(
        Throwable ex, CountedCompleter<?> caller) {}
  }

  /** Default logging listener. */
  public static class DefaultLoggingConflatedTransactionListener
      implements IConflatedEventProcessingListener {

    /** The logger to use. */
    private static final Logger CONFLATION_LOGGER =
        Logger.getLogger(DefaultLoggingConflatedTransactionListener.class.getName());

    @Override
    public void startConflatedTransactionProcessing(
        ICompositeActivePivotTransactionInfo info, long oldestTransactionWaitTimeMillis) {
      // The message is built only when INFO is enabled, to avoid its cost otherwise.
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        final StringBuilder b =
            new StringBuilder("Start conflated transaction processing: queue size is ");
        b.append(info.getSize());
        b.append(
            ", oldest transaction in queue waited ").append(oldestTransactionWaitTimeMillis);
        b.append(" ms. Conflating transactions from epochs: ");
        b.append(Arrays.toString(info.getAllEpochIds()));

        CONFLATION_LOGGER.info(b.toString());
      }
    }

    @Override
    public void endConflatedTransactionProcessing(
        ICompositeActivePivotTransactionInfo info,
        long processingTimeMillis,
        long totalTimeMillis) {
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        CONFLATION_LOGGER.info(
            "Done conflated transaction processing in "
                + processingTimeMillis
                + " ms. Total time since first transaction: "
                + totalTimeMillis
                + " ms");
      }
    }

    @Override
    public void startNonTransactionalEventProcessing(Object event, long waitTimeMillis) {
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        CONFLATION_LOGGER.info(
            "Starting processing event of type "
                + (event != null ? event.getClass() : "null")
                + ", the event waited "
                + waitTimeMillis
                + " ms in the queue.");
      }
    }

    @Override
    public void endNonTransactionalEventProcessing(
        Object event, long processingTimeMillis, long totalTimeMillis) {
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        CONFLATION_LOGGER.info(
            "Done processing event of type "
                + (event != null ? event.getClass() : "null")
                + " in "
                + processingTimeMillis
                + " ms. Total time since event creation: "
                + totalTimeMillis
                + " ms");
      }
    }

    @Override
    public void onEventsForced(
        List<Object> events,
        ICompositeActivePivotTransactionInfo info,
        long timeSinceLastEventsMs,
        long maxIntervalMs) {
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        CONFLATION_LOGGER.log(
            Level.INFO,
            "Last non-transactional events were dropped "
                + timeSinceLastEventsMs
                + " ms ago. We need to recompute these ones (queue size="
                + info.getSize()
                + ", maxInterval="
                + maxIntervalMs
                + ")");
      }
    }

    @Override
    public void onEventsIgnored(
        List<Object> events,
        ICompositeActivePivotTransactionInfo info,
        long timeSinceLastEventsMs,
        long maxIntervalMs) {
      if (CONFLATION_LOGGER.isLoggable(Level.INFO)) {
        CONFLATION_LOGGER.log(
            Level.INFO,
            "Last non-transactional events were dropped (queue size="
                + info.getSize()
                + ", maxInterval="
                + maxIntervalMs
                + " ms, timeSinceLastEvents="
                + timeSinceLastEventsMs
                + " ms)");
      }
    }

    @Override
    public void onUnexpectedErrorDuringConflatedTransactionProcessing(
        Throwable ex, CountedCompleter<?> caller) {
      // The engine logger is used, so this error is logged even when the conflation logger is set
      // above INFO.
      LOGGER.log(Level.SEVERE, "Unexpected error while processing event", ex);
    }
  }

  // end of conflation event engine listener related methods

  // start of JMX methods

  /**
   * @return The size of the transaction processing queue for the {@link IEpoch#MASTER_BRANCH_NAME
   *     master branch}.
   * @see IEpoch#MASTER_BRANCH_NAME
   * @see #getMasterBranchNonTransactionalEventsQueueSize()
   */
  @JmxAttribute
  public int getMasterBranchTransactionalEventsQueueSize() {
    // A snapshot of the volatile field; the map is read without the monitor, so sizes are
    // indicative only.
    final MultiBranchEventsProcessingAction processingActionSnapshot = this.processingAction;
    if (processingActionSnapshot != null) {
      final CompositeEventsProcessingAction action =
          processingActionSnapshot.compositeActions.get(IEpoch.MASTER_BRANCH_NAME);
      if (action != null) {
        return action.info.getSize();
      }
    }
    return 0;
  }

  /**
   * @return The size of the conflation processing event queue for the {@link
   *     IEpoch#MASTER_BRANCH_NAME master branch}.
   * @see IEpoch#MASTER_BRANCH_NAME
   * @see #getMasterBranchTransactionalEventsQueueSize()
   */
  @JmxAttribute
  public int getMasterBranchNonTransactionalEventsQueueSize() {
    final MultiBranchEventsProcessingAction processingActionSnapshot = this.processingAction;
    if (processingActionSnapshot != null) {
      final CompositeEventsProcessingAction action =
          processingActionSnapshot.compositeActions.get(IEpoch.MASTER_BRANCH_NAME);
      if (action != null) {
        return action.nonTransactionalEvents.size();
      }
    }
    return 0;
  }

  /**
   * @return A textual representation of the number of events for every scheduled action.
   */
  @JmxOperation(
      desc = "Returns the size of the conflation queue for each branch and event type",
      params = {})
  public String getConflationQueueSizeAsString() {
    final StringBuilder sb = new StringBuilder();
    final MultiBranchEventsProcessingAction processingActionSnapshot = this.processingAction;
    if (processingActionSnapshot != null) {
      for (final Map.Entry<String, CompositeEventsProcessingAction> entry :
          processingActionSnapshot.compositeActions.entrySet()) {
        final String branch = entry.getKey();
        final CompositeEventsProcessingAction action = entry.getValue();
        sb.append("Branch ")
            .append(branch)
            .append(": ")
            .append("numTransactional=")
            .append(action.info.getSize())
            .append(", numNonTransactional=")
            .append(action.nonTransactionalEvents.size())
            .append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Sets the maximum interval between two events (in milliseconds). After the given duration, we
   * stop publishing events, except for transactional events, until the engine recovers from the
   * queue size.
   *
   * @param intervalInMs The interval value, in milliseconds.
   */
  @JmxOperation(desc = "Gets the maximum interval between two events", params = "intervalInMs")
  public void setMaxEventWaitInterval(Long intervalInMs) {
    // Unboxing throws NullPointerException when given null.
    this.maxEventWaitIntervalInMs = intervalInMs;
  }

  /**
   * Returns the maximum interval between two events. After the current interval returned, we ignore
   * events, except for transactional ones, until the engine recovers from the queue size.
   *
   * @return The maximum interval, in milliseconds.
   */
  @JmxAttribute
  public long getMaxEventWaitInterval() {
    return this.maxEventWaitIntervalInMs;
  }

  /**
   * Sets the maximum queue size after which we ignore non-transactional events, until catching up
   * the events.
   *
   * @param maxQueueSize The number of non transactional events before jumping the queue.
   */
  @JmxOperation(desc = "Sets the maximum queue size above which events are dropped", params = "queueSize")
  public void setMaxQueueSizeForNonTransactionalEvents(Integer maxQueueSize) {
    // Unboxing throws NullPointerException when given null; a value below the queue size makes
    // carrying over start at once.
    this.maxQueueSizeForNonTransactionalEvents = maxQueueSize;
  }

  /**
   * Returns the number of non-transactional events pending before jumping the events.
   *
   * @return The number of pending non-transactional events before dropping.
   * @see #getMaxEventWaitInterval()
   */
  @JmxAttribute
  public int getMaxQueueSizeForNonTransactionalEvents() {
    return this.maxQueueSizeForNonTransactionalEvents;
  }

  /**
   * Sets the maximum size value above which publishing a transaction on the master branch blocks
   * until the queue has been cleared.
   *
   * @param value Value to set the maximum size to. -1 to deactivate
   * @see #getMasterBranchTransactionalEventsQueueSize()
   * @see IxdaRoProperty#MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY
   */
  @JmxOperation(desc = "Sets the maximum size of the transaction queue for the master branch", params = "queueSize")
  public void setMaxTransactionalEventsQueueSize(int value) {
    // Any value of 0 or less turns off the size-based wait in awaitCurrentAction.
    this.maxMasterBranchTransactionalEventsQueueSize = value;
  }

  /**
   * Sets the maximum age value for the oldest transaction on the master branch after which
   * publishing a transaction on the master branch blocks until it has been conflated and processed.
   *
   * @param valueInMs Value to set the maximum age to. -1 to deactivate
   * @see IxdaRoProperty#MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY
   */
  @JmxOperation(desc = "Sets the maximum age of the oldest waiting transaction on master before blocking", params = "maxTimeInMs")
  public void setMaxTransactionalEventsDelayTime(long valueInMs) {
    // Any value of 0 or less turns off the age-based wait in awaitCurrentAction.
    this.maxMasterBranchTransactionalEventsDelayTimeMs = valueInMs;
  }

  /**
   * Locks the engine. Can be {@link ConflationLockStamp#unlock() unlocked} later on.
   *
   * <p>MUST ONLY BE USED IN A TRANSACTIONAL MODEL WHERE THE ORDER OF PROCESSING AND THE ORDER OF
   * COMMIT CAN BE DIFFERENT.
   *
   * @return A lock stamp
   * @see ConflationLockStamp#unlock()
   */
  public synchronized ConflationLockStamp acquireConflationLock() {
    LOGGER.warning("External acquire of computation lock");
    // writeLock blocks until the running action releases the lock; while held,
    // tryPerformActionsAsync submits nothing, and events keep queuing in the current action.
    return new ConflationLockStamp(ConflationEventEngine.this.conflationLock.writeLock());
  }

  /**
   * Represents a lock acquired at a given time. Can be {@link ConflationLockStamp#unlock()
   * unlocked} later on.
   *
   * @see ConflationEventEngine#acquireConflationLock()
   */
  public final class ConflationLockStamp {
    /** The locking stamp. */
    private final long stamp;

    /**
     * Constructor.
     *
     * @param stamp The locking stamp
     */
    public ConflationLockStamp(final long stamp) {
      this.stamp = stamp;
    }

    /**
     * Releases the lock on the conflation engine after the corresponding {@link
     * ConflationEventEngine#acquireConflationLock() acquisition}.
     */
    public void unlock() {
      ConflationEventEngine.this.conflationLock.unlock(this.stamp);
      // Events queued while the lock was held are submitted right away instead of waiting for the
      // next incoming event.
      ConflationEventEngine.this.tryPerformActionsAsync();
    }
  }

  @StackTrace(false)
  @Category({"Atoti", "Server", "Cube"})
  @Label("ConflatedTransactionProcessing")
  @Name("atoti.server.cube.ConflatedTransactionProcessingEvent")
  @SuppressWarnings("FieldCanBeLocal")
  @RequiredArgsConstructor
  private static final class ConflatedTransactionProcessingEvent extends Event {
    @Label("Epochs")
    private final String epochs;
  }
}
