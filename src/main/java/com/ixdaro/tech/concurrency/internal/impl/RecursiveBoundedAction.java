package com.ixdaro.tech.concurrency.internal.impl;

import java.util.concurrent.RecursiveAction;

/**
 * Executes a {@link BoundedAction bounded action} using a fork-join pool.
 *
 * @see BoundedAction
 */
public class RecursiveBoundedAction extends RecursiveAction implements BoundedAction.IBoundedActionExecutor {

	/** serialVersionUID. */
	private static final long serialVersionUID = 60106L;

	/** Lower bound of this task. */
	protected final int from;

	/** Upper bound of this task. */
	protected final int to;

	/** The action to execute on the range. */
	protected final BoundedAction action;

	/**
	 * Constructs a new recursive bounded action.
	 *
	 * @param action
	 *            action to execute
	 *
	 * @see #invoke()
	 */
	public RecursiveBoundedAction(final BoundedAction action) {
		// Covers the whole range [0, size).
		this(0, action.getSize(), action);
	}

	/**
	 * Constructs a new recursive bounded action for the sub-part.
	 *
	 * @param from
	 *            the start index (inclusive)
	 * @param to
	 *            the end index (exclusive)
	 * @param action
	 *            the action
	 */
	protected RecursiveBoundedAction(final int from, final int to, final BoundedAction action) {
		this.from = from;
		this.to = to;
		this.action = action;
	}

	/**
	 * Executes a bounded action by constructing a {@link RecursiveBoundedAction} that invokes it.
	 * The current method blocks until the action finishes.
	 */
	public static void execute(final BoundedAction action) {
		new RecursiveBoundedAction(action).invoke();
	}

	@Override
	protected void compute() {
		try {
			// Failures are recorded on the task rather than thrown, so invoke() rethrows them to
			// the joiner.
			action.computeRange(this, from, to);
		} catch (final Exception ex) {
			completeExceptionally(ex);
		}
	}

	@Override
	public RecursiveBoundedAction createTask(final BoundedAction action, final int from, final int to) {
		return new RecursiveBoundedAction(from, to, action);
	}

}
