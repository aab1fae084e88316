package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.LinkedList;
import java.util.concurrent.ForkJoinTask;

/**
 * Class that can be used to reduce the pressure of forked tasks by invoking a new task on the current
 * thread instead of forking it once the number of pending tasks is high enough (above a certain threshold).
 */
public class PendingTaskModerator {

	/** The max number of pending tasks. */
	protected final int maxPendingTasks;
	/** The ordered list of tasks that have been forked. */
	protected final LinkedList<ForkJoinTask<?>> tasks = new LinkedList<>();

	/**
	 * Constructor.
	 *
	 * @param maxPendingTasks
	 *            the maximum number of pending tasks
	 */
	public PendingTaskModerator(final int maxPendingTasks) {
		this.maxPendingTasks = maxPendingTasks;
	}

	/**
	 * {@link ForkJoinTask#fork() Forks} the given task if the {@link #tasks} pressure is less than the defined
	 * {@link #maxPendingTasks max threshold} or if some completed tasks could be cleaned. Else, it invokes
	 * the task on the current thread.
	 *
	 * @param task
	 *            the task to invoke or fork
	 */
	@SuppressWarnings("deprecation")
	public void tryForkOrInvoke(final ForkJoinTask<?> task) {
		// Forks while fewer than maxPendingTasks are recorded. Once the limit is reached, it still
		// forks if cleaning freed at least one slot. Otherwise it runs the task inline, which
		// bounds the backlog.
		if (tasks.size() >= maxPendingTasks && !cleanCompletedTasks()) {
			invoke(task);
		} else {
			fork(task);
		}
	}

	/**
	 * Forks the given task and records it as pending.
	 *
	 * @param task
	 *            the task to fork
	 */
	@SuppressWarnings("deprecation")
	protected void fork(final ForkJoinTask<?> task) {
		task.fork();
		tasks.offerLast(task);
	}

	/**
	 * Invokes the given task. This is done on the current thread (not forked into another one).
	 *
	 * @param task
	 *            the task to invoke
	 */
	protected void invoke(final ForkJoinTask<?> task) {
		task.invoke();
	}

	/**
	 * Cleans the completed tasks that are present at the start of the internal pending tasks list and
	 * returns <code>true</code> if at least one task has been removed, <code>false</code> else.
	 */
	protected boolean cleanCompletedTasks() throws IxdaRoRuntimeException {
		// Only a run of finished tasks at the head is removed, so one slow early task blocks
		// cleaning of later finished ones.
		ForkJoinTask<?> first;
		boolean removed = false;
		while ((null != (first = tasks.peekFirst())) && first.isDone()) {
			tasks.pollFirst();
			removed = true;
			// A failed task is removed before the exception is thrown, so it is reported only
			// once.
			if (!first.isCompletedNormally()) {
				throw new IxdaRoRuntimeException(first.getException());
			}
		}
		return removed;
	}

	/**
	 * Safely {@link ConcurrencyUtils#safeJoinAll joins} all the pending tasks, then forgets them.
	 */
	@SuppressWarnings("deprecation")
	public void safeJoinAll() {
		// Clearing after the join lets the moderator be reused for a new batch.
		ConcurrencyUtils.safeJoinAll(tasks);
		tasks.clear();
	}

	/**
	 * {@link ConcurrencyUtils#joinAll Joins} all the pending tasks, then forgets them.
	 */
	@SuppressWarnings("deprecation")
	public void joinAll() {
		ConcurrencyUtils.joinAll(tasks);
		tasks.clear();
	}

}
