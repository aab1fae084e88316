package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IVersion;
import com.ixdaro.tech.mvcc.api.policy.IEpochManagementPolicy;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * The default implementation of {@link IEpochManager} uses a ReferenceQueue to detect whether an
 * object is no longer used and can be candidate to discard. Depending on the policy, discards are
 * triggered periodically, at commit, or when references are enqueued by the garbage collector.
 */
public class EpochManager
		extends AEpochManager<IInternalVersionHistory<? extends ISquashableVersion<?>>> {

	private static final Logger LOGGER = TechLoggerConstants.MVCC_LOGGER;
	private static final Logger OLD_LOGGER = Logger.getLogger(EpochManager.class.getName());

	/** Task dispatcher. */
	protected Executor pool = new SingleTaskPool();

	/** Running flag. */
	protected boolean isStarted;

	/** Cleaning queue. */
	protected final ReferenceQueue<IVersion> referenceQueue;

	/** Scheduler. */
	protected ScheduledExecutorService scheduler = null;

	/** Task that executes {@link EpochManager#discard()} when version histories are garbage collected. */
	protected Thread discardOnGc = null;

	/** Epoch managing policy. */
	@Getter
	protected final IEpochManagementPolicy policy;

	/**
	 * Construction starts no threads; start() must be called before periodic or GC-driven discards
	 * happen.
	 */
	public EpochManager(final IEpochManagementPolicy policy) {
		this.policy = policy;
		this.referenceQueue = new ReferenceQueue<>();
		this.isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return this.isStarted;
	}

	@Override
	public void start() {
		start(this.policy);
	}

	/**
	 * Starts this epoch manager with specified policy.
	 *
	 * @param policy policy
	 */
	protected void start(final IEpochManagementPolicy policy) {
		// isStarted is a plain field, so concurrent start or stop calls are not coordinated with
		// each other.
		if (this.isStarted) {
			// No need to start again
			return;
		}
		final long invokeInterval = policy.getInvokeInterval();
		// A non-positive interval turns off periodic invocation entirely.
		if (invokeInterval > 0) {
			this.scheduler =
					Executors.newSingleThreadScheduledExecutor(
							r -> {
								final Thread t = new Thread(r, "epoch-manager");
								// Daemon, so this scheduler never keeps the JVM alive.
								t.setDaemon(true);
								return t;
							});
			this.scheduler.scheduleAtFixedRate(
					() -> {
						try {
							invokePolicy();
						} catch (final Throwable r) {
                            LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "invokePolicy", r);
                            // Rethrowing makes scheduleAtFixedRate cancel every later run after
                            // the first failure.
                            throw r;
						}
					},
					invokeInterval,
					invokeInterval,
					TimeUnit.MILLISECONDS);
		}
		if (policy.discardTriggeredByGc()) {
			this.discardOnGc = new Thread(new DiscardOnGcTask(), "ixdaro-discard-on-gc");
			this.discardOnGc.setDaemon(true);
			this.discardOnGc.start();
		}
		this.isStarted = true;
	}

	@Override
	public void stop() {
		if (!this.isStarted) {
			// Not started, nothing to stop
			return;
		}
		if (this.scheduler != null) {
			this.scheduler.shutdown();
			boolean timeout = true;
			try {
				// Waits at most 10 seconds for a running invocation before forcing shutdown.
				timeout = !this.scheduler.awaitTermination(10, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
                LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "This thread should not have been interrupted.", e);
                // The interrupt flag is restored; timeout stays true, so shutdownNow still runs.
                Thread.currentThread().interrupt();
			}
			if (timeout) {
				this.scheduler.shutdownNow();
			}
		}
		if (this.discardOnGc != null) {
			// Interruption is the only stop signal for the GC task, which exits on its next check
			// or wait.
			this.discardOnGc.interrupt();
		}
		// References are left in place, so restarting creates fresh threads.
		this.isStarted = false;
	}

	@Override
	public <V extends ISquashableVersion<V>> IInternalVersionHistory<V> createVersionHistory(
			final IAdvancedEpochManager.CompressibleHistoryEntry forComponent,
			final IEpochManager.IVersionLifecycleHandler<V> historyLifecycle) {
		return new VersionHistory<>(forComponent, policy, this.referenceQueue, historyLifecycle);
	}

	@Override
	public void onCommit(final IEpoch epoch) {
		// Dispatched through SingleTaskPool, so a burst of commits collapses into at most one
		// pending discard.
		if (this.policy.discardAtCommit()) {
			this.pool.execute(
					() -> {
						try {
							discard();
						} catch (final Throwable t) {
                            LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "An exception occurred during the off-heap cleaning, we might leak!", t);
                            // Rethrows the original throwable unchanged, which lets SingleTaskPool
                            // record it.
                            UnsafeUtil.throwException(t);
						}
					});
		}
	}

	/** Invokes policy. */
	protected void invokePolicy() {
		this.policy.invoke(this);
	}

	/**
	 * Task to call for discarding version histories with dead references. Calls {@link
	 * EpochManager#discard()} at each reference queue event. Also clears the queue to avoid leaks.
	 */
	protected class DiscardOnGcTask implements Runnable {

		@Override
		public void run() {
			final ReferenceQueue<IVersion> queue = EpochManager.this.referenceQueue;

			// The one-minute timeout wakes the loop regularly so the interrupt flag is rechecked
			// even when the queue stays empty.
			final long timeOut = TimeUnit.MINUTES.toMillis(1L);

			while (!Thread.currentThread().isInterrupted()) {
				try {
					while (queue.remove(timeOut) != null) {
						// ok just sink anything that's left, we don't care about them
						// meaning we might do an unnecessary call
						while (queue.poll() != null) {
							// do nothing
						}
						// A single discard covers every reference drained so far.
						discard();
					}
				} catch (final InterruptedException e) {
                    LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Thread " + this + " is interrupted!");
                    Thread.currentThread().interrupt();
					return;
				} catch (final Throwable e) {
                    LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "An exception occurred during the off-heap cleaning, we might leak!", e);
				}
			}
		}
	}

	/**
	 * Task dispatcher keeping at most one pending task. Tasks submitted while another one is still
	 * pending are not scheduled again.
	 */
	static class SingleTaskPool implements Executor {

		/** Whether a task is already submitted to the thread pool. */
		protected final AtomicBoolean hasPendingTask = new AtomicBoolean(false);
		/** Last caught error, if any. */
		protected final AtomicReference<Throwable> error = new AtomicReference<>();

		@Override
		public void execute(final Runnable task) {
			// After the first failure every later execute call throws, so the pool never runs
			// anything again.
			if (this.error.get() != null) {
				// We have an error, so we know we won't be able to continue our jobs
				throw new IxdaRoRuntimeException(this.error.get());
			}

			// We submit a job only if we don't (think we) have a pending one
			if (this.hasPendingTask.compareAndSet(false, true)) {
				// The flag is cleared before the task runs, so an event arriving during a run
				// schedules another run rather than being lost.
				AtotiPools.commonPool().submit(
						() -> {
							try {
								// Mark that no task is pending
								this.hasPendingTask.set(false);
								// We run in the pool, note that we might have missed some events
								task.run();
							} catch (final Throwable r) {
                                LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "SingleTaskPool", r);
                                // We have encountered an error, we set the flag so that the next
								// execute calls will fail
								this.error.compareAndSet(null, r);
							}
						});
			}
		}
	}
}
