package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.ExceptionInterruptor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that can be used to handle a set of task sharing a common {@link ForkJoinPool}.
 *
 * @param <T>
 *            the type of the result
 *
 * <p>
 * {@link SharedTask Shared tasks} can be {@link #submit(SharedTask) submitted} to this class, which keeps
 * track of the pending ones. {@link #join()} waits until all of them are done, executing the stacked tasks
 * itself when called from the queue's pool, and rethrows the first failure.
 *
 * @see SharedTaskQueue.SharedTask
 */
public class SharedTaskQueue<T> {

	/** The pool this task runs on. */
	protected final ForkJoinPool pool;

	/** The stack of submitted tasks. */
	protected final ConcurrentStack<StackedTask<T>> tasks = new ConcurrentStack<>();

	/** The number of tasks currently being processed. */
	protected final AtomicInteger pendingCount = new AtomicInteger(0);

	/** The result of this queue. */
	protected T result;

	/** The lock used to wrap the operations upon the {@link #result} object. */
	protected final Object resultLock = new Object();

	/** The notifier to handle local join. */
	protected final Object finishedNotifier = new Object();

	/** The object that handles thread interruption mechanisms and exceptions spreading. */
	protected final ExceptionInterruptor interruptor = new ExceptionInterruptor();

	/**
	 * Constructs a new empty shared task queue.
	 *
	 * @param pool
	 *            The {@link ForkJoinPool fork-join} pool to utilise.
	 */
	public SharedTaskQueue(final ForkJoinPool pool) {
		// The pool is required because tasks are forked into it or submitted to it.
		Objects.requireNonNull(pool, "Need to provide a ForkJoinPool.");
		this.pool = pool;
	}

	/**
	 * Submits a new task to perform for this queue to handle asynchronously.
	 *
	 * @param t
	 *            the task to add to the queue
	 */
	public void submit(final SharedTask<T> t) {
		// After a failure, new tasks are dropped without being counted.
		if (interruptor.isInterrupted()) {
			return;
		}
		// The count goes up before the push, so a joiner never sees the count reach zero while
		// this task is still unseen.
		pendingCount.incrementAndGet();
		tasks.push(new StackedTask<>(t));
		// Re-checks after the push: if a failure happened meanwhile, the stack is drained so no
		// task is left behind.
		if (interruptor.isInterrupted()) {
			while (tasks.pop() != null)
				;
		} else {
			notifyNewTask();
		}
	}

	/**
	 * Waits for all the submitted {@link SharedTask}s to be completed, then rethrows the failure of the
	 * work if any.
	 */
	public void join() {
		// Loops until all counted tasks finish or the work is interrupted, then rethrows any
		// recorded failure.
		while (hasWorkToDo()) {
			// Work first, in order not to stop forking if too few tasks
			while (!tasks.isEmpty()) {
				final StackedTask<?> head = tasks.pop();
				if (head != null) {
					// A popped task may already be running or forked. exec() runs it at most once,
					// thanks to its executing flag.
					submitTaskToCorrectPool(head.task);
				}
			}
			if (hasWorkToDo()) {
				// A pool worker waits on the task stack so it can help with new tasks. An outside
				// thread only waits for the end.
				if (ForkJoinTask.getPool() == pool) {
					awaitNewTask();
				} else {
					// If join is called from another pool, it will sleep on
					// finishedNotifier while the individual tasks will be
					// executed in the shared pool.
					awaitFinished();
				}
			}
		}
		interruptor.checkInterruption();
	}

	/**
	 * Indicates if this thread still has work to do here.
	 *
	 * <p>
	 * Returns <code>true</code> if the work is not interrupted and there are still pending tasks.
	 *
	 * @return false if there is no work to do here
	 */
	private boolean hasWorkToDo() {
		// The pending count only drops in exec(), after execute() returns, so it covers forked
		// tasks that are still running.
		return !interruptor.isInterrupted() && pendingCount.get() > 0;
	}

	/**
	 * Executes the task on the current thread if it belongs to the queue's pool, else submits it to that
	 * pool.
	 *
	 * @param task
	 *            the task to run
	 */
	private void submitTaskToCorrectPool(final SharedTask<?> task) {
		// Running inline on a pool worker avoids blocking a pool thread that waits for its own
		// tasks.
		if (ForkJoinTask.getPool() == pool) {
			task.exec();
		} else {
			pool.submit(task);
		}
	}

	/**
	 * Notifies all threads waiting for new tasks that there is work to do again. Do nothing if
	 * there is no thread waiting.
	 */
	protected void notifyNewTask() {
		synchronized (tasks) {
			tasks.notifyAll();
		}
	}

	/**
	 * Notifies all waiting threads that the work is finished. Do nothing if there is no
	 * thread waiting.
	 */
	protected void notifyFinished() {
		// Wakes both kinds of waiters, since either a worker or an outside thread may be blocked
		// in join.
		synchronized (tasks) {
			tasks.notifyAll();
		}
		synchronized (finishedNotifier) {
			finishedNotifier.notifyAll();
		}
	}

	/**
	 * Makes this thread wait for a task to be added to the {@link #tasks} stack, for the work to be finished
	 * or for an interruption.
	 */
	protected void awaitNewTask() {
		synchronized (tasks) {
			// The condition is checked under the monitor, so wakeups after a push, a finish or a
			// failure are not lost.
			while (!interruptor.isInterrupted() && tasks.isEmpty() && pendingCount.get() > 0) {
				try {
					tasks.wait();
				} catch (final InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into an
					// unchecked exception.
					Thread.currentThread().interrupt();
					throw new IxdaRoRuntimeException(e);
				}
			}
		}
	}

	/**
	 * Makes this thread wait for the work to be finished or for an interruption.
	 */
	protected void awaitFinished() {
		synchronized (finishedNotifier) {
			// The wait also ends when a task is pushed, but nothing notifies finishedNotifier on a
			// push. The outer join loop then picks the task up.
			while (!interruptor.isInterrupted() && tasks.isEmpty() && pendingCount.get() > 0) {
				try {
					finishedNotifier.wait();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IxdaRoRuntimeException(e);
				}
			}
		}
	}

	/**
	 * Forks the task on top of the stack, if there is one that has not already been forked.
	 */
	@SuppressWarnings("deprecation")
	public void fork() {
		final StackedTask<T> head = tasks.peek();
		// The CAS on forked keeps a task from being forked twice by this method and by
		// submitAndFork.
		if (head != null && head.task.forked.compareAndSet(false, true)) {
			if (ForkJoinTask.getPool() == pool) {
				head.task.fork();
			} else {
				pool.submit(head.task);
			}
		}
	}

	/**
	 * Calls {@link #join()}.
	 */
	public void invoke() {
		join();
	}

	/**
	 * Gets the current result of this queue.
	 *
	 * @return the result
	 */
	public T getRawResult() {
		return result;
	}

	/**
	 * Sets the new result to hold.
	 *
	 * @param result
	 *            the result to complete
	 */
	public void setRawResult(final T result) {
		this.result = result;
	}

	/**
	 * Cancels this fork-join work because of the given throwable.
	 *
	 * @param t
	 *            the error to notify
	 */
	protected void cancel(final Throwable t) {
		// The first failure becomes the exception that join rethrows. Later failures are attached
		// to it as suppressed.
		if (!interruptor.interrupt(t)) {
			interruptor.getException().addSuppressed(t);
		}
		notifyFinished();
		// Helps the GC to free the memory of all elements of this queue.
		while (tasks.pop() != null)
			;

		// TODO Ask for cancellation? e.g. for pivotal
	}

	/**
	 * Basic wrapper to be able to create chained stacks without extensively specifying the generics.
	 *
	 * @param <S>
	 *            type of the element in the queue.
	 */
	protected class StackedTask<S extends T> extends ConcurrentStack.ANode<StackedTask<S>> {

		/** The task in this element. */
		final SharedTask<?> task;

		/**
		 * Constructor
		 *
		 * @param task
		 *            the task to add to this node
		 */
		protected StackedTask(final SharedTask<T> task) {
			this.task = task;
		}
	}

	/**
	 * {@link ForkJoinTask} that coordinates its work into a {@link SharedTaskQueue}.
	 *
	 * @param <U>
	 *            the type of result
	 */
	public abstract static class SharedTask<U> extends ForkJoinTask<U> {

		/**
		 * Indicates if this task has started being executed, so that it is executed only once.
		 */
		protected final AtomicBoolean executing = new AtomicBoolean(false);

		/**
		 * Indicates if this task has already been forked or submitted to the pool.
		 */
		protected final AtomicBoolean forked = new AtomicBoolean(false);

		/** The queue where this task exists. */
		protected final SharedTaskQueue<U> sharedQueue;

		/**
		 * Constructor.
		 *
		 * @param sharedQueue
		 *            the queue this task runs on
		 */
		protected SharedTask(final SharedTaskQueue<U> sharedQueue) {
			this.sharedQueue = sharedQueue;
		}

		/** Computes the result of this execution. */
		protected abstract void execute();

		@Override
		public U getRawResult() {
			return null;
		}

		@Override
		protected void setRawResult(final U value) {
			// This method is not related to this kind of tasks
		}

		@Override
		public final boolean exec() {
			// The CAS on executing makes exec idempotent: a task reached both by fork and by a
			// joiner pop runs only once.
			if (executing.compareAndSet(false, true) && !isInterrupted()) {
				try {
					execute();
				} catch (final Throwable e) {
					// Any failure cancels the whole queue. Returning true marks the ForkJoinTask
					// done normally, and the error surfaces through join.
					sharedQueue.cancel(e);
					return true;
				}

				// If the task has been interrupted by another thread on the same pool, continue without
				// updating the state.
				if (!isInterrupted()) {
					// The last finishing task wakes all joiners and clears the stack of already
					// executing entries.
					if (sharedQueue.pendingCount.decrementAndGet() == 0) {
						sharedQueue.notifyFinished();
						// Cleans the stack of the remaining tasks.
						SharedTaskQueue<U>.StackedTask<U> head;
						while ((head = sharedQueue.tasks.pop()) != null) {
							// Since this calling task is done, only active tasks are supposed to
							// remain
							assert head.task.executing.get();
						}
					}
				}

			}

			return true;
		}

		/**
		 * Submits a task and forks it.
		 *
		 * @param task
		 *            the task to add to the queue
		 */
		protected void submitAndFork(final SharedTask<U> task) {
			// Submitting first counts the task before it can be forked and finish.
			sharedQueue.submit(task);
			if (task.forked.compareAndSet(false, true)) {
				if (!isInterrupted()) {
					task.fork();
				}
			}
		}

		/**
		 * @return <b>true</b> if the work is interrupted, <b>false</b> else
		 */
		public boolean isInterrupted() {
			return sharedQueue.interruptor.isInterrupted();
		}

	}

}
