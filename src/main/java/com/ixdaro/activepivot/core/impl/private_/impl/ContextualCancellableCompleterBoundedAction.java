package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;

import java.util.concurrent.CountedCompleter;

/**
 * Extension of {@link ContextualCancellableCountedCompleter} with a {@link CompletableBoundedAction}
 * that can be split into sub actions.
 *
 */
public class ContextualCancellableCompleterBoundedAction
		extends ContextualCancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 60_113L;
	/** <code>index</code> of the first element in this bounded action */
	protected final int from;
	/** One past the last element in this bounded action */
	protected final int to;
	/** Bounded action with size and threshold */
	protected final CompletableBoundedAction action;

	/**
	 * Simpler abstract task to parrallelize the execution of an action from <code>0</code> to
	 * {@link CompletableBoundedAction#getSize()} with a threshold above which the
	 * {@link CompletableBoundedAction} is split into smaller action performed by differents threads.
	 */
	public abstract static class CompletableBoundedAction {

		/** Size of the bounded action to execute completely */
		protected int size = -1;

		/** Threshold above which the action should be split into sub action to maximize parallelism */
		protected int threshold = -1;



		/**
		 * Default constructor
		 */
		protected CompletableBoundedAction() {
			// Nothing to do to let subclasses intialize the size and threshold later
		}

		protected CompletableBoundedAction(int size, int threshold) {
			this.size = size;
			this.threshold = threshold;
		}

		public int getSize() {
			return this.size;
		}

		public int getThreshold() {
			return this.threshold;
		}

		/**
		 * Execute the action on the given {@link ContextualCancellableCountedCompleter}
		 *
		 * @param completer the completer
		 * @param from the lowwer bound
		 * @param to the upper bound
		 * @throws Exception
		 */
		public abstract void execute(ContextualCancellableCountedCompleter<?> completer, int from, int to)
				throws Exception;
	}

	/**
	 * Build an action to perform on the given {@link CountedCompleter}.
	 *
	 * @param parent The parent completer.
	 * @param contextToSet The context of the task.
	 * @param action The bounded action to execute on the whole range.
	 */
	public ContextualCancellableCompleterBoundedAction(final CountedCompleter<?> parent,
			final IContext contextToSet,
			final CompletableBoundedAction action) {
		super(parent, contextToSet);
		this.from = 0;
		// The root task always covers 0 to the action size, so the size must be set before this
		// constructor runs.
		this.to = action.getSize();
		this.action = action;
	}

	/**
	 * Create a completer with the same parent and context as the given completer but a different
	 * range
	 */
	protected ContextualCancellableCompleterBoundedAction(
			ContextualCancellableCompleterBoundedAction parent,
			int from,
			int to,
			CompletableBoundedAction action) {
		// Sub tasks take this completer as parent, sharing its context.
		super(parent);
		this.from = from;
		this.to = to;
		this.action = action;

	}

	@Override
	protected void computeSafely() throws Throwable {

		// The action is read once so every forked child shares the same instance and threshold as
		// this task.
		final CompletableBoundedAction actionSnapshot = this.action;
		final int thr = Math.max(1, actionSnapshot.getThreshold());

		int currentTo = to;
		// Split the action until smaller than threshold
		while (currentTo - from > thr) {
			// Unsigned shift keeps the midpoint correct even if from + currentTo overflows int.
			// Example: from 0, to 10 gives mid 5.
			final int mid = (from + currentTo) >>> 1;
			final ContextualCancellableCompleterBoundedAction subAction =
					new ContextualCancellableCompleterBoundedAction(this, mid, currentTo, actionSnapshot);
			// The child is registered before fork so the pending count is raised before it can
			// complete.
			addChild(subAction);
			subAction.fork();
			currentTo = mid;
		}

		// Execute the remaining smaller action
		if (currentTo > from) {
			try {
				actionSnapshot.execute(this, this.from, currentTo);
			} catch (Exception ex) {
				// A checked failure completes this task exceptionally instead of propagating from
				// computeSafely.
				this.completeExceptionally(ex);
			}

		}
	}

}
