package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Shared task executing a {@link BoundedTask} by splitting its range into sub-tasks of a
 * {@link SharedTaskQueue}.
 *
 * @param <T>
 *            the type of the result
 */
public class SharedBoundedTask<T> extends SharedTaskQueue.SharedTask<T> {

	/** serialVersionUID. */
	private static final long serialVersionUID = 60106L;

	/** The lowest index (inclusive). */
	protected final int from;

	/** The highest index (exclusive). */
	protected final int to;

	/** The action to perform. */
	protected final BoundedTask<T> action;

	/**
	 * Constructs a new shared bounded task.
	 *
	 * @param queue
	 *            the shared queue the task belongs to
	 * @param task
	 *            action to execute
	 */
	public SharedBoundedTask(final SharedTaskQueue<T> queue, final BoundedTask<T> task) {
		// Covers the whole range [0, size).
		this(queue, 0, task.getSize(), task);
	}

	/**
	 * Constructs a new shared bounded action for the sub-part.
	 *
	 * @param queue
	 *            the shared queue the task belongs to
	 * @param from
	 *            the start index (inclusive)
	 * @param to
	 *            the end index (exclusive)
	 * @param action
	 *            the action
	 */
	protected SharedBoundedTask(
			final SharedTaskQueue<T> queue,
			final int from,
			final int to,
			final BoundedTask<T> action) {
		super(queue);
		this.from = from;
		this.to = to;
		this.action = action;
	}

	@Override
	protected void execute() {
		final BoundedTask<T> currentAction = action;
		final int thr = currentAction.getThreshold();
		// Wider ranges are halved. The lower half is submitted to the queue and forked, and the
		// upper half runs inline on this thread.
		if (to - from > thr) {
			final int mid = (from + to) / 2;
			submitAndFork(new SharedBoundedTask<>(sharedQueue, from, mid, currentAction));
			// Skips the upper half once the queue is interrupted, so it is neither run nor
			// counted.
			if (!isInterrupted()) {
				new SharedBoundedTask<>(sharedQueue, mid, to, currentAction).execute();
			}
		} else {
			final T result;
			try {
				result = currentAction.execute(from, to);
			} catch (final Exception e) {
				// Checked exceptions are wrapped. SharedTask.exec then reports them to the queue
				// through cancel.
				throw new IxdaRoRuntimeException(e);
			}
			// Partial results are merged one at a time into the queue's result.
			synchronized (sharedQueue.resultLock) {
				final T currentResult = sharedQueue.getRawResult();
				// The first partial result is stored as is. Later ones are merged into it, in
				// completion order rather than range order.
				sharedQueue.setRawResult(currentResult == null ? result : currentAction.merge(currentResult, result));
			}
		}
	}

}
