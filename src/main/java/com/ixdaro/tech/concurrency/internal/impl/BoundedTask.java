package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.ForkJoinTask;

/**
 * Abstract bounded task. This task takes a begin and end in parameters, and should do the actual
 * actions.<br>
 * A bounded task just checks if the end - begin is below a given threshold. If not, it cuts the
 * range in half and forks the second half, computing itself the first half.<br>
 * It returns a task result which has to be merged at each step.
 *
 * @param <T> result type of the task (to be merged)
 */
public abstract class BoundedTask<T> {
	/**
	 * Size of the parallel task
	 */
	protected int size = -1;

	/**
	 * Threshold for a parallel task to be executed in a single thread
	 */
	protected int threshold = -1;

	protected BoundedTask() {}

	protected BoundedTask(final int size, final int threshold) {
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * Action executed between begin and end
	 *
	 * @param begin
	 *            begin (included)
	 * @param end
	 *            end (not included)
	 * @return result of the parallel action execution
	 * @throws Exception
	 *             can throw any exception
	 */
	protected abstract T execute(final int begin, final int end) throws Exception;

	/**
	 * Executes an action between 0 (included) and size (excluded)<br>
	 * The action is decomposed into chunks of size <b>threshold</b>, and the last chunk may be
	 * smaller, if necessary.
	 *
	 * @throws Exception
	 *             can throw any exception
	 */
	public T executeAll() throws Exception {
		final int thr = this.getThreshold();
		final int currentSize = this.getSize();
		// The first chunk is always executed, even for a size of zero, so the result is never
		// unset: size 0 with threshold 4 executes [0,0).
		T result = this.execute(0, Math.min(currentSize, thr));
		for (int i = thr; i < currentSize; i += thr) {
			result = this.merge(result, this.execute(i, Math.min(currentSize, i + thr)));
		}
		return result;
	}

	/**
	 * @return size of the parallel action
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * @return threshold size of the parallel action
	 */
	public int getThreshold() {
		return this.threshold;
	}

	/**
	 * Try to merge two results into a single result
	 *
	 * @param a first result to merge
	 * @param b second result to merge
	 * @return a new result that can be returned instead of the two previous
	 */
	protected abstract T merge(T a, T b);

	/**
	 * Sub-procedure that either computes the range between <b>begin</b> and <b>end</b>, or recursively
	 * split the range by 2.<br>
	 * The forked calls are always on the second half, and then {@link ForkJoinTask#join()} is used to
	 * wait for completion of the child task.
	 *
	 * @param exec
	 *            forkable task executor
	 * @param begin
	 *            begin (inclusive)
	 * @param end
	 *            end (exclusive)
	 * @return result of the parallel action execution
	 * @throws Exception
	 *             can throw any exception
	 */
	public final T computeRange(final IBoundedTaskExecutor<T> exec, final int begin, final int end) throws Exception {
		final int thr = this.getThreshold();
		if (end - begin > thr) {
			final int mid = (begin + end) / 2;
			final ForkJoinTask<T> forked = exec.createTask(this, mid, end);
			forked.fork();
			try {
				final T left = this.computeRange(exec, begin, mid);
				// join rethrows a failure of the forked half, which the catch below handles like a
				// local one.
				final T right = forked.join();
				return this.merge(left, right);
			} catch (final Exception e) {
				// Waits for the forked half before rethrowing, so no subtask is still running once
				// the caller sees the error.
				forked.quietlyJoin();
				throw e;
			}
		} else {
			return this.execute(begin, end);
		}
	}

	/**
	 * Instantiate a bounded task between {@code begin} (inclusive) and {@code end} (exclusive). We do not
	 * ensure that {@code begin < end}.
	 */
	public interface IBoundedTaskExecutor<T> {
		ForkJoinTask<T> createTask(BoundedTask<T> aBoundedAction, int begin, int end);
	}
}
