package com.ixdaro.tech.mvcc.api.policy;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiThreadPool;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochHistory;
import com.ixdaro.tech.mvcc.api.IHistoryNode;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Policy for the {@link IEpochManager} to keep the last k epochs
 * in the version history and to release the other ones.
 * Releasing does not imply discarding.
 *
 * Thread-safe.
 */
public final class KeepLastEpochPolicy extends ADefaultEpochPolicy {

	/** Code logger of the class. */
	static final Logger LOGGER = TechLoggerConstants.MVCC_LOGGER;

	/** Old-style logger of the class. */
	private static final Logger OLD_LOGGER =
			Logger.getLogger(KeepLastEpochPolicy.class.getName());

	/**
	 * Time in milliseconds to keep released epochs before force discarding them.
	 */
	private final long timeToKeepReleasedEpochs;

	/**
	 * Map containing all the outstanding release tasks, indexed by the key composed
	 * of the branch and history on which the task makes its release.
	 */
	private final ConcurrentMap<ReleaseKey, ReleaseTask> releaseTasks = new ConcurrentHashMap<>();

	/**
	 * Number of epochs to keep before releasing.
	 */
	@Getter
	private int numberEpochsToKeep;

	/**
	 * The minimal age in milliseconds of an epoch, relative to the latest one, before it is released.
	 */
	private long timeToKeepBeforeReleasing;

	/**
	 * Creates a policy that keeps the last epoch and releases the others.
	 *
	 */
	public KeepLastEpochPolicy() {
		this(1, null, null);
	}

	/**
	 * Creates a policy that keeps the last epoch and releases the others.
	 *
	 * @param timeToKeepReleasedEpochs Time to keep history of release epochs before force discard,
	 *                                 or {@code null} to not perform force discard of release
	 *                                 epochs at all.
	 */
	public KeepLastEpochPolicy(final Duration timeToKeepReleasedEpochs) {
		this(1, null, timeToKeepReleasedEpochs);
	}

	/**
	 * Creates a policy that keeps a given number of the latest epochs per history and releases the
	 * others.
	 * If {@code timeToKeepBeforeReleasing} is not {@code null} then the policy will only release
	 * epochs that are for a time {@code timeToKeepBeforeReleasing} earlier to epochs that are to be
	 * kept.
	 *
	 * @param numberEpochsToKeep The number of epochs to keep.
	 * @param timeToKeepBeforeReleasing The minimal time epochs should keep before releasing.
	 * @param timeToKeepReleasedEpochs Time to keep history of release epochs before force discard,
	 *                                 or {@code null} to not perform force discard of release
	 *                                 epochs at all.
	 */
	public KeepLastEpochPolicy(
			final int numberEpochsToKeep,
			final Duration timeToKeepBeforeReleasing,
			final Duration timeToKeepReleasedEpochs) {
		this.numberEpochsToKeep = numberEpochsToKeep;
		// When no duration is given, Long.MIN_VALUE is used, so the time condition in
		// shouldRelease always holds.
		this.timeToKeepBeforeReleasing =
				timeToKeepBeforeReleasing == null ? Long.MIN_VALUE : timeToKeepBeforeReleasing.toMillis();
		// When no duration is given, Long.MIN_VALUE is used, which makes the >= 0 checks turn
		// force discard off.
		this.timeToKeepReleasedEpochs =
				timeToKeepReleasedEpochs == null ? Long.MIN_VALUE : timeToKeepReleasedEpochs.toMillis();
	}

	/**
	 * Sets the number of epochs to keep per history.
	 *
	 * @param epochToKeep Number of epochs that should be kept.
	 * @return This policy.
	 * @throws IllegalArgumentException when the number of epochs is less than 1.
	 */
	public KeepLastEpochPolicy setEpochsToKeep(final int epochToKeep) throws IllegalArgumentException {
		if (epochToKeep < 1) {
			throw new IllegalArgumentException("Must keep at least one epoch.");
		}
		this.numberEpochsToKeep = epochToKeep;
		return this;
	}

	/**
	 * @return the minimal time before an epoch should be released.
	 */
	public Duration getTimeToKeepBeforeReleasing() {
		// If no time was configured this returns a Duration of Long.MIN_VALUE milliseconds, not
		// null.
		return Duration.ofMillis(this.timeToKeepBeforeReleasing);
	}

	/**
	 * Sets the minimal time epoch should last before being released.
	 *
	 * @param timeToKeep Minimal time to keep.
	 * @return This policy.
	 * @throws IllegalArgumentException when the given time is {@code null}.
	 */
	public KeepLastEpochPolicy setTimeToKeep(final Duration timeToKeep) throws IllegalArgumentException {
		if (timeToKeep == null) {
			throw new IllegalArgumentException();
		}
		this.timeToKeepBeforeReleasing = timeToKeep.toMillis();
		return this;
	}

	@Override
	public void onCommit(final IEpoch epoch, final IEpochHistory history) {
		final ReleaseKey releaseKey = new ReleaseKey(epoch.getBranch(), history);
		final ReleaseTask releaseTask = this.releaseTasks.get(releaseKey);
		// Reuses the pending task when it can still take the new epoch; otherwise a fresh task
		// replaces it in the map and is submitted.
		if (releaseTask == null || !releaseTask.tryUpdate(epoch)) {
			final ReleaseTask newReleaseTask = new ReleaseTask(epoch, history);
			this.releaseTasks.put(releaseKey, newReleaseTask);
			newReleaseTask.trySubmit();
		}
	}

	/**
	 * Waits for the outstanding release task of the given branch and history, if any.
	 * Returns immediately when there is no such task.
	 * @param branch the branch of which all epoch should be released.
	 * @param history the history in which epochs are released.
	 * @param timeout the time at which to timeout the wait.
	 * @param unit the timeout unit (minutes, millseconds, ...)
	 * @throws InterruptedException if the await gets interrupted
	 */
	void awaitRelease(
			final String branch,
			final IEpochHistory history,
			final int timeout,
			final TimeUnit unit) throws InterruptedException {
		// Only the task stored in the map at this moment is awaited, not any successor created
		// later.
		final ReleaseTask rt = this.releaseTasks.get(new ReleaseKey(branch, history));
		if (rt != null) {
			try {
				rt.get(timeout, unit);
			} catch (ExecutionException | TimeoutException e) {
				throw new IxdaRoRuntimeException("Failed to wait for task " + rt, e);
			}
		}
	}

	/**
	 * @return {@code true} if the given epoch is at least {@code numberEpochsToKeep} epochs and
	 * {@code timeToKeepBeforeReleasing} ms older than the {@code referenceEpoch}.
	 * Otherwise returns {@code false}.
	 *
	 * @param epoch The epoch to be verified.
	 * @param referenceEpoch The epoch to compare against.
	 */
	boolean shouldRelease(final IEpoch epoch, final IEpoch referenceEpoch) {
		// Both conditions must hold. For example, with 2 epochs to keep and 1000 ms, epoch 8 at
		// t=500 is released against reference epoch 10 at t=1600, but not against epoch 9.
		return referenceEpoch.getId() - epoch.getId() >= this.numberEpochsToKeep
				&& referenceEpoch.getTimestamp() - epoch.getTimestamp() >= this.timeToKeepBeforeReleasing;
	}

	/**
	 * Setting the interval at which this policy will be invoked on a given epoch manager.
	 *
	 * @param invokeInterval the interval at which this policy will be invoked on a given epoch
	 *                       manager.
	 *
	 * @return this instance, to allow method chaining
	 *
	 * @see #getInvokeInterval()
	 */
	public KeepLastEpochPolicy setInvokeInterval(final long invokeInterval) {
		this.invokeInterval = invokeInterval;
		return this;
	}

	/**
	 * Invoke to specify whether or not this policy should discard at every commit.
	 *
	 * @param doDiscard whether or not policy allows discarding history at each commit.
	 * @return this policy for chaining.
	 */
	public KeepLastEpochPolicy setDiscardAtCommit(
			final boolean doDiscard) {
		this.discardAtCommit = doDiscard;
		return this;
	}

	/**
	 * Set whether or not this policy should trigger discards on GC.
	 *
	 * @param discardTriggeredByGc whether or not this policy allows discards on GC.
	 * @return this policy for chaining.
	 */
	public KeepLastEpochPolicy setDiscardTriggeredByGc(final boolean discardTriggeredByGc) {
		this.discardTriggeredByGc = discardTriggeredByGc;
		return this;
	}

	/**
	 * Struct class representing the key identifying the {@link KeepLastEpochPolicy.ReleaseTask}
	 * to use in {@link KeepLastEpochPolicy#releaseTasks releaseTasks} for each commit.
	 *
	 */
	protected static class ReleaseKey {

		/** branch of the commit. */
		protected final String branch;

		/** version history being committed into. */
		protected final IEpochHistory history;

		public ReleaseKey(final String branch, final IEpochHistory history) {
			this.branch = branch;
			this.history = history;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Null parts hash to 0, which stays consistent with equals treating two null branches
			// or histories as equal.
			result = prime * result + (this.branch == null ? 0 : this.branch.hashCode());
			result = prime * result + (this.history == null ? 0 : this.history.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ReleaseKey other = (ReleaseKey) obj;
			if (this.branch == null) {
				if (other.branch != null) {
					return false;
				}
			} else if (!this.branch.equals(other.branch)) {
				return false;
			}
			if (this.history == null) {
				if (other.history != null) {
					return false;
				}
			} else if (!this.history.equals(other.history)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * The task to use to lazily release the release epochs at every commit.
	 *
	 * This is a linked list containing instances of this class that want to
	 * override the current value of {@link #currentEpoch}.
	 */
	protected class ReleaseTask extends ForkJoinTask<Void> {

		/** serial version UID. */
		private static final long serialVersionUID = 555L;

		/** The history this task needs to clean up epochs in. */
		protected final IEpochHistory history;

		/** Lock preventing this object to be edited while it executes. */
		protected final ReentrantLock lock = new ReentrantLock();

		/** Whether or not this task has been submitted. */
		protected final AtomicBoolean hasBeenSubmitted = new AtomicBoolean(false);

		/** Whether or not this task has run. */
		protected final AtomicBoolean hasRunFlag = new AtomicBoolean(false);

		/** The epoch of the current commit. */
		protected IEpoch currentEpoch;

		/** The throwable raised during the execution of this task, {@code null} otherwise. */
		protected Throwable thrownDuringExec = null;

		/** Link to the next task if this task has already started execution or will not be set. */
		protected volatile ReleaseTask next;

		/**
		 * Constructor.
		 *
		 * @param currentEpoch The epoch of the commit's epoch.
		 * @param history The history to update.
		 */
		public ReleaseTask(
				final IEpoch currentEpoch,
				final IEpochHistory history) {
			super();
			this.history = history;
			this.currentEpoch = currentEpoch;
		}

		/**
		 * Get the next task to execute for this history if it fails to get the lock.
		 * Elsewhere updates the epoch value for the current commit epoch.
		 *
		 * @param currentEpoch the epoch of the commit.
		 * @return {@code true} if the update has succeeded, {@code false} otherwise.
		 */
		public boolean tryUpdate(final IEpoch currentEpoch) {
			// tryLock does not block, so a commit never waits for a release that is running; a
			// busy task hands the epoch to a successor instead.
			if (this.lock.tryLock()) {
				try {
					assert this.currentEpoch.getBranch().equals(currentEpoch.getBranch())
							: "The two epochs should be on the same branch: was " 
								+ this.currentEpoch.getBranch() + " and " + currentEpoch.getBranch();
					// Once the task has run, changing its epoch would have no effect, so the call
					// falls through and chains a successor.
					if (!this.hasRun()) {
						checkCanUpdate();
						this.currentEpoch = currentEpoch;
						return true;
					}
				} finally {
					this.lock.unlock();
				}
			}
			// Rethrows a failure stored by this task, so a commit after a failed release fails as
			// well.
			checkCanUpdate();
			if (this.next != null) {
				assert false : "This code path should never happen. " + this.next;
				return this.next.tryUpdate(currentEpoch);
			}

			final ReleaseKey rk = new ReleaseKey(currentEpoch.getBranch(), this.history);
			final ReleaseTask newRt = new ReleaseTask(currentEpoch, this.history);
			// The successor is linked before it is put in the map, so that exec, which reads next
			// after it finishes running, can submit it.
			this.next = newRt;
			releaseTasks.put(rk, newRt);
			// If this task finished before next was set, exec will not have seen the successor, so
			// it is submitted here; trySubmit makes a second submit do nothing.
			if (this.hasRun()) {
				// This task has already run and will not submit its successor, so submit it here.
				newRt.trySubmit();
			}
			return true;
		}

		/**
		 * Return {@code true} if the given epoch in the given version history should be forcefully
		 * discarded.
		 * @param historyNode a history node which is supposed to be release.
		 * @param referenceEpoch The epoch from which retention time is calculated.
		 */
		private boolean shouldForceDiscard(
				final IHistoryNode historyNode,
				final IEpoch referenceEpoch) {
			// A negative retention, including the Long.MIN_VALUE used when none is given, turns
			// force discard off.
			return timeToKeepReleasedEpochs >= 0
					&& referenceEpoch.getTimestamp() - historyNode.getReleaseTimestamp()
					>= timeToKeepReleasedEpochs;
		}

		protected boolean hasRun() {
			return this.hasRunFlag.get();
		}

		protected boolean trySubmit() {
			// compareAndSet makes sure the task is submitted to the pool at most once, even when
			// both exec and tryUpdate try.
			if (this.hasBeenSubmitted.compareAndSet(false, true)) {
				AtotiThreadPool.submitOrFork(AtotiPools.commonPool(), this);
				return true;
			}
			return false;
		}

		/**
		 * It is called to allow this task to crash the current commit in the
		 * case where this task has already crashed.
		 */
		protected void checkCanUpdate() {
			if (this.thrownDuringExec != null) {
				throw new IxdaRoRuntimeException(
						"An exception occurred during the release or discard of epoch "
								+ this.currentEpoch
								+ " for the version history of "
								+ this.history,
						this.thrownDuringExec);
			}
		}

		@Override
		public Void getRawResult() {
			return null;
		}

		@Override
		protected void setRawResult(final Void value) {
			// The task has no result, so any attempt to set one throws.
			throw new IxdaRoRuntimeException(
					"Trying to set a result, while this task returns void");
		}

		@Override
		protected boolean exec() {
			// The lock is held while releasing so that tryUpdate cannot change currentEpoch
			// halfway through.
			this.lock.lock();
			try {
				// The epoch is read under the lock, so the release uses the latest epoch that
				// tryUpdate accepted.
				this.history.releaseEpochs(
						this.currentEpoch.getBranch(),
						theHistoryNode -> shouldRelease(theHistoryNode.getEpoch(), this.currentEpoch));

				if (timeToKeepReleasedEpochs >= 0) {
					this.history.forceDiscardEpochs(theHistoryNode -> shouldForceDiscard(theHistoryNode, this.currentEpoch));
				}

				this.history.compress();

				// Removes the key only if it still maps to this task, so a successor already in
				// the map stays there.
				releaseTasks.remove(new ReleaseKey(this.currentEpoch.getBranch(), this.history), this);
			} catch (Throwable t) {
				LoggerSwitcher.severe(KeepLastEpochPolicy.OLD_LOGGER,
						KeepLastEpochPolicy.LOGGER,
						() -> "An exception occurred during the release, discard or compress of epoch "
								+ this.currentEpoch
								+ " for the version history of "
								+ this.history,
						t);
				// The failure is kept so that later tryUpdate calls fail the commit through
				// checkCanUpdate.
				this.thrownDuringExec = t;
				throw t;
			} finally {
				// The flag is set even on failure, and before unlocking, so tryUpdate never writes
				// into a task that has finished.
				this.hasRunFlag.compareAndSet(false, true); // Forces the write to memory.
				this.lock.unlock();
			}
			// A successor is submitted only after a run without error; when exec throws, this step
			// is never reached.
			if (this.next != null) {
				this.next.trySubmit();
			}
			return true;
		}

		@Override
		public String toString() {
			return "ReleaseTask [history=" + this.history
					+ ", currentEpoch=" + this.currentEpoch
					+ ", lock=" + this.lock
					+ ", thrownDuringExec=" + this.thrownDuringExec
					+ ", hasBeenSubmitted=" + this.hasBeenSubmitted
					+ ", hasRun=" + this.hasRunFlag
					+ ", identityHashCode=" + System.identityHashCode(this)
					+ ", next=" + this.next + "]";
		}
	}
}
