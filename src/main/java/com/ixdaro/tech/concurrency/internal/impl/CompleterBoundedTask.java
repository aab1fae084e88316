package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.concurrent.CountedCompleter;

/**
 * Alternative to {@link BoundedTask#computeRange(com.ixdaro.tech.concurrency.internal.impl.BoundedTask.IBoundedTaskExecutor, int, int)}
 * that splits a {@link BoundedTask} with counted completers and merges the results on completion.
 *
 * @param <T> result type of a bounded task
 */
public class CompleterBoundedTask<T> extends CountedCompleter<T> {

	private static final long serialVersionUID = 60106L;

	/**
	 * Start of the range (inclusive)
	 */
	protected final int from;
	/**
	 * End of the range (exclusive)
	 */
	protected final int to;

	protected final BoundedTask<T> action;

	protected T result;

	protected CompleterBoundedTask<T> sibling;

	/**
	 * Creates a main task that will split the underlying task as required
	 *
	 * @param task bounded task
	 */
	public CompleterBoundedTask(final BoundedTask<T> task) {
		this(null, 0, task.getSize(), task);
	}

	protected CompleterBoundedTask(final CountedCompleter<?> parent,
								   final int from,
								   final int to,
								   final BoundedTask<T> action) {
		super(parent);
		this.from = from;
		this.to = to;
		this.action = action;
	}

	@Override
	public void compute() {
		final BoundedTask<T> currentAction = this.action;
		final int thr = currentAction.getThreshold();
		if (this.to - this.from > thr) {
			final int mid = (this.from + this.to) / 2;
			// Pending count goes up by one for the forked left half only; the right half runs on
			// this thread and its tryComplete accounts for this task.
			this.addToPendingCount(1);
			final CompleterBoundedTask<T> left = new CompleterBoundedTask<>(this, this.from, mid, currentAction);
			final CompleterBoundedTask<T> right = new CompleterBoundedTask<>(this, mid, this.to, currentAction);
			left.sibling = right;
			right.sibling = left;
			left.fork();
			right.compute();
		} else {
			try {
				this.setRawResult(currentAction.execute(this.from, this.to));
			} catch (final Exception e) {
				// compute cannot throw checked exceptions, so the failure is wrapped, which
				// completes the task tree exceptionally.
				throw new IxdaRoRuntimeException(e);
			}
			this.tryComplete();
		}
	}

	@Override
	public T getRawResult() {
		return this.result;
	}

	@Override
	protected void setRawResult(final T result) {
		this.result = result;
	}

	@Override
	public void onCompletion(final CountedCompleter<?> caller) {
		// Called with caller == this on the leaf itself, which keeps its own result; a parent
		// receives the last child to finish.
		if (caller != this && caller != null) {
			// the last completed child merges its result with the one of its sibling
			@SuppressWarnings("unchecked")
			final CompleterBoundedTask<T> child = (CompleterBoundedTask<T>) caller;
			final CompleterBoundedTask<T> childSibling = child.sibling;
			// A sibling whose result is still null is treated as having no result, so only the
			// caller's result is kept; a null from a real execution is lost the same way.
			if (childSibling != null && childSibling.result != null) {
				this.setRawResult(child.from < childSibling.from
						? this.action.merge(child.getRawResult(), childSibling.getRawResult())
						: this.action.merge(childSibling.getRawResult(), child.getRawResult()));
			} else {
				this.setRawResult(child.getRawResult());
			}
		}
	}

}
