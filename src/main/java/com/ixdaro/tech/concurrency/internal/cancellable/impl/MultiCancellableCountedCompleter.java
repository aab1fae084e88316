package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.numalib.internal.pool.IThreadPoolSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;

import org.jspecify.annotations.Nullable;

import sun.misc.Unsafe;

/**
 * Overlay over a {@link CancellableCountedCompleter} that permits to have several parents. Upon
 * completion, the pending count of each parent is decremented, and the parents that reach zero
 * are completed in turn.
 *
 * @param <T> type of the result of this completer
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleterWithChildren<T> {

	private static final long serialVersionUID = 60106L;

	/**
	 * Selects the pool in which each parent is completed
	 */
	private final IThreadPoolSelector poolSelector;

	@SuppressWarnings("resource")
	protected MultiCancellableCountedCompleter(
			final CancellableCountedCompleter<?> completer,
			final IThreadPoolSelector poolSelector) {
		// The hidden ParentsCompleter becomes the real completer of this task, so completing this
		// task decrements the given parent through it; the back reference is set right after
		// because it cannot be passed before this exists.
		super(new ParentsCompleter(completer), retrieveInterruptor(completer));
		this.poolSelector = poolSelector;
		this.getParentsCompleter().setMultiCompleter(this);
	}

	@SuppressWarnings("resource")
	protected MultiCancellableCountedCompleter(final IInterruptor interruptor, final IThreadPoolSelector poolSelector) {
		// Without an initial parent, ParentsCompleter has no completer, so checkCanAddParent
		// rejects every later addParent or addInFlightParent on this instance.
		super(new ParentsCompleter(null), interruptor);
		this.poolSelector = poolSelector;
		this.getParentsCompleter().setMultiCompleter(this);
	}

	/**
	 * The cast holds because both constructors pass a ParentsCompleter to super as the completer.
	 */
	protected ParentsCompleter getParentsCompleter() {
		return (ParentsCompleter) this.getCompleter();
	}

	public int getNumberOfParents() {
		return this.getParentsCompleter().getNumberOfParents();
	}

	public void addParent(final CancellableCountedCompleter<?> completer) {
		this.getParentsCompleter().addParent(completer);
	}

	public void addInFlightParent(final CancellableCountedCompleter<?> completer) {
		this.getParentsCompleter().addInFlightParent(completer);
	}

	public void removeParent(final CancellableCountedCompleter<?> completer) {
		this.getParentsCompleter().removeParent(completer);
	}

	public boolean removeInFlightParent(final CancellableCountedCompleter<?> completer) {
		return this.getParentsCompleter().removeInFlightParent(completer);
	}

	public List<CancellableCountedCompleter<?>> getParents() {
		return this.getParentsCompleter().getParents();
	}

	/**
	 * Dummy completer used internally to store the parent information.
	 */
	protected static class ParentsCompleter extends CancellableCountedCompleter<Object> {

		private static final long serialVersionUID = 60106L;

		/**
		 * List of parent completers. {@code null} means that the completer is complete.
		 * @implNote Modifications of the list must occur atomically, either {@link
		 * #casCompleters(ParentsCompleter, List, List) with CAS}, or {@link #getParentsToComplete(ParentsCompleter) by
		 * getting the current list and setting it to {@code null}}.
		 */
		private final List<CancellableCountedCompleter<?>> completers = new ArrayList<>();

		private MultiCancellableCountedCompleter<?> multiCompleter;

		public ParentsCompleter(@Nullable final CancellableCountedCompleter<?> completer) {
			super(completer);
		}

		@Override
		public void computeSafely() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected void afterCompute(final Throwable t) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void complete(final Object rawResult) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Walks completions iteratively instead of recursing: one parent per level is completed on
		 * this thread, the others are forked or submitted, so deep chains of multi completers do
		 * not grow the stack.
		 */
		protected void tryCompleteParents() {
			// first we try to trigger the parents that can be completed
			CountedCompleter<?> current = doTryCompleteParents(true);
			CountedCompleter<?> parent = this.multiCompleter;
			while (current != null) {
				// Only parents whose pending count reached zero are returned for inline
				// completion, so this must hold for every step of the walk.
				assert hasNoPendingCount(current) : assertNoPendingCountException(current);
				if (current instanceof ParentsCompleter) {
					/*
					 * Another parents completer to complete: it is completed through its own parents
					 * instead of through onCompletion.
					 */
					final ParentsCompleter parentsCompleter = (ParentsCompleter) current;
					final CountedCompleter<?> next = current.nextComplete();
					// A ParentsCompleter with no completer of its own has nothing above it but its
					// parents list, so the walk continues into that list, with its multi completer
					// as the caller for onCompletion.
					if (next == null) {
						/*
						 * Continue with the parents of this parents completer, reading its multi
						 * completer before completing them.
						 */
						parent = parentsCompleter.multiCompleter;
						current = parentsCompleter.doTryCompleteParents(true);
					} else {
						/*
						 * Complete the remaining parents of this completer without inlining, then move
						 * up to the next completer.
						 */
						parentsCompleter.doTryCompleteParents(false);
						parent = current;
						current = next;
					}
				} else {
					current.onCompletion(parent);
					parent = current;
					current = parent.nextComplete();
				}
			}
		}

		/**
		 * @param completer completer to check
		 * @return {@code true} if the completer has no pending counts
		 */
		protected boolean hasNoPendingCount(final CountedCompleter<?> completer) {
			final int c = completer.getPendingCount();
			return c == 0;
		}

		/**
		 * @param completer completer
		 * @return {@link String} message of the assertion error described in {@link #hasNoPendingCount(CountedCompleter) }
		 */
		protected String assertNoPendingCountException(final CountedCompleter<?> completer) {
			return "We should only complete a completer with no pending counts (count=" + completer.getPendingCount() + "): " + completer;
		}

		/**
		 * @param tryInline if {@code true}, we try to inline the completion of the parent completers.
		 * @return a parent completer to call locally. If inlining is disabled, {@code null} is always
		 * returned.
		 */
		protected CountedCompleter<?> doTryCompleteParents(final boolean tryInline) {
			// Swaps the list to null atomically, so a second completion, or a concurrent
			// addInFlightParent, sees the completed state and the parents are decremented at most
			// once.
			final List<CancellableCountedCompleter<?>> currentCompleters = getParentsToComplete(this);
			// if null -> already completed
			final int numCompleters = currentCompleters != null
					? currentCompleters.size()
					: 0;
			if (numCompleters <= 0) {
				return null;
			}
			CancellableCountedCompleter<?> inlineCompleter = null;
			// the parents are processed from the last one to the first one
			for (int i = numCompleters - 1; i >= 0; --i) {
				final CancellableCountedCompleter<?> c = currentCompleters.get(i);
				// a parent whose pending count is now zero can be completed
				if (c.decrementPendingCountUnlessZero() == 0) {
					final int parentTaskPoolId = c.getPreferredCompletionPoolId();
					final ForkJoinPool parentTaskPool = this.multiCompleter.poolSelector.apply(parentTaskPoolId);
					// Only a parent bound to the pool of the current thread may run inline; one
					// bound to another pool is submitted there, so its completion runs in its
					// preferred pool.
					if (this.getPool() == parentTaskPool) {
						/*
						 * Same pool as for our completion -> we can inline computations.
						 * We only do it for the first completion, the other ones will be forked.
						 */
						if (tryInline && inlineCompleter == null) {
							inlineCompleter = c;
						} else {
							// fork a task completing this parent and its parents
							new SingleParentCompleter(c, this.multiCompleter).fork();
						}
					} else {
						// external task, we need to submit it
						parentTaskPool.submit(new SingleParentCompleter(c, this.multiCompleter));
					}
				}
			}
			return inlineCompleter;
		}

		@Override
		public void onRegularCompletion(final CountedCompleter<?> caller) {
			this.tryCompleteParents();
		}

		@Override
		public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
			// Parents are still released on failure, otherwise they would wait forever on a
			// pending count that never drops.
			this.tryCompleteParents();
			return super.onExceptionalCompletion(ex, caller);
		}

		/**
		 * Set the {@link #multiCompleter}
		 *
		 * @param multiCompleter multi completer
		 */
		protected void setMultiCompleter(final MultiCancellableCountedCompleter<?> multiCompleter) {
			this.multiCompleter = multiCompleter;
		}

		/**
		 * Checks if we can add a parent to this completer
		 */
		protected void checkCanAddParent() {
			// Without a completer of its own, nothing bounds this completer's completion, so a
			// parent added to it may never be completed.
			if (this.getCompleter() == null) {
				throw new IllegalStateException("Adding a completer to a multi that does not have a parent might induce deadlocks.");
			}
		}

		/**
		 * Add a new parent to this completer. Upon completion, it will be attempted that it completes
		 * the parent completers
		 *
		 * @param completer parent to add
		 */
		public synchronized void addParent(final CancellableCountedCompleter<?> completer) {
			checkCanAddParent();
			this.completers.add(completer);
		}

		/**
		 * Add an in-flight parent to this completer.
		 * This is similar to {@link #addParent(CancellableCountedCompleter)}, except that if the
		 * completion has already occurred, it will directly execute the parent computation in this
		 * thread.
		 *
		 * @param completer parent to add
		 */
		public synchronized void addInFlightParent(final CancellableCountedCompleter<?> completer) {
			checkCanAddParent();
			List<CancellableCountedCompleter<?>> oldCompleters, newCompleters;
			do {
				// A null list means completion already took place; the parent then completes on
				// this thread at once, since nothing will decrement it later.
				oldCompleters = this.completers;
				if (hasCompleted(oldCompleters)) {
					new SingleParentCompleter(completer, this.multiCompleter).compute();
					return;
				}
				// Copy-on-write: the list is replaced as a whole by CAS, never mutated in place,
				// so getParentsToComplete never reads a list mid-update.
				newCompleters = new ArrayList<>(oldCompleters);
				newCompleters.add(completer);
			} while (!casCompleters(this, oldCompleters, newCompleters));
		}

		/**
		 * Removes a parent from this completer
		 *
		 * @param completer parent to remove
		 */
		public synchronized void removeParent(final CancellableCountedCompleter<?> completer) {
			// Mutates the list in place unlike the in-flight variants; this is a
			// NullPointerException once completion has set the list to null.
			if (!this.completers.remove(completer)) {
				throw new IllegalArgumentException("Cannot remove unknown parent completer: " + completer);
			}
		}

		/**
		 * Removes a parent from this completer (light version)
		 *
		 * @param completer parent to remove
		 * @return {@code true} if the parent has been removed from the completer
		 */
		public synchronized boolean removeInFlightParent(final CancellableCountedCompleter<?> completer) {
			List<CancellableCountedCompleter<?>> oldCompleters, newCompleters;
			boolean removed;
			do {
				oldCompleters = this.completers;
				// After completion the parent has already been decremented or is being so, so it
				// is reported as not removed.
				if (hasCompleted(oldCompleters)) {
					return false;
				}
				newCompleters = new ArrayList<>(oldCompleters);
				removed = newCompleters.remove(completer);
				if (!removed) {
					return false;
				}
			} while (!casCompleters(this, oldCompleters, newCompleters));
			return true;
		}

		/**
		 * @param completers list of completers
		 * @return {@code true} if there are no completers left, i.e., the task has already completed
		 */
		protected static <C extends CountedCompleter<?>> boolean hasCompleted(final List<C> completers) {
			return completers == null;
		}

		public List<CancellableCountedCompleter<?>> getParents() {
			final List<CancellableCountedCompleter<?>> c = this.completers;
			if (c == null) {
				return null;
			}
			return Collections.unmodifiableList(c);
		}

		public int getNumberOfParents() {
			final List<CancellableCountedCompleter<?>> c = this.completers;
			if (c == null) {
				return 0;
			}
			return c.size();
		}

	}

	/**
	 * Utility class to manage updates of {@link ParentsCompleter#completers}
	 */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/**
	 * Offset of the completers field in the {@link ParentsCompleter}
	 */
	protected static final long PARENTS_COMPLETER_COMPLETERS_OFFSET = UnsafeUtil.getFieldOffset(ParentsCompleter.class, "completers");

	/**
	 * Atomically updates {@code completers} from the given expected
	 * value to the given update value.
	 *
	 * @param parentsCompleter completer in which {@link ParentsCompleter#completers} should be replaced
	 * @param expected         the expected value
	 * @param updated          the new value
	 * @return true if the field is updated
	 */
	protected static boolean casCompleters(final ParentsCompleter parentsCompleter,
										   final List<CancellableCountedCompleter<?>> expected,
										   final List<CancellableCountedCompleter<?>> updated) {
		return UNSAFE.compareAndSwapObject(parentsCompleter, PARENTS_COMPLETER_COMPLETERS_OFFSET,
				expected, updated);
	}

	protected static List<CancellableCountedCompleter<?>> getParentsToComplete(final ParentsCompleter parentsCompleter) {
		List<CancellableCountedCompleter<?>> completers;
		// Retries until the swap to null wins, so exactly one caller receives the non-null list;
		// later callers receive null.
		do {
			completers = parentsCompleter.completers;
		} while (!casCompleters(parentsCompleter, completers, null));
		return completers;
	}

	/**
	 * Completer created for each parent that can be completed, in order to complete it and its
	 * further parents if any.
	 */
	protected static class SingleParentCompleter extends CancellableCountedCompleter<Object> {

		private static final long serialVersionUID = 60106L;

		protected final MultiCancellableCountedCompleter<?> multiCompleter;

		public SingleParentCompleter(final CountedCompleter<?> completer,
									 final MultiCancellableCountedCompleter<?> parent) {
			super(completer);
			this.multiCompleter = parent;
		}

		public MultiCancellableCountedCompleter<?> getMultiCompleter() {
			return this.multiCompleter;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// nothing to compute: only the completion of the parent matters.
		}

		@Override
		public String toString() {
			return "MCCC.Completer [multiCompleter=" + this.multiCompleter + "]";
		}
	}
}
