package com.ixdaro.tech.concurrency.internal;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.RandomAccess;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import lombok.Value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for concurrency.
 */
public final class ConcurrencyUtils {

	private static final Logger LOGGER = LoggerSwitcher.select(
			TechLoggerConstants.CONCURRENCY_LOGGER,
			LoggerFactory.getLogger(ConcurrencyUtils.class));

	/** Constructor. */
	private ConcurrencyUtils() {
		// nothing to instantiate
	}

	/**
	 * Forks {@code t2}, invokes {@code t1} in the current thread, then joins
	 * {@code t2}.
	 * <p>
	 * If a task fails, its exception is only thrown once both tasks are done.
	 * When both fail, the exception of {@code t1} is thrown with the one of
	 * {@code t2} added as suppressed.
	 */
	public static void safeInvokeAll(final ForkJoinTask<?> t1,
			final ForkJoinTask<?> t2) {
		// t2 is forked before t1 runs so that t2 can be stolen and run in parallel with t1 while
		// the current thread works on t1.
		t2.fork();
		t1.quietlyInvoke();
		if (t1.isCompletedAbnormally()) {
			final Throwable ex = t1.getException();
			// t2 is always joined before throwing, so no forked task is left running after this
			// method exits.
			t2.quietlyJoin();
			// The identity check avoids adding an exception as suppressed to itself, which
			// Throwable.addSuppressed rejects.
			if (t2.isCompletedAbnormally() && t2.getException() != ex) {
				ex.addSuppressed(t2.getException());
			}
			UnsafeUtil.throwException(ex);
		}
		t2.quietlyJoin();
		if (t2.isCompletedAbnormally()) {
			UnsafeUtil.throwException(t2.getException());
		}
	}

	/**
	 * Overload of {@link java.util.concurrent.ForkJoinTask#invokeAll} that
	 * accepts a collection instead of an array.
	 *
	 * Avoids the following scenario: the computation represented by a task
	 * fails, or a task is cancelled: all tasks blocked by (forked by) that task
	 * will never be completed, and will block the thread that calls join() on
	 * them.
	 */
	public static <T extends ForkJoinTask<?>> Collection<T> safeInvokeAll(final Collection<T> tasks) throws NullPointerException {
		// Both checks are needed, because indexed access through get(i) is cheap only on
		// random-access lists.
		if (tasks instanceof RandomAccess && tasks instanceof List) {
			// The collection has random access AND has fast access by index:
			// optimum case
			@SuppressWarnings("unchecked")
			final List<? extends ForkJoinTask<?>> ts = (List<? extends ForkJoinTask<?>>) tasks;
			// Every task from index 1 onwards is joined even if an exception was already
			// collected, so a failure never leaves forked tasks unjoined.
			Throwable ex = doInvokeTasks(ts);
			ex = joinStartedTasks(ts, ex);
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
			return tasks;
		}
		// Otherwise: slow case, transform to array
		safeInvokeAllInCurrentPool(tasks.toArray(new ForkJoinTask[0]));
		return tasks;
	}

	/**
	 * Fork-joins all the specified tasks. When called from a fork-join pool,
	 * the tasks are run in the current pool; otherwise they are submitted to
	 * the given pool and then joined.
	 * <p>
	 * All the tasks are joined before the first exception is thrown, the
	 * others being added as suppressed exceptions.
	 */
	public static void safeInvokeAll(final ForkJoinPool pool, final Collection<? extends ForkJoinTask<?>> tasks) {
		if (tasks != null) {
			if (tasks instanceof RandomAccess && tasks instanceof List) {
				// The collection has random access AND has fast access by index:
				// optimum case
				@SuppressWarnings("unchecked")
				final List<? extends ForkJoinTask<?>> ts = (List<? extends ForkJoinTask<?>>) tasks;
				// Inside a fork-join pool, the tasks are forked into the current pool and the
				// given pool is ignored.
				if (ForkJoinTask.inForkJoinPool()) {
					safeInvokeAll(tasks);
				} else {
					safeInvokeAllInPool(pool, ts);
				}
			} else {
				// Otherwise: slow case, transform to array
				safeInvokeAll(pool, tasks.toArray(new ForkJoinTask[0]));
			}
		}
	}

	/**
	 * Fork-joins all the specified tasks. When called from a fork-join pool,
	 * the tasks are run in the current pool; otherwise they are submitted to
	 * the given pool and then joined.
	 * <p>
	 * All the tasks are joined before the first exception is thrown, the
	 * others being added as suppressed exceptions.
	 */
	public static void safeInvokeAll(final ForkJoinPool pool, final ForkJoinTask<?>... tasks) {
		if (tasks != null) {
			if (ForkJoinTask.inForkJoinPool()) {
				safeInvokeAllInCurrentPool(tasks);
			} else {
				safeInvokeAllInPool(pool, Arrays.asList(tasks));
			}
		}
	}

	/**
	 * Fork, then join (with full-throughput), all the tasks, such that they
	 * will all be stolen. Return {@link ForkJoinTask#getException()} in case
	 * execution raised an exception.
	 *
	 * @throws NullPointerException
	 *             if one of tasks is not properly initialized.
	 */
	public static void safeInvokeAllInCurrentPool(final ForkJoinTask<?>... tasks) throws NullPointerException {
		final List<ForkJoinTask<?>> ts = Arrays.asList(tasks);
		Throwable ex = doInvokeTasks(ts);
		// Join the tasks that have been forked
		ex = joinStartedTasks(ts, ex);
		// If at least one of the exception is not null, we throw it
		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}
	}

	/** Does the job of tasks step of safeInvokeAll if tasks is a list. */
	private static Throwable doInvokeTasks(final List<? extends ForkJoinTask<?>> tasks) {
		Throwable ex = null;
		// Tasks are forked from the last index down to index 1 and task 0 runs in the current
		// thread. Work-stealing deques are LIFO for the owner, so this order keeps task 1 closest
		// to the owner after task 0 finishes.
		for (int i = tasks.size() - 1; i >= 0; --i) {
			final ForkJoinTask<?> task = tasks.get(i);
			if (task == null) {
				// The loop goes on after a null task so that the non-null tasks are still forked
				// and later joined.
				ex = throwOnNullTask(i, ex);
			} else if (i != 0) {
				task.fork();
			} else {
				task.quietlyInvoke();
				ex = checkTask(task, ex);
			}
		}
		return ex;
	}

	/**
	 * Call this when there is a null task in a safe invocation.
	 *
	 * @param taskIndex
	 *            the index in the collection of the null task.
	 * @param ex
	 *            the previous set of exceptions.
	 * @return the {@link Throwable} that must be thrown.
	 */
	private static Throwable throwOnNullTask(final int taskIndex, Throwable ex) {
		// The message carries the task's index, so with several null tasks each one can be
		// identified among the suppressed exceptions.
		final NullPointerException taskError = new NullPointerException(
				"Task #" + taskIndex + " is null");
		if (ex == null) {
			ex = taskError;
		} else {
			ex.addSuppressed(taskError);
		}
		return ex;
	}

	/** Check whether a task is completed abnormally or not. */
	private static Throwable checkTask(final ForkJoinTask<?> task, Throwable currentError) {
		if (task.isCompletedAbnormally()) {
			final Throwable e = task.getException();
			if (currentError == null) {
				// The first failure becomes the primary exception; later distinct failures are
				// attached to it as suppressed.
				currentError = e;
			} else if (currentError != e) {
				currentError.addSuppressed(e);
			}
		}
		return currentError;
	}

	/**
	 * Tries to join all tasks that have already been forked.
	 *
	 * @return all the exceptions that occurs during the join of the tasks.
	 */
	private static Throwable joinStartedTasks(final List<? extends ForkJoinTask<?>> tasks, final Throwable startError) {
		Throwable ex = startError;
		// Index 0 is skipped because it was run inline in doInvokeTasks and its outcome has
		// already been checked.
		for (int i = 1; i < tasks.size(); ++i) {
			final ForkJoinTask<?> t = tasks.get(i);
			// null tasks have already been reported
			if (t != null) {
				t.quietlyJoin();
				ex = checkTask(t, ex);
			}
		}
		return ex;
	}

	private static void safeInvokeAllInPool(final ForkJoinPool pool, final Iterable<? extends ForkJoinTask<?>> tasks) {
		Throwable ex = null;
		// First pass: fork all the tasks
		for (final ForkJoinTask<?> t : tasks) {
			if (t == null) {
				if (ex == null) {
					// Only one NullPointerException is kept, and it has no index information,
					// unlike throwOnNullTask.
					ex = new NullPointerException();
				}
			} else {
				pool.submit(t);
			}
		}
		// Second pass: join ALL tasks, report exceptions while we go
		for (final ForkJoinTask<?> t : tasks) {
			// This second pass iterates over every task including null entries; calling
			// quietlyJoin on a null entry raises a NullPointerException before the collected
			// exception is thrown.
			t.quietlyJoin();
			if (t.isCompletedAbnormally()) {
				final Throwable e = t.getException();
				if (ex == null) {
					ex = e;
				} else if (ex != e) {
					ex.addSuppressed(e);
				}
			}
		}
		// If at least one of the exception is not null, we throw it
		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}
	}

	/**
	 * Tasks are only forked, never joined; the caller is responsible for joining them. Non-null
	 * tasks are still forked even if a null entry is present.
	 */
	public static void forkAll(final List<? extends ForkJoinTask<?>> tasks) throws NullPointerException {
		if (tasks != null) {
			Throwable ex = null;
			// First pass: fork all the tasks
			for (final ForkJoinTask<?> t : tasks) {
				if (t == null) {
					if (ex == null) {
						ex = new NullPointerException();
					}
				} else {
					t.fork();
				}
			}
			// If at least one of the exception is not null, we throw it
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		}
	}

	/**
	 * Smart version of the {@link java.util.concurrent.ForkJoinTask#invokeAll}
	 * method. The principle is that, in order to execute all tasks, only
	 * {@code n-1} should be forked (if {@code n} is the number of tasks). The
	 * other task (which can be any one) is directly called by-passing the
	 * forking mechanism.
	 */
	public static void smartForkAll(final CountedCompleter<?>[] tasks) throws NullPointerException {
		if (tasks != null && tasks.length > 0) {
			smartForkAll(Arrays.asList(tasks));
		}
	}

	/**
	 * Smart version of the {@link java.util.concurrent.ForkJoinTask#invokeAll}
	 * method. The principle is that, in order to execute all tasks, only
	 * {@code n-1} should be forked (if {@code n} is the number of tasks). The
	 * other task (which can be any one) is directly called by-passing the
	 * forking mechanism.
	 */
	public static void smartForkAll(final Iterable<? extends CountedCompleter<?>> tasks) throws NullPointerException {
		// The first non-null task is kept to run inline, while every other non-null task is
		// forked. An iterable with only null entries does nothing.
		CountedCompleter<?> firstTask = null;
		for (final CountedCompleter<?> task : tasks) {
			if (task != null) {
				if (firstTask == null) {
					firstTask = task;
				} else {
					task.fork();
				}
			}
		}
		if (firstTask != null) {
			// Calling compute directly bypasses fork-join bookkeeping, so any exception propagates
			// straight to the caller rather than being recorded on the task.
			firstTask.compute();
		}
	}

	/**
	 * Blocks the current thread using {@link ForkJoinPool#managedBlock(ForkJoinPool.ManagedBlocker)}
	 * and throws an unchecked exception if {@link InterruptedException} is raised.
	 *
	 * @param managedBlocker The associated {@link ForkJoinPool.ManagedBlocker}.
	 * @throws IxdaRoRuntimeException if an {@link InterruptedException} is thrown by
	 * {@link ForkJoinPool#managedBlock(ForkJoinPool.ManagedBlocker)}.
	 */
	public static void managedBlock(final ForkJoinPool.ManagedBlocker managedBlocker) {
		try {
			ForkJoinPool.managedBlock(managedBlocker);
		} catch (InterruptedException e) {
			// The interrupt flag is restored because catching InterruptedException clears it, and
			// callers further up may rely on the flag being set.
			if (!Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
			}
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Acquires the lock while blocking the thread with a {@link ForkJoinPool.ManagedBlocker}.
	 * <p>
	 * {@link ForkJoinPool.ManagedBlocker#isReleasable()} returns true only if the calling thread
	 * can acquire the lock using {@link Lock#tryLock()}.
	 * <p>
	 * If the lock is held by another thread, the current thread blocks until its owner releases it.
	 * This might never happen.
	 *
	 * @param lock The lock to compensate.
	 */
	public static void lockCompensating(final Lock lock) {
		managedBlock(new ForkJoinPool.ManagedBlocker() {
			@Override
			public boolean block() {
				// Inside a fork-join pool, managedBlock may start a compensating thread before
				// this blocking call, so the pool keeps its parallelism while this thread waits.
				lock.lock();
				return true;
			}

			@Override
			public boolean isReleasable() {
				// If tryLock succeeds the lock is held, and managedBlock then returns without
				// calling block. Either way, the lock is held exactly once on return.
				return lock.tryLock();
			}
		});
	}

	/**
	 * Unsafe, parallel version of invokeAll(), but that :
	 *
	 * 1. Relies on an efficient mechanism to report all exceptions, and 2.
	 * Cancels the remaining tasks once one of them has failed.
	 *
	 */
	public static void joinAll(final List<? extends ForkJoinTask<?>> tasks) {
		joinAll(false, tasks);
	}

	/**
	 * Unsafe, parallel version of invokeAll(), but that relies on an efficient
	 * mechanism to report all exceptions.
	 *
	 * @param safe
	 *            Set to true to use this call as a blocking barrier for all the
	 *            tasks.
	 * @param tasks
	 *            Groups the tasks that should be joined.
	 */
	private static void joinAll(final boolean safe, final List<? extends ForkJoinTask<?>> tasks) {
		if (tasks != null) {
			Throwable ex = null;
			final int tasksLen = tasks.size();
			// Tasks are joined in reverse order. In non-safe mode, after the first failure, every
			// remaining task is cancelled instead of joined.
			for (int i = tasksLen - 1; i >= 0; --i) {
				final ForkJoinTask<?> t = tasks.get(i);
				if (t != null) {
					ex = joinTask(t, ex, safe);
				}
			}
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		}
	}

	/**
	 * Tries to join a tasks.
	 *
	 * @param task
	 *            is the task to join.
	 * @param ex
	 *            all previous exceptions that occurs from previous tasks join.
	 * @param safe
	 *            Set to true to use this call as a blocking barrier for all the
	 *            tasks.
	 * @return all the exceptions that occurs during the join of the task.
	 */
	private static Throwable joinTask(final ForkJoinTask<?> task, final Throwable ex, final boolean safe) {
		if (!safe && (ex != null)) {
			// Fork-join tasks are disconnected from each-other and therefore
			// one task must cancel all other tasks manually in case on failure
			task.cancel(false);
		} else {
			task.quietlyJoin();
			if (task.isCompletedAbnormally()) {
				final Throwable e = task.getException();
				if (ex == null) {
					// The first failure is returned as is, so it becomes the primary exception
					// that later failures are attached to.
					return e;
				}
				if (ex != e) {
					ex.addSuppressed(e);
				}
			}
		}
		return ex;
	}

	/**
	 * Cf. documentation for joinAll(List). All the tasks are joined and
	 * exceptions are reported like described in safeInvokeAll() : the first
	 * exception is thrown and the others are added as suppressed exceptions.
	 */
	public static void safeJoinAll(final List<? extends ForkJoinTask<?>> tasks) {
		joinAll(true, tasks);
	}

	/**
	 * Stops an {@link ExecutorService} in a safe way and: 1. Returns {@code
	 * true} if the {@link ExecutorService} is stopped before the given
	 * timeout; 2. Returns {@code false} otherwise. In this case, a message is
	 * logged and {@link ExecutorService#shutdownNow()} is called;
	 * </p>
	 *
	 * @param pool the executor to stop.
	 * @param time the time to wait before shutting down.
	 * @param unit the {@link TimeUnit} unit to apply to the given time.
	 *
	 * @return {@code true} when the executor stopped within the given timeout;
	 *         {@code false} otherwise.
	 */
	public static boolean stopExecutor(
			final ExecutorService pool,
			final long time,
			final TimeUnit unit) {
		return stopExecutors(time, unit, pool);
	}

	/**
	 * Same logic as {@link #stopExecutor(ExecutorService, long, TimeUnit)},
	 * except that it stops several pools within a same time frame. The timeout is hence adjusted while pools are being
	 * awaited on termination.
	 *
	 * @see #stopExecutor(ExecutorService, long, TimeUnit)
	 *
	 * @param time the time to wait before shutting down.
	 * @param unit the {@link TimeUnit} unit to apply to the given time.
	 * @param pools the executors to stop.
	 * @return {@code true} when all the executors stopped within the given timeout; {@code false} otherwise.
	 */
	public static boolean stopExecutors(
			final long time,
			final TimeUnit unit,
			final ExecutorService... pools) {
		// Prevent new task submissions to the pools
		for (final ExecutorService pool : pools) {
			// All pools are shut down before any waiting begins, so they all drain concurrently
			// within the shared time budget.
			pool.shutdown();
		}
		final boolean[] successes = new boolean[pools.length];
		// The array starts all false, so in the finally block, any pool not yet confirmed
		// terminated (including on an interrupt) is forced down with shutdownNow.
		Arrays.fill(successes, false);
		try {
			int i = 0;
			// We use a nanoseconds precision here to have a better control on running tasks. Be aware that sleeping a
			// thread of less than a millisecond most of the time is a noop.
			long timeToStop = unit.toNanos(time);
			for (final ExecutorService pool : pools) {
				// -- Wait the entire time until the previous pool stopped to be sure
				// to not kill a pool in the process of stopping.
				// -- Do not consider this run of `awaitTermination` as atomic because
				// this might be an artifact method which just uses
				// a condition and makes this thread sleep.
				if (timeToStop > 0) {
					final long start = System.nanoTime();
					// Intent to correct awaitTermination -> if occurring at time T+e, then the new timeToStop should have been decreased by eps
					successes[i++] = pool.awaitTermination(timeToStop, TimeUnit.NANOSECONDS);
					// Let's suppose that awaitTermination introduced an error e, making above awaitTermination wait until T + e
					// The next iteration of the loop (if any) is at time T+e+eps.
					// timeToStop needs to be decreased of the error eps to mimic finishing awaitTermination timeToStop earlier
					timeToStop -= System.nanoTime() - start;
				} else {
					successes[i++] = pool.isTerminated();
				}
			}
			for (final boolean success : successes) {
				if (!success) {
					return false;
				}
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException("Interrupted while shutdown pools.", e);
		} finally {
			for (int i = 0; i < pools.length; i++) {
				if (!successes[i]) {
					final ExecutorService pool = pools[i];
					LOGGER.atInfo()
							.log(() -> "Executor " + pool
									+ " did not shut down after " + time
									+ " " + unit + ". Forcing shutdown");
					pool.shutdownNow();
				}
			}
		}
		// This is reached only when every pool reported termination; the finally block has then
		// forced none of them.
		return true;
	}

	/**
	 * Acquires all the {@code locks} in the order given by the collection of {@code locks}.
	 *
	 * @param locks The {@link List} of {@link Lock}s to acquire.
	 * @throws IxdaRoRuntimeException If the current thread is {@linkplain Thread#interrupt() interrupted} or a
	 * failure occurred while trying to acquire the locks.
	 */
	public static void acquireLocks(final List<? extends Lock> locks) {
		// An empty list returns early, so no lock is attempted and there is nothing to release.
		if (locks.isEmpty()) {
			return;
		}
		final List<Lock> acquiredLocks = new ArrayList<>(locks.size());
		try {
			// The key point here is to make sure that we don't end up with a deadlock situation.
			// Deadlock may occur when two threads are stuck in a circular wait state, in which:
			// - Thread A is the owner of Lock 1
			// - Thread B is the owner of Lock 2
			// - Thread A is trying to acquire the Lock 2, while Thread B is trying to acquire the Lock 1
			// Both threads are stuck in a circular wait state since they both acquired a lock while trying to acquire
			// another one.
			// To avoid the deadlock, a thread that cannot acquire a lock within a timeout releases all the locks it
			// holds and retries from the first lock.
			final ThreadLocalRandom rand = ThreadLocalRandom.current();
			do {
				// An empty acquiredLocks after a pass means a tryLock timed out and everything was
				// released. The retry loop has no limit, so it can run indefinitely under
				// sustained contention.
				acquireLocksInOrder(locks, rand, acquiredLocks);
			} while (acquiredLocks.isEmpty()); // Retry if it proved not working the first time.
		} catch (final InterruptedException ie) {
			// Any locks acquired so far are released before propagating, so a failed call never
			// leaves this thread holding a partial set.
			releaseLocks(acquiredLocks);
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException("Interrupted while trying to lock stores " + locks + '.', ie);
		} catch (final Throwable t) {
			releaseLocks(acquiredLocks);
			throw new IxdaRoRuntimeException("Failed while trying to lock stores " + locks + '.', t);
		}
	}

	/**
	 * Tries to acquire all locks in the list of {@code locks}. If one of them cannot be acquired in about 100ms,
	 * releases all locks that have been taken so far and leaves {@code acquiredLocks} empty.
	 */
	private static void acquireLocksInOrder(final List<? extends Lock> locks, final Random rand, final List<Lock> acquiredLocks) throws InterruptedException {
		for (final Lock lock : locks) {
			// We want a random wait time, which should be read as "give up on the current locks and retry".
			// We also want to give a threshold after which we try to acquire all locks: scheduling every ms the result
			// of #tryLocks operation would create too much contention.
			final long timeout = 100L + rand.nextInt(-10, 10);
			final boolean succeeded = lock.tryLock(timeout, TimeUnit.MILLISECONDS);
			if (succeeded) {
				try {
					acquiredLocks.add(lock);
				} catch (Throwable t) {
					// Safe operation, if something goes wrong while adding the lock to the list, we unlock it
					lock.unlock();
					throw t; // Abort the process
				}
			} else {
				releaseLocks(acquiredLocks);
				acquiredLocks.clear(); // So that the list of acquired locks knows that the locks have been released
				break; // Next step: retry from the first lock
			}
		}
	}

	/**
	 * Releases the {@link Lock Locks}.
	 *
	 * @param locks The {@link List} of locks to release. <b>The entries in the list are expected to be unique.</b>
	 */
	public static void releaseLocks(final List<? extends Lock> locks) {
		if (!locks.isEmpty()) {
			// The iterator starts at the end of the list, so the last acquired lock is unlocked
			// first. Duplicate entries would cause a second unlock of the same lock.
			final ListIterator<? extends Lock> it = locks.listIterator(locks.size());
			// Unlock in the reverse order to ensure that locks are released in a reverse, where the
			// last acquired lock is the first one to be released. It follows the idea of a stack.
			while (it.hasPrevious()) {
				it.previous().unlock();
			}
		}
	}

	/**
	 * Returns true if the current thread is working in the given pool.
	 *
	 * @param pool a pool.
	 * @return {@code true} if the current thread is in the pool
	 */
	public static boolean inPool(final ForkJoinPool pool) {
		// Outside any fork-join pool, getPool returns null, so this is false for any non-null
		// pool.
		return ForkJoinTask.getPool() == pool;
	}

	/**
	 * Submit a task to the provided pool and returns it as a future.
	 *
	 * @param pool  the pool to execute the task
	 * @param task  the task to execute
	 * @param <R>	the type of result
	 * @return a future representing the task.
	 */
	public static <R> ForkJoinTask<R> submitInPool(final ForkJoinPool pool, final ForkJoinTask<R> task) {
		if(inPool(pool)) {
			// Inside the target pool, forking uses the current worker's queue instead of an
			// external submission.
			return task.fork();
		} else {
			return pool.submit(task);
		}
	}

	/**
	 * Runs a task as if it was run in the given pool.
	 *
	 * @param pool a pool.
	 * @param task a task.
	 */
	public static void runInPool(final ForkJoinPool pool, final CountedCompleter<?> task) {
		if(inPool(pool)) {
			// compute runs synchronously on the calling thread here, while the submit branch
			// returns at once.
			task.compute();
		} else {
			pool.submit(task);
		}
	}

	/**
	 * Try to complete an ended task as if it was run in the given pool.
	 *
	 * @param pool a pool.
	 * @param task a task.
	 */
	public static void completeInPool(final ForkJoinPool pool, final CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.tryComplete();
		} else {
			// From outside the pool, completion is handed to a pool thread so that completion
			// callbacks run inside the pool.
			pool.execute(task::tryComplete);
		}
	}

	/**
	 * Returns a new query holder which holds a task of a given type and future on its result.
	 *
	 * @param taskCreator A function that creates a new task, based upon a given Completion
	 *
	 * @return A Task that calls the Callback of the provided TaskCreator
	 */
	public static <ResultT, TaskT extends CountedCompleter<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingTask(final Function<CountedCompleter<?>, TaskT> taskCreator) {
		final CompletableExecutionStage<ResultT> parent = CompletableExecutionStage.singleChildIdentity();
		final TaskT queryTask = taskCreator.apply(parent);
		// The child must be registered before tryComplete is called; otherwise the parent could
		// complete before the query task has run.
		CancellableCountedCompleterWithChildren.addChild(parent, queryTask);
		//Once the queryTask is added to the parent, you can trigger tryComplete()
		//so that the task is considered completed once queryTask is done
		parent.tryComplete();
		return createBlockingQueryHolder(parent, queryTask);
	}

	/**
	 * Returns a new query holder which holds a task of a given type and future on its result.
	 *
	 * @param task The task to use.
	 * @return An {@link BlockingQueryHolder}.
	 */
	public static <ResultT, TaskT extends CompletableExecutionStage<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(final TaskT task) {
		return createBlockingQueryHolder(task, task);
	}

	private static <ResultT, TaskT extends CountedCompleter<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(
			final CompletableExecutionStage<ResultT> completionStage,
			final TaskT queryTask
	) {
		final FutureValue<ResultT> futureValue = new FutureValue<>();
		// The FutureValue is filled exactly once, with either the result or the error, when the
		// stage completes.
		completionStage.toCompletableStage().whenComplete((result, error) -> {
			if (error == null) {
				futureValue.setValue(result);
			} else {
				futureValue.setException(error);
			}
		});
		return new BlockingQueryHolder<>(queryTask, futureValue);
	}

	/**
	 * Returns if the threadPool is quiet. The pool can be in an intermediate state
	 * where the task has finished to run but the thread count has not been decremented yet.
	 *
	 * @param threadPool the pool to await
	 * @param timeout the maximum time to wait
	 * @param unit the unit of the timeout
	 *
	 * @return true if the threadPool is quiet, false if the timeout has been reached
	 */
	public static boolean awaitQuiescence(
			final ThreadPoolExecutor threadPool,
			final long timeout,
			final TimeUnit unit) {
		final long startTime = System.nanoTime();
		final long timeoutInNanos = unit.toNanos(timeout);
		boolean quiet = false;
		// The state is polled every 100 ms, so quiescence may be noticed up to about 100 ms late.
		// A timeout of zero or less returns false without checking.
		while (System.nanoTime() - startTime < timeoutInNanos) {
			if (threadPool.getActiveCount() == 0 && threadPool.getQueue().isEmpty()) {
				quiet = true;
				break;
			}
			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
		}

		return quiet;
	}

	/**
	 * Returns if the threadPool is quiet. The pool can be in an intermediate state
	 * where the task has finished to run but the thread count has not been decremented yet.
	 * <p>
	 * If the queue holds periodic tasks, this method stops waiting and returns false.
	 *
	 * @param scheduler the threadPool to await
	 * @param timeout the maximum time to wait
	 * @param unit the unit of the timeout
	 *
	 * @return true if the threadPool is quiet, false if the timeout has been reached
	 *         or periodic tasks are queued
	 */
	public static boolean awaitQuiescence(
			final ScheduledThreadPoolExecutor scheduler,
			final long timeout,
			final TimeUnit unit) {
		final long startTime = System.nanoTime();
		final long timeoutInNanos = unit.toNanos(timeout);
		boolean quiet = false;
		while (System.nanoTime() - startTime < timeoutInNanos) {
			final boolean noActiveTasks = scheduler.getActiveCount() == 0;
			final boolean noPendingDelayed = scheduler.getQueue().isEmpty();
			if (noActiveTasks && noPendingDelayed) {
				quiet = true;
				break;
			}

			// Periodic tasks never leave the queue, so waiting longer is useless
			final boolean hasPeriodicTasks = scheduler.getQueue()
					.stream()
					.anyMatch(r -> r instanceof RunnableScheduledFuture<?> rsf && rsf.isPeriodic());
			// The method returns false here even though the pool might become idle; callers cannot
			// tell this case apart from a timeout.
			if (hasPeriodicTasks) {
				break;
			}

			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
		}

		return quiet;
	}

	/**
	 * A wrapper class which holds a Task with its Future Result.
	 *
	 * @param <R> type of the result.
	 * @param <C> type of the task.
	 */
	@Value
	public static class BlockingQueryHolder<R, C extends CountedCompleter<R>> {

		/** The query task. */
		C queryTask;
		/** The future of the query result. */
		FutureValue<R> result;
	}
}
