package com.ixdaro.tech.chunks.internal.memory.impl;

import com.ixdaro.tech.chunks.internal.memory.IActiveCollector;
import com.ixdaro.tech.chunks.internal.memory.IFence;
import com.ixdaro.tech.chunks.internal.pool.impl.NamedThread;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.memory.MemoryUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A very simple garbage collector working with {@link Fence}s and {@link PhantomReference}s.
 */
public class ActiveCollector implements IActiveCollector {

	/** Unique instance */
	public static final IActiveCollector INSTANCE = new ActiveCollector();

	/** EMPTY RUNNABLE */
	public static final Runnable EMPTY_CLEANER = new EmptyRunnable();

	/** Logger */
	public static final Logger LOGGER = TechLoggerConstants.FENCE_LOGGER;

	/** Old logger, superseded by {@link #LOGGER} */
	private static final Logger OLD_LOGGER = Logger.getLogger(ActiveCollector.class.getName());

	/** Activate investigation code for this file */
	protected static final boolean ON = true;

	/**
	 * Default renewing frequency
	 */
	protected static final int DEFAULT_FENCE_RENEWING_FREQUENCY = 100;

	/** Period, in milliseconds, between two fence renewals */
	protected final int fenceRenewingFrequency = PropertyRegistry.getInteger(
			IxdaRoProperty.FENCE_RENEWING_FREQUENCY_PROPERTY,
			DEFAULT_FENCE_RENEWING_FREQUENCY);

	/** Queue of unused {@link Fence}s */
	protected final ReferenceQueue<IFence> refQ;

	/**
	 * Executor used to renew the fence periodically.
	 * This one needs to be renewed often to allow next fences to be collected.
	 */
	protected volatile ScheduledExecutorService fenceRenewerExecutor = null;

	/** Executor used to collect fences */
	protected ExecutorService fenceCollector = null;

	/**
	 * Object to lock upon during the {@link #register(Runnable)} method and {@link #renewFence()} to avoid renewal during
	 * fence appending and have an up-to-date current fence.
	 */
	protected final Object fenceRenewingLock = new Object();

	/** <code>true</code> if and only if the collector has been stopped */
	protected boolean stopped = true;

	/** Head of the fences queue */
	protected volatile Fence currentFence;

	/** Last fence that was collected */
	protected volatile PhantomFence tail;

	/** Private constructor */
	private ActiveCollector() {
		this.refQ = new ReferenceQueue<>();
		this.currentFence = new Fence(this.refQ);
		this.currentFence.acquire();
		this.tail = this.currentFence.ref;
		this.start();
	}

	/**
	 * Pointless method only used for investigation/debugging purposes.
	 *
	 * @param actuallyNeedsFencing when using true, fencing is performed and when using false, fencing is not performed
	 */
	public static void needsFencing(boolean actuallyNeedsFencing) {
		// Nothing to do
	}

	@Override
	public void register(Runnable r) {
		// Renewing first gives each cleaner a fresh fence, since a fence accepts at most one
		// runnable. The lock keeps the renewer from swapping the current fence between the two
		// calls.
		synchronized (this.fenceRenewingLock) {
			this.renewFence();
			this.currentFence.register(r);
		}
	}

	@Override
	public Object acquireFence() {
		// The current fence is read once, so the acquired and returned fence are the same even if
		// a renewal swaps it concurrently.
		final IFence f = this.currentFence;
		f.acquire();
		return f;
	}

	@Override
	public void releaseFence(Object f) {
		// The fence is consumed before release so it stays reachable up to this point. Anything
		// that is not an IFence is rejected.
		Blackhole.consume(f);
		if (f instanceof IFence) {
			((IFence) f).release();
		} else {
			throw new IllegalArgumentException("The fence " + f
					+ " was not acquired via acquireFence.");
		}

	}

	/**
	 * Appends a new fence at the end of the queue and replaces the former one with the new one. The former fence
	 * is released in the process.
	 */
	protected void renewFence() {
		synchronized (this.fenceRenewingLock) {
			final Fence oldFence = this.currentFence;
			final Fence newFence = new Fence(this.refQ);
			// Order matters: the new fence is acquired and linked before it becomes current, and
			// the old one is released last. This keeps the chain from the tail unbroken and lets a
			// concurrent acquireFence only ever see a fence already in the chain.
			newFence.acquire();
			oldFence.setNext(newFence);
			this.currentFence = newFence;
			oldFence.release();
		}
	}

	/**
	 * Trying to improve the acquire fence method to avoid useless creations and garbage collections.
	 *
	 * When having multiple concurrent simple fenced operations that do not call other fenced operations,
	 * a thread local current fence can be used so that only the fence of the first operation is
	 * actually set and its usage count is incremented. A lot of increment and decrement of the usage count
	 * is saved.
	 *
	 * This methods should only be used by methods/objects that would be closed in any case before leaving
	 * a thread.
	 *
	 * @return a {@code Fence} if it is a fresh one having to be closed, {@code null} if the current
	 *         fence should not be closed by the caller
	 */
	public static Object acquireFastFence() {
		final Thread t = Thread.currentThread();
		// Only NamedThread can cache a fence. The first acquisition on such a thread stores and
		// returns it, so that caller must release it. Nested calls return null and leave release
		// to the outer owner. Other threads always get a fresh fence.
		if (t instanceof NamedThread) {
			final NamedThread namedThread = (NamedThread) t;
			final Object currentFence = namedThread.getLocalFence();
			if (currentFence != null) {
				return null;
			} else {
				final Object newFence = INSTANCE.acquireFence();
				namedThread.setLocalFence(newFence);
				return newFence;
			}
		} else {
			return INSTANCE.acquireFence();
		}
	}

	/**
	 * Releases a fast fence, that is a fence whose value is returned by {@link #acquireFastFence()}.
	 *
	 * It handles any case where the current thread is not a thread that is fence aware.
	 *
	 * @param fence the fast fence to release
	 */
	public static void releaseFastFence(Object fence) {
		// A null fence means a nested fast acquisition: only the outer acquirer clears the
		// thread-local slot and releases.
		if (fence != null) {
			final Thread t = Thread.currentThread();
			if (t instanceof NamedThread) {
				final NamedThread namedThread = (NamedThread) t;
				assert namedThread.getLocalFence() == fence
						: "Trying to fast release a fence that is not the one of the current thread! "
								+ namedThread.getLocalFence()
								+ " - "
								+ fence;
				// Cleared before release so the next acquireFastFence on this thread takes a fresh
				// fence.
				namedThread.setLocalFence(null);
			}
			INSTANCE.releaseFence(fence);
		} else {
			assert (Thread.currentThread() instanceof NamedThread
					&& ((NamedThread) Thread.currentThread()).getLocalFence() != null)
						: "An unexpected part of the code released the fence while it was still needed!"
						+ ((NamedThread) Thread.currentThread()).getLocalFence();
		}
	}

	/**
	 * Collects all fences until the remaining alive.
	 *
	 * @param queue Queue to collect from
	 * @throws InterruptedException If the cleaning thread was stopped
	 */
	protected void collectAvailableFences(final ReferenceQueue<IFence> queue)
			throws InterruptedException {
		PhantomFence f;
		// Blocks up to 1000 ms for the first enqueued fence. On timeout it returns null, ending
		// this method so the caller's loop can check for interruption.
		while ((f = (PhantomFence) queue.remove(1000)) != null) {
			do {

				// Marking collectible here, then draining the rest of the queue without blocking,
				// lets one tail walk handle a whole batch.
				f.clear();

				// Go to the next element in queue
			} while ((f = (PhantomFence) queue.poll()) != null);
			int collected = 0;
			int failures = 0;
			PhantomFence nextTail = this.tail;
			// Cleaners run strictly in chain order from the tail. The walk stops at the first
			// fence not yet collectible even if later ones are, so a cleaner never runs before
			// those of older fences. A failing cleaner still advances the tail, so it cannot block
			// the chain.
			while (nextTail.isCollectible()) {
				try {
					nextTail.collect();
				} catch (final Throwable e) {
					LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () ->
					"An exception occurred during the off-heap cleaning, we might leak!", e);
					failures++;
				}
				nextTail = nextTail.nextPhantom;
				collected++;
			}
			this.tail = nextTail;

			this.logFenceCollectionInformation(nextTail, collected, failures);

		}
	}

	private void logFenceCollectionInformation(final PhantomFence currentTail,
			final int collected,
			final int failures) {
		final Level level = Level.FINE;
		if (LoggerSwitcher.isLoggable(OLD_LOGGER, LOGGER, level)) {
			// Starts at 1 to count the current fence, which the loop stops before.
			int alive = 1;
			int awaitingCollection = 0;
			for (PhantomFence nextTail = currentTail; nextTail != this.currentFence.ref; nextTail =
					nextTail.nextPhantom) {
				if (nextTail.isCollectible()) {
					awaitingCollection++;
				}
				alive++;
			}
			final int awaitingCollectionFinal = awaitingCollection;
			final int aliveFinal = alive;
			LoggerSwitcher.log(
					OLD_LOGGER,
					LOGGER,
					level,
					() -> "ActiveCollector.collectAvailableFences() Collected: "
							+ collected
							+ ", awaiting collection: "
							+ awaitingCollectionFinal
							+ ", alive: "
							+ aliveFinal
							+ "."
							+ ((failures != 0) ? " Failures: " + failures : ""));
		}
	}

	@Override
	public synchronized void start() {
		// The stopped flag starts true, so the constructor's start succeeds. A second start
		// without stop throws.
		if (!this.stopped) {
			throw new IllegalStateException("Cannot call the start method twice!");
		}
		this.stopped = false;
		this.fenceRenewerExecutor = Executors.newSingleThreadScheduledExecutor((r) -> {
			final Thread t = new Thread(r, "av-fence-renewer");
			t.setDaemon(true);
			return t;
		});
		// Renews every fenceRenewingFrequency ms (default 100), so fences holding cleaners stop
		// being current even when nobody calls register.
		this.fenceRenewerExecutor.scheduleAtFixedRate(this::renewFence,
				this.fenceRenewingFrequency,
				this.fenceRenewingFrequency,
				TimeUnit.MILLISECONDS);
		// Daemon threads, so the collector never keeps the JVM alive.
		this.fenceCollector = Executors.newSingleThreadExecutor((r) -> {
			final Thread t = new Thread(r, "av-active-collector");
			t.setPriority(Thread.MAX_PRIORITY);
			t.setDaemon(true);
			return t;
		});
		this.fenceCollector.submit(() -> {
			final ReferenceQueue<IFence> queue = this.refQ;
			while (!Thread.currentThread().isInterrupted()) {
				try {
					this.collectAvailableFences(queue);
				} catch (final InterruptedException e) {
					LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Thread " + this + " is interrupted!");
					// The interrupt flag is restored before leaving. Any other throwable is only
					// logged, so the collector thread survives failing cleaners.
					Thread.currentThread().interrupt();
					return;
				} catch (final Throwable e) {
					LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () ->
					"An exception occurred during the off-heap cleaning, we might leak!", e);
				}
			}
		});
	}

	@Override
	public synchronized void stop() {
		if (this.stopped) {
			return;
		}
		this.stopped = true;
		this.fenceRenewerExecutor.shutdown();
		try {
			this.fenceRenewerExecutor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Fence renewer failed to shutdown", e);
			this.fenceRenewerExecutor.shutdownNow();
		}
		// shutdownNow interrupts the collector thread, which ends its loop.
		this.fenceCollector.shutdownNow();
		this.fenceRenewerExecutor = null;
		this.fenceCollector = null;
	}

	/**
	 * To call to make the active collector stop its work and wait until it has collected all the fences or
	 * a given timeout is reached.
	 * <p>
	 * Note that the activecollector should be in a clean state after this has been called: i.e. without any
	 * acquired fences, no new fence acquisition attempts and no waiting jobs..
	 *
	 * @param timeout the timeout period
	 * @param unit the timeout unit
	 *
	 * @throws InterruptedException if interrupted while waiting
	 * @throws TimeoutException if the wait timed out
	 */
	public synchronized void stopAndAwaitCollection(long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException {
		if (this.stopped) {
			return;
		}

		long start = System.nanoTime();
		this.stopped = true;
		this.fenceRenewerExecutor.shutdown();
		try {
			this.fenceRenewerExecutor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "Fence renewer failed to shutdown", e);
			this.fenceRenewerExecutor.shutdownNow();
		}

		// renew fence to make sure the last fence can be deleted
		this.renewFence();

		long nanoTimeout = unit.toNanos(timeout);

		// wait for all fences collection
		boolean timedOut = false;
		// The fence created by the renewal above stays current. Once the tail reaches it, every
		// older cleaner has run. The timeout counts from entry, including the wait for the
		// renewer.
		while (this.tail != this.currentFence.ref) {
			if (System.nanoTime() - start >= nanoTimeout) {
				timedOut = true;
				break;
			}
			// enable the GC to run
			MemoryUtil.tryRunGarbageCollection();
			Thread.sleep(100);
		}

		// The executors are shut down even on timeout. The exception only reports that some
		// cleaners may not have run.
		this.fenceCollector.shutdownNow();
		this.fenceRenewerExecutor = null;
		this.fenceCollector = null;
		this.currentFence = null;

		if (timedOut) {
			throw new TimeoutException();
		}
	}

	/**
	 * Class to obfuscate the rest of the code to prevent JIT compiler from precising that it could avoid
	 * putting usage counts in memory to simplify instructions and boost speed.
	 */
	protected static class Blackhole {

		/** Variable holding a reference to the inputted object when its header reads as zero */
		static volatile Object external;

		/** Private constructor */
		private Blackhole() {
			// Empty
		}

		/**
		 * Obfuscates the rest of the code to prevent JIT compiler from precising that it could avoid
		 * putting usage counts in memory to simplify instructions and boost speed.
		 *
		 * @param o the object to consume
		 */
		public static void consume(Object o) {
			// Volatile read of the object header, so that the object is kept observable
			long objectHeader = UnsafeUtil.getLongVolatile(o, 0);
			// The conditional store depends on the volatile header read, so the JIT cannot drop
			// the read or the object's use before it.
			if (objectHeader == 0L) {
				Blackhole.external = new PhantomReference<>(o, null);
			}
		}
	}

	/** Empty runnable for when there is nothing to clean. */
	static class EmptyRunnable implements Runnable {

		/** Constructor */
		public EmptyRunnable() {
			// Empty
		}

		@Override
		public void run() {
			// Empty
		}
	}

	/**
	 * @param runnables to merge
	 * @return a Runnable that merges all those passed in parameter in their input order.
	 */
	public static Runnable merge(final Runnable... runnables) {
		assert runnables != null;
		// Runs in array order. The array is captured by reference, not copied, and an exception
		// stops the remaining runnables.
		return () -> {
			for (final Runnable r : runnables) {
				r.run();
			}
		};
	}

	/**
	 * @param runnables to merge
	 * @return a Runnable that merges all those passed in parameter in their input order.
	 */
	public static Runnable merge(final List<Runnable> runnables) {
		assert runnables != null;
		// The list is read when the runnable runs, so later changes to it are seen.
		return () -> runnables.forEach(Runnable::run);
	}
}
