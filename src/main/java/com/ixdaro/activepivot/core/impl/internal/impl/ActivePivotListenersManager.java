package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the transaction listeners of a pivot and notifies them of committed transactions.
 *
 */
public class ActivePivotListenersManager {

	/** The Logger */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotListenersManager.class);

	/** The {@link IActivePivot} id */
	private final String pivotId;

	/** All listeners to notify when a transaction is committed. */
	private final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;

	/** The currently running listener action (if any). */
	private volatile NotifyListenersAction currentAction;

	public ActivePivotListenersManager(final String pivotId) {
		this.pivotId = pivotId;
		// Copy-on-write, so listeners can be added or removed while a notification iterates over a
		// snapshot.
		this.listeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * @return the listeners
	 */
	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return this.listeners;
	}

	/** Waits for the current {@link NotifyListenersAction} task to finish. */
	public void awaitNotificationAction() {
		final NotifyListenersAction action = this.currentAction;
		if (action != null) {
			// Only the last submitted action is waited on; currentAction is null once that action
			// has finished.
			action.join();
		}
	}

	/**
	 * @param action an action
	 * @return true if the action is finished
	 */
	protected boolean isActionFinished(final NotifyListenersAction action) {
		return action.info.getActivePivotVersion().areNotificationsDone();
	}

	/**
	 * @param info The {@link IActivePivotTransactionInfo} to notify to all the listeners .
	 * @return the {@link ForkJoinTask} that will process the listeners for this {@link IActivePivotTransactionInfo}
	 */
	public ForkJoinTask<?> notifyListeners(final IActivePivotTransactionInfo info) {
		final NotifyListenersAction prevAction = this.currentAction;
		// Only one notification may run at a time; a second commit is rejected while the previous
		// action is still running.
		if (prevAction != null && !prevAction.isDone()) {
			throw new IllegalStateException("Another action is currently being executed: " + prevAction);
		}

		// The snapshot fixes which listeners get this transaction, even if the list changes
		// afterwards.
		final List<ITransactionListener<? super IActivePivotTransactionInfo>> listenersSnapshot = new ArrayList<>(getListeners());
		final NotifyListenersAction action = new NotifyListenersAction(listenersSnapshot, info);
		// The task is attached to the transaction before it is submitted, so the completion
		// callback finds it.
		info.setProcessingTask(action);

		this.currentAction = action;
		// The action runs asynchronously; callers can join the returned task or call
		// awaitNotificationAction.
		AtotiThreadPool.submitOrFork(AtotiPools.commonPool(), action);
		return action;
	}

	/**
	 * Notify listeners on a specific {@link IActivePivotVersion} changes applied onto a {@link IActivePivot}.
	 */
	protected class NotifyListenersAction extends RecursiveAction {

		/** Serial version UID. */
		private static final long serialVersionUID = 60113L;

		/** The listeners to use for the processing. Not {@link ActivePivotListenersManager#listeners} because that one is a mutable thread-safe collection. */
		protected final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners;

		/** The {@link ITransactionInfo} that caught the action. */
		protected final IActivePivotTransactionInfo info;

		/**
		 * Constructor.
		 *
		 * @param listeners the list of listeners
		 * @param info The {@link ITransactionInfo} to handle.
		 */
		public NotifyListenersAction(
				final List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners,
				final IActivePivotTransactionInfo info) {
			this.listeners = listeners;
			this.info = info;
		}

		@Override
		protected void compute() {
			// Hold all member destined to be used by the listeners to avoid race conditions.
			final String currentPivotId = pivotId;
			final IActivePivotTransactionInfo currentInfo = info;
			final List<ITransactionListener<? super IActivePivotTransactionInfo>> listenersSnapshot = new ArrayList<>(this.listeners);

			try {

				for (final ITransactionListener<? super IActivePivotTransactionInfo> listener : listenersSnapshot) {
					try {
						// Each listener is isolated: an exception is logged and the remaining
						// listeners are still notified.
						listener.transactionCommitted(currentPivotId, currentInfo.getId(), currentInfo);
					} catch (final Exception t) {
						LOGGER.log(Level.WARNING, "Unexpected error when processing commit actions", t);
					}
				}
			} finally {

				// Clear recorded action to avoid memory leaks
				currentAction = null;
				// Runs even if iteration fails, so the transaction is always told that its
				// processing task has ended.
				currentInfo.notifyProcessingTaskCompletion(this);
			}
		}

		@Override
		public String toString() {
			return "NotifyListenersAction [listeners=" + this.listeners + ", info=" + this.info + "]";
		}

	}

}
