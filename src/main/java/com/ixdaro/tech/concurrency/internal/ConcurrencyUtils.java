package com.ixdaro.tech.concurrency.internal;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.impl.CompletableExecutionStage;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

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
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;

import lombok.Value;

/**
 * Utils around ForkJoin and concurrency API.
 *
 */
public final class ConcurrencyUtils {

	/** Logger of the concurrency component. */
	private static final Logger LOGGER = TechLoggerConstants.CONCURRENCY_LOGGER;

	/** "Old" untagged logger. */
	private static final java.util.logging.Logger OLD_LOGGER = java.util.logging.Logger
			.getLogger(ConcurrencyUtils.class.getName());

	private ConcurrencyUtils() {
	}

	/**
	 * Safely performs {@link ForkJoinTask#invokeAll(ForkJoinTask, ForkJoinTask)}. In the case of
	 * an abnormal completion (exception thrown) awaits for the other completes abnormally, then
	 * throws the exception of t1.
	 *
	 * @param t1 first task, executed in the caller thread
	 * @param t2 second task, forked
	 */
	public static void safeInvokeAll(ForkJoinTask<?> t1, ForkJoinTask<?> t2) {
		// Fork t2 before running t1 in this thread so both run in parallel. Forking after would
		// serialise them.
		t2.fork();
		t1.quietlyInvoke();
		if (t1.isCompletedAbnormally()) {
			final Throwable ex = t1.getException();
			// Wait for t2 even when t1 has already failed, so no forked work is still running
			// after this method throws.
			t2.quietlyJoin();
			// The identity check skips the case where both tasks failed with the same Throwable
			// instance, since a Throwable cannot suppress itself.
			if (t2.isCompletedAbnormally() && t2.getException() != ex) {
				ex.addSuppressed(t2.getException());
			}
			UnsafeUtil.throwException(ex);
		}
		// This is reached only if t1 completed normally, so only t2's exception can be thrown
		// here.
		t2.quietlyJoin();
		if (t2.isCompletedAbnormally()) {
			UnsafeUtil.throwException(t2.getException());
		}
	}

	/**
	 * Safely performs {@link ForkJoinTask#invokeAll(Collection)}. In the case of
	 * an abnormal completion (exception thrown) awaits for the other completes abnormally, then
	 * throws the first exception found or a {@link NullPointerException} if any subtask is null.
	 * </p>
	 * In case the list is of type {@link RandomAccess}, the right-most argument of {@code tasks}
	 * is forked first. The task on the left-most position is not forked but executed in the
	 * caller thread to save inter-thread hand-offs.
	 *
	 * @param tasks  the collection of forks. {@code null} tasks are not run.
	 * @see ForkJoinTask#invokeAll(Collection)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends ForkJoinTask<?>> Collection<T>
	safeInvokeAll(final Collection<T> tasks) throws NullPointerException {
		// The index-based fork and join needs cheap get(i). Other collections are copied to an
		// array first.
		if (tasks instanceof RandomAccess && tasks instanceof List) {
			List<? extends ForkJoinTask<?>> ts = (List) tasks;
			Throwable ex = doInvokeTasks(ts);
			// now joining the started tasks
			ex = joinStartedTasks(ts, ex);
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		} else {
			// The array path may use the caller's pool without checking that one is present,
			// unlike the pool-taking overloads.
			safeInvokeAllInCurrentPool(tasks.toArray(new ForkJoinTask[0]));
		}
		return tasks;
	}

	/**
	 * Safely performs {@link ForkJoinTask#invokeAll(Collection)}
	 * and {@link ForkJoinTask#invokeAll(ForkJoinTask...)}. In the case of
	 * an abnormal completion (exception thrown) awaits for the other completes abnormally, then
	 * throws the first exception found or a {@link NullPointerException} if any subtask is null.
	 * </p>
	 * This method is thread safe.
	 *
	 * @param pool tasks executor
	 * @param tasks the collection of forks. {@code null} tasks are not run.
	 */
	@SuppressWarnings("unchecked")
	public static void safeInvokeAll(ForkJoinPool pool,
			Collection<? extends ForkJoinTask<?>> tasks) {
		if (tasks != null) {
			if (tasks instanceof RandomAccess && tasks instanceof List) {
				List<? extends ForkJoinTask<?>> ts = (List<? extends ForkJoinTask<?>>) tasks;
				// Inside a pool worker, tasks are forked into the current pool and the given pool
				// is ignored. Outside any pool they are submitted to the given pool.
				if (ForkJoinTask.inForkJoinPool()) {
					safeInvokeAll(tasks);
				} else {
					safeInvokeAllInPool(pool, ts);
				}
			} else {
				// Non-random-access collections are copied to an array so the varargs overload can
				// index them.
				safeInvokeAll(pool, tasks.toArray(new ForkJoinTask[0]));
			}
		}
	}

	/**
	 * Safely performs {@link ForkJoinTask#invokeAll(Collection)}
	 * and {@link ForkJoinTask#invokeAll(ForkJoinTask...)}. In the case of
	 * an abnormal completion (exception thrown) awaits for the other completes abnormally, then
	 * throws the first exception found or a {@link NullPointerException} if any subtask is null.
	 * </p>
	 * This method is thread safe.
	 *
	 * @param pool tasks executor
	 * @param tasks the forks. {@code null} tasks are not run.
	 */
	public static void safeInvokeAll(
			final ForkJoinPool pool, final ForkJoinTask<?>... tasks) {
		if (tasks != null) {
			// Same routing as the collection overload. Forking needs a pool worker thread, and a
			// caller outside one must submit instead.
			if (ForkJoinTask.inForkJoinPool()) {
				safeInvokeAllInCurrentPool(tasks);
			} else {
				safeInvokeAllInPool(pool, Arrays.asList(tasks));
			}
		}
	}

	/**
	 * Safely performs {@link ForkJoinTask#invokeAll(ForkJoinTask[])}. In the case of
	 * an abnormal completion (exception thrown) awaits for the other completes abnormally, then
	 * throws the first exception found or a {@link NullPointerException} if any subtask is null.
	 * </p>
	 * A NullPointerException is thrown if any of the task is null.
	 *
	 * @param tasks list of the forks. May contain null tasks.
	 * @see ForkJoinTask#invokeAll(ForkJoinTask[])
	 */
	public static void safeInvokeAllInCurrentPool(ForkJoinTask<?>... tasks) throws NullPointerException {
		List<ForkJoinTask<?>> ts = Arrays.asList(tasks);
		// fork all the tasks
		Throwable ex = doInvokeTasks(ts);

		// now joining the started tasks
		ex = joinStartedTasks(ts, ex);
		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}
	}

	/**
	 * Tasks are walked from right to left, so index 0 is reached last and runs in this thread
	 * while the forked ones proceed. A null at index 0 means nothing runs locally.
	 */
	private static Throwable doInvokeTasks(List<? extends ForkJoinTask<?>> ts) {
		Throwable ex = null;
		// An empty list forks nothing and returns null.
		for (int i = ts.size() - 1; i >= 0; --i) {
			ForkJoinTask<?> t = ts.get(i);
			if (t == null) {
				// do not break to keep running tasks
				ex = throwOnNullTask(i, ex);
			} else if (i != 0) {
				// Forked tasks are only started here. Their failures are collected later by
				// joinStartedTasks.
				t.fork();
			} else { // last task in the left executed locally
				t.quietlyInvoke();
				// Index 0 has already finished at this point, so its exception is recorded before
				// any join. It therefore becomes the thrown exception unless a null task was seen
				// first.
				ex = checkTask(t, ex);
			}
		}
		return ex;
	}

	/**
	 * The name aside, this never throws. It returns the NullPointerException to record, or
	 * attaches it to an existing failure.
	 */
	private static Throwable throwOnNullTask(int i, Throwable ex) {
		NullPointerException taskError = new NullPointerException("Task #" + i + " is null");
		if (ex == null) {
			ex = taskError;
		} else {
			// we suppress here the NPE instead of the original error
			// because we want preserve the messages of the real failures
			ex.addSuppressed(taskError);
		}
		return ex;
	}

	/**
	 * Returns ex unchanged on normal completion. Otherwise the first failure becomes the result
	 * and later distinct failures are added as suppressed.
	 */
	private static Throwable checkTask(ForkJoinTask<?> t, Throwable ex) {
		if (t.isCompletedAbnormally()) {
			Throwable e = t.getException();
			if (ex == null) {
				ex = e; // first exception of this level
			} else {
				// A shared exception instance must not be added to itself, because addSuppressed
				// rejects self-suppression.
				if (ex != e) {
					ex.addSuppressed(e);
				}
			}
		}
		return ex;
	}

	/**
	 * Skips index 0 because doInvokeTasks already ran it in this thread. Null slots are skipped
	 * because they were never forked.
	 */
	private static Throwable joinStartedTasks(List<? extends ForkJoinTask<?>> ts, Throwable ex) {
		// we started from 1 as the zero-task is computed locally
		for (int i = 1, tsLen = ts.size(); i < tsLen; ++i) {
			ForkJoinTask<?> t = ts.get(i);
			if (t != null) {
				t.quietlyJoin();
				ex = checkTask(t, ex);
			}
		}
		return ex;
	}

	/**
	 * Every non-null task is submitted before any join, so they run concurrently. A null task
	 * yields a bare NullPointerException without an index and does not stop the others.
	 */
	private static void safeInvokeAllInPool(ForkJoinPool pool,
			Iterable<? extends ForkJoinTask<?>> tasks) {
		Throwable ex = null;
		for (ForkJoinTask<?> t : tasks) {
			if (t == null) {
				if (ex == null) {
					ex = new NullPointerException();
				}
			} else {
				pool.submit(t);
			}
		}
		// The second pass joins every submitted task, even after a failure, so none is left
		// running when this method throws.
		for (ForkJoinTask<?> t : tasks) {
			if (t == null) {
				continue;
			}
			t.quietlyJoin();
			if (t.isCompletedAbnormally()) {
				Throwable e = t.getException();
				if (ex == null) {
					ex = e;
				} else {
					if (ex != e) {
						ex.addSuppressed(e);
					}
				}
			}
		}
		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}
	}

	/**
	 * Forks all the tasks given in a list without waiting for completion, in proper
	 * encounter order of tasks.
	 *
	 * @param tasks
	 *            the collection of forked tasks
	 * @throws NullPointerException
	 *             if any task is {@code null} (it forks other tasks before throwing the NPE)
	 */
	public static void forkAll(List<? extends ForkJoinTask<?>> tasks) throws NullPointerException {
		if (tasks != null) {
			Throwable ex = null;
			// Non-null tasks are forked even after a null is met. Only the first null produces the
			// exception thrown at the end.
			for (ForkJoinTask<?> t : tasks) {
				if (t == null) {
					if (ex == null) {
						ex = new NullPointerException();
					}
				} else {
					t.fork();
				}
			}
			if (ex != null) {
				UnsafeUtil.throwException(ex);
			}
		}
	}

	/**
	 * Forks all the tasks given in a list without waiting for completion, in proper
	 * encounter order of tasks except the first element taken for immediate execution.
	 *
	 * @param tasks
	 *            the collection of forked tasks. {@code null} tasks are skipped.
	 */
	public static void smartForkAll(CountedCompleter<?>[] tasks) throws NullPointerException {
		// A null or empty array is a no-op, whereas the Iterable overload would fail on a null
		// argument.
		if (tasks != null && tasks.length > 0) {
			smartForkAll(Arrays.asList(tasks));
		}
	}

	/**
	 * Forks all the tasks given with {@code Iterable}, in proper
	 * encounter order of tasks except the first element taken for immediate execution.
	 * Valid for {@code RandomAccess} and {@code Iterable} iterables
	 *
	 * @param tasks
	 *            the collection of forked tasks. {@code null} tasks are skipped.
	 */
	public static void smartForkAll(Iterable<? extends CountedCompleter<?>> tasks) throws NullPointerException {
		// The first non-null element is kept back and run in this thread after the others are
		// forked, saving one hand-off.
		CountedCompleter<?> firstTask = null;
		for (CountedCompleter<?> t : tasks) {
			if (t != null) {
				if (firstTask == null) {
					firstTask = t;
				} else {
					t.fork();
				}
			}
		}
		if (firstTask != null) {
			// compute() is called directly, not invoke(), so this task is never forked or joined
			// here. Its completion is left to the CountedCompleter protocol.
			firstTask.compute(); // run the array head locally
		}
	}

	/**
	 * Safely performs {@link ForkJoinPool#managedBlock(ForkJoinPool.ManagedBlocker)}. If
	 * interrupt was thrown - wraps it into an {@link IxdaRoRuntimeException} with it as
	 * {@link Exception#getCause()}.
	 * </p>
	 *
	 * @param managedBlocker the controlled task executed
	 */
	public static void managedBlock(final ForkJoinPool.ManagedBlocker managedBlocker) {
		try {
			ForkJoinPool.managedBlock(managedBlocker);
		} catch (InterruptedException ie) {
			// Restores the interrupt flag if it is clear, so callers up the stack can still see
			// the interruption after the wrap.
			if (!Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
			}
			throw new IxdaRoRuntimeException(ie);
		}
	}

	/**
	 * Locks a lock in compensating mode.
	 * @param lock the lock instance
	 */
	public static void lockCompensating(final Lock lock) {
		// Running the wait through a ManagedBlocker lets a ForkJoinPool add a compensating thread
		// while this worker blocks on the lock.
		managedBlock(new ForkJoinPool.ManagedBlocker() {

			@Override
			public boolean block() {
				lock.lock();
				return true;
			}

			@Override
			public boolean isReleasable() {
				// Returning true from tryLock means the lock is already held, so block() is not
				// called and the lock is never taken twice.
				return lock.tryLock();
			}
		});
	}

	/**
	 * Joins (awaits for completion) all passed (initiated) tasks. The joining order
	 * is reversed relatively to the passed list. Once a task has completed abnormally,
	 * the remaining tasks are cancelled instead of joined, and the first exception is thrown.
	 * </p>
	 * Thread-safe method.
	 *
	 * @param tasks
	 *            the collection of forked tasks
	 */
	public static void joinAll(final List<? extends ForkJoinTask<?>> tasks) {
		joinAll(false, tasks);
	}

	/**
	 * Tasks are joined from last to first. When safe is false, every task after the first failure
	 * is cancelled without waiting. When safe is true, all tasks are joined.
	 */
	private static void joinAll(final boolean safe, List<? extends ForkJoinTask<?>> tasks) {
		if (tasks == null) {
			return;
		}
		Throwable ex = null;
		for (int i = tasks.size() - 1; i >= 0; --i) {
			ForkJoinTask<?> t = tasks.get(i);
			if (t != null) {
				ex = joinTask(t, ex, safe);
			}
		}
		if (ex != null) {
			UnsafeUtil.throwException(ex);
		}
	}

	/**
	 * @return passed exception or a new one that is first exclusive.
	 */
	private static Throwable joinTask(ForkJoinTask<?> t, Throwable ex, boolean safe) {
		// In unsafe mode, once ex is set this task is cancelled instead of joined. cancel(false)
		// has no effect on a task that has already completed.
		if (safe || ex == null) {
			t.quietlyJoin();
			if (t.isCompletedAbnormally()) {
				Throwable e = t.getException();
				if (ex == null) {
					ex = e;
				} else if (ex != e) { // Throwable does not override equals
					ex.addSuppressed(e);
				}
			}
		} else {
			// do not wait for others => cancel in case of an error
			t.cancel(false);
		}
		return ex;
	}

	/**
	 * Safely joins (awaits for completion) all passed (initiated) tasks.
	 * Every task is awaited, even after an abnormal completion of another one.
	 * The joining order is reversed relatively to the passed list. All later completion
	 * exceptions are suppressed by the first exception met, which is then thrown.
	 * </p>
	 * Thread-safe method.
	 *
	 * @param tasks
	 *            the collection of forked tasks
	 */
	public static void safeJoinAll(final List<? extends ForkJoinTask<?>> tasks) {
		joinAll(true, tasks);
	}

	// shutdown pools one by one.

	public static boolean stopExecutor(final ExecutorService pool, final long time,
			final TimeUnit unit) {
		// The single-pool form follows the same shared time budget and forced-shutdown rules.
		return stopExecutors(time, unit, pool);
	}

	/**
	 * Shutdown these threads after awaiting all the time
	 * @param time the time to await termination
	 * @param pools the pools to stop
	 * @return True it all the pools were terminated, false otherwise
	 */
	public static boolean stopExecutors(final long time, final TimeUnit unit, final ExecutorService... pools) {
		// shutdown() is called on every pool before any wait, so all pools drain at the same time
		// rather than one after another.
		for (final ExecutorService pool : pools) {
			pool.shutdown();
		}
		boolean returnValue = false;
		boolean[] successes = new boolean[pools.length];
		Arrays.fill(successes, false);
		try {
			int successIndex = 0;
			// One time budget is shared by all pools. For example, 10 s with the first pool taking
			// 7 s leaves 3 s for the rest.
			long timeToStop = unit.toNanos(time);

			for (final ExecutorService pool : pools) {
				if (timeToStop > 0) {
					final long start = System.nanoTime();
					successes[successIndex] = pool.awaitTermination(timeToStop, TimeUnit.NANOSECONDS);
					timeToStop -= System.nanoTime() - start;
				} else { // too late, no need to wait
					// Once the budget is spent, later pools are only polled. Any pool not yet
					// terminated counts as a failure.
					successes[successIndex] = pool.isTerminated();
				}
				successIndex++;
			}
			returnValue = true;
			for (boolean success : successes) {
				if (!success) {
					returnValue = false;
					break;
				}
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException("Interrupted while shutdown pools", e);
		} finally {
			// not all executors termination is awaited
			for (int i = 0; i < pools.length; i++) {
				if (!successes[i]) {
					final ExecutorService pool = pools[i];
					LoggerSwitcher.info(
							OLD_LOGGER,
							LOGGER,
							() -> "Executor " + pool
									+ " did not shut down after " + time + " " + unit +
									". Forcing shutdown");
					pool.shutdownNow();
				}
			}
		}

		return returnValue;
	}

	/**
	 * Acquires all provided locks without deadlocks.
	 * <p>
	 * This method uses a random timeout and a <i>rollback</i> mechanism to ensure
	 * no dead-locks can appear.
	 * </p>
	 *
	 * @param locks
	 *            locks to acquire, all forming a conjunction
	 */
	public static void acquireLocks(final List<? extends Lock> locks) {
		// An empty list returns at once, which also keeps the retry loop from spinning forever.
		if (locks.isEmpty()) {
			return;
		}

		final List<Lock> acquiredLocks = new ArrayList<>(locks.size());
		try {
			// 100ms + or - 10ms
			final ThreadLocalRandom rand = ThreadLocalRandom.current();

			// An empty acquiredLocks after a pass means some tryLock timed out and everything was
			// released. The loop retries until all locks are held.
			do {
				acquireLocksInOrder(locks, rand, acquiredLocks);
				// try again if not everything has been acquired
			} while (acquiredLocks.isEmpty());
		} catch (InterruptedException ie) {
			// Locks taken before the failure are released so that no partial set stays held.
			releaseLocks(acquiredLocks);
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException("Interrupted while trying to lock stores " + locks, ie);
		} catch (Throwable t) {
			releaseLocks(acquiredLocks);
			// rethrow after cleanup
			throw new IxdaRoRuntimeException("Failed while trying to lock stores " + locks, t);
		}
	}

	/**
	 * Tries to acquire the given locks in order.
	 * <p>
	 * If a lock cannot be acquired, all the locks acquired so far are released and the
	 * list of acquired locks is cleared. If an exception is thrown, only a part of the
	 * locks may have been acquired.
	 *
	 * @throws InterruptedException if interrupted while waiting for a lock
	 */
	private static void acquireLocksInOrder(
			final List<? extends Lock> locks,
			final Random rand,
			final List<Lock> acquiredLocks) throws InterruptedException {
		for (final Lock lock : locks) {
			// The timeout varies randomly around 100 ms, between 90 and 109 ms. This keeps threads
			// that collide on the same locks from retrying in lockstep.
			long timeout = 100 + rand.nextInt(-10, 10);
			boolean succeeded = lock.tryLock(timeout, TimeUnit.MILLISECONDS);
			if (succeeded) {
				try {
					// put the lock after the call to the tryLock, in case of an interrupt
					// just after the call
					acquiredLocks.add(lock);
				} catch (Throwable ex) {
					// in case of an exception during adding to the list
					lock.unlock();
					// Rethrowing after unlock keeps the lock from being held without appearing in
					// acquiredLocks, which is the only list the release step knows about.
					throw ex;
				}
			} else {
				// failed to acquire this lock: release all previously acquired locks to
				// re-try later
				releaseLocks(acquiredLocks);
				// Clearing the list is what tells acquireLocks to retry.
				acquiredLocks.clear();
				break;
			}
		}
	}

	/**
	 * Unlocks all provided locks in the reverse order.
	 *
	 * @param locks locks that have been locked
	 */
	public static void releaseLocks(final List<? extends Lock> locks) {
		if (!locks.isEmpty()) {
			// Locks are released in reverse of acquisition order. The list itself is left
			// unchanged.
			ListIterator<? extends Lock> it = locks.listIterator(locks.size()); // reversed order of iteration
			while (it.hasPrevious()) {
				it.previous().unlock();
			}
		}
	}

	public static boolean inPool(ForkJoinPool pool) {
		// False when the caller is not a ForkJoin worker, unless pool is null.
		return ForkJoinTask.getPool() == pool;
	}

	/**
	 * Forks the task if the current thread is part of the given pool, or else submits it
	 * to the given pool.
	 *
	 * @param pool A non-null pool
	 * @param task The task to submit in the given pool
	 * @return The given task
	 */
	public static <R> ForkJoinTask<R> submitInPool(ForkJoinPool pool, ForkJoinTask<R> task) {
		if (inPool(pool)) {
			// The task is forked into this worker's queue, so its subtasks stay in the same pool.
			return task.fork();
		}
		return pool.submit(task);
	}

	/**
	 * Runs the given task in the given pool. If the current thread is already in the given
	 * pool, the task is computed directly.  Can be used to ensure that a task and any task
	 * it forks will be in the same pool.
	 *
	 * @param pool A non-null pool
	 * @param task The task to submit in the given pool
	 */
	public static void runInPool(ForkJoinPool pool, CountedCompleter<?> task) {
		if (inPool(pool)) {
			// The task runs inline in this thread with compute(). Outside the pool it is submitted
			// and this call does not wait.
			task.compute();
		} else {
			pool.submit(task);
		}
	}

	/**
	 * Completes the given task from the given pool. If the current thread is already in the given
	 * pool, the task is just completed.
	 * Otherwise, the completion is executed as a single task in the pool.
	 *
	 * @param pool A non-null pool
	 * @param task The task to complete in the given pool
	 */
	public static void completeInPool(ForkJoinPool pool, CountedCompleter<?> task) {
		if (inPool(pool)) {
			task.tryComplete();
		} else {
			// Outside the pool, tryComplete runs as a pool task so that any completion handlers
			// run on pool threads.
			pool.execute(task::tryComplete);
		}
	}

	/**
	 * A simple class holding a task and its future.
	 *
	 * @param <R> The result type of the task.
	 * @param <C> The type of the task that computes the query.
	 */
	@Value
	public static class BlockingQueryHolder<R, C extends CountedCompleter<R>> {

		/** The task that computes the query. */
		C queryTask;

		/** The future that holds the result value of the task. */
		FutureValue<R> result;
	}

	/**
	 * Creates a {@link BlockingQueryHolder} from an arbitrary root task.
	 *
	 * @param taskCreator creates the task from its parent
	 * @param errorWrapper takes, in this order, the completed task and the error that occurred during its completion, and transforms
	 *         this error into an exception. It is only applied to errors that are not exceptions, and the result can be thrown by the
	 *         returned {@link FutureValue}.
	 * @param <ResultT> output of the task
	 * @param <TaskT> underlying task
	 * @return A blocking query holder
	 * @see BlockingQueryHolder
	 */
	public static <ResultT, TaskT extends CountedCompleter<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingTask(
			Function<CountedCompleter<?>, TaskT> taskCreator,
			BiFunction<TaskT, Throwable, Exception> errorWrapper) {
		// This parent stage completes with its single child's result. The returned future is tied
		// to the parent, not to the task.
		CompletableExecutionStage<ResultT> parent = CompletableExecutionStage.singleChildIdentity();
		TaskT queryTask = taskCreator.apply(parent);
		// The child must be attached before tryComplete. Otherwise the parent could complete with
		// no pending child.
		CancellableCountedCompleterWithChildren.addChild(parent, queryTask);
		parent.tryComplete();
		return createBlockingQueryHolder(parent, queryTask, errorWrapper);
	}

	public static <ResultT, TaskT extends CompletableExecutionStage<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(
			TaskT task, BiFunction<TaskT, Throwable, Exception> errorWrapper
	) {
		return createBlockingQueryHolder(task, task, errorWrapper);
	}

	private static <ResultT, TaskT extends CountedCompleter<ResultT>>
	BlockingQueryHolder<ResultT, TaskT> createBlockingQueryHolder(
			CompletableExecutionStage<ResultT> completionStage, TaskT queryTask,
			BiFunction<TaskT, Throwable, Exception> errorWrapper
	) {
		FutureValue<ResultT> futureValue = new FutureValue<>();
		// Exceptions reach the future unchanged. Other Throwables, such as Errors, pass through
		// errorWrapper first.
		completionStage.toCompletableStage().whenComplete((result, error) -> {
			if (error == null) {
				futureValue.setValue(result);
			} else if (error instanceof Exception exception) {
				futureValue.setException(exception);
			} else {
				futureValue.setException(errorWrapper.apply(queryTask, error));
			}
		});
		return new BlockingQueryHolder<>(queryTask, futureValue);
	}

	/**
	 * Waits for the quiescence of a {@link ThreadPoolExecutor} within a given timeout.
	 * <p>
	 * This method checks if the pool has no active threads and no tasks remaining
	 * in its work queue. It will return as soon as quiescence is detected or if
	 * the timeout expires.
	 * </p>
	 *
	 * @param threadPool
	 *            the executor to monitor
	 * @param timeout
	 *            the maximum time to wait
	 * @param unit
	 *            the time unit of the timeout argument
	 * @return {@code true} if the executor reached quiescence before the timeout
	 * @see java.util.concurrent.ForkJoinPool#awaitQuiescence(long, java.util.concurrent.TimeUnit)
	 */
	public static boolean awaitQuiescence(
			final ThreadPoolExecutor threadPool,
			final long timeout,
			final TimeUnit unit) {
		final long startTime = System.nanoTime();
		final long timeoutInNanos = unit.toNanos(timeout);
		boolean quiet = false;
		// Polls about every 100 ms, so a quiet pool can be detected up to about 100 ms late. A
		// timeout of zero or less returns false without checking.
		while (System.nanoTime() - startTime < timeoutInNanos) {
			// Both values are snapshots. A task could be queued right after the check.
			if (threadPool.getActiveCount() == 0 && threadPool.getQueue().isEmpty()) {
				quiet = true;
				break;
			}
			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
		}
		return quiet;
	}

	/**
	 * Waits for the quiescence of a {@link ScheduledThreadPoolExecutor} within a given timeout.
	 *
	 * <p>This method checks if the scheduler has no active threads and no scheduled/queued tasks
	 * (including delayed tasks), while handling periodic tasks which never truly become quiescent.
	 *
	 * <p>As soon as a periodic task is found in the queue, the method stops waiting (since such
	 * tasks are designed to run indefinitely at fixed intervals), but it waits for one-time
	 * delayed tasks to complete.
	 *
	 * @param scheduler the scheduler executor to monitor
	 * @param timeout the maximum time to wait
	 * @param unit the time unit of the timeout argument
	 * @return {@code true} if quiescence was reached before timeout, {@code false} if timeout expired
	 *         or a periodic task is queued
	 * @see ForkJoinPool#awaitQuiescence(long, TimeUnit)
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

			// True quiescence: no tasks running or queued
			if (noActiveTasks && noPendingDelayed) {
				quiet = true;
				break;
			}

			// Special case: periodic tasks will never stop, so we return if any is queued
			final boolean hasPeriodicTasks =
					scheduler
							.getQueue()
							.stream()
							.anyMatch(
									r -> r instanceof RunnableScheduledFuture<?> rsf && rsf.isPeriodic());
			if (hasPeriodicTasks) {
				break;
			}

			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
		}
		return quiet;
	}
}
