package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.RecursiveTask;

/**
 * Executes a {@link BoundedTask bounded Task} using a fork-join pool.
 *
 * @param <T>
 *            the result type
 *
 * @see BoundedTask
 */
public class RecursiveBoundedTask<T> extends RecursiveTask<T> implements BoundedTask.IBoundedTaskExecutor<T> {

	/** serialVersionUID. */
	private static final long serialVersionUID = 60106L;

	/** Lower bound of this task. */
	protected final int from;

	/** Upper bound of this task. */
	protected final int to;

	/** The task to execute on the range. */
	protected final BoundedTask<T> task;

	/**
	 * Constructs a new recursive bounded task.
	 *
	 * @param task
	 *            action to execute
	 *
	 * @see #invoke()
	 */
	public RecursiveBoundedTask(final BoundedTask<T> task) {
		// Covers the whole range [0, size).
		this(0, task.getSize(), task);
	}

	/**
	 * Constructs a new recursive bounded task for the sub-part.
	 *
	 * @param from
	 *            the start index (inclusive)
	 * @param to
	 *            the end index (exclusive)
	 * @param task
	 *            the action
	 */
	protected RecursiveBoundedTask(final int from, final int to, final BoundedTask<T> task) {
		this.from = from;
		this.to = to;
		this.task = task;
	}

	/**
	 * Executes a bounded task by constructing a {@link RecursiveBoundedTask} that invokes it.
	 * The current method blocks until the action finishes.
	 */
	public static <T> T execute(final BoundedTask<T> task) {
		return new RecursiveBoundedTask<>(task).invoke();
	}

	@Override
	protected T compute() {
		try {
			// Merging of sub-results is left to the task's computeRange.
			return task.computeRange(this, from, to);
		} catch (final Exception ex) {
			// Records the failure for invoke() to rethrow. The null is never seen by a joiner,
			// because the task completes exceptionally.
			completeExceptionally(ex);
			return null;
		}
	}

	@Override
	public RecursiveBoundedTask<T> createTask(final BoundedTask<T> task, final int from, final int to) {
		return new RecursiveBoundedTask<>(from, to, task);
	}

}
