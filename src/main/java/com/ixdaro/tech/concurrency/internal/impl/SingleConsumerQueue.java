package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.lock.TryLock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Queue based on {@code TryLock} class and adapted to gather threads
 * that agree on a consumer and unlock after consuming.
 *
 * @param <T> the type of the elements
 */
public class SingleConsumerQueue<T> extends TryLock {

	/** serialVersionUID. */
	private static final long serialVersionUID = 60106L;

	/**
	 * Type of node manipulated by the queue for internal use. The recommended
	 * minimum implementation should be able to store an item and an atomic
	 * reference accessing the next node, with operations for getting the item
	 * and reading with volatile semantics the next node.
	 *
	 * @param <T> the type of the element
	 */
	public sealed interface INode<T> permits Node {

		/**
		 * Returns the item of a node.
		 *
		 * @return item of the node, else {@code null}
		 */
		T getItem();

		/**
		 * Returns the next node in the queue.
		 *
		 * @return the next node, else {@code null}
		 */
		INode<T> getNext();
	}

	/**
	 * Node wrapper for element.
	 *
	 * @param <T> the type of the element in the Queue
	 */
	private static final class Node<T> extends AtomicReference<Node<T>> implements INode<T> {

		/** serialVersionUID. */
		private static final long serialVersionUID = 60105L;

		/**
		 * The item is mutable so setHead can clear it when the node becomes the dummy head.
		 */
		@SuppressWarnings("serial")
		T item;

		/**
		 * Constructor.
		 *
		 * @param item item of this node
		 */
		public Node(final T item) {
			this.item = item;
		}

		@Override
		public T getItem() {
			return item;
		}

		@Override
		public Node<T> getNext() {
			return get();
		}

		/**
		 * Atomically sets the next field in the node.
		 *
		 * @param n node to set as next
		 */
		public void setNext(final Node<T> n) {
			set(n);
		}

		/**
		 * Atomically sets the next field in the node if it is equal to the expected
		 * node.
		 *
		 * @param expect expected node to compare against
		 * @param update node to set as next
		 *
		 * @return {@code true} if successfully set the value
		 */
		public boolean compareAndSetNext(final Node<T> expect, final Node<T> update) {
			return compareAndSet(expect, update);
		}
	}

	/**
	 * Procedure that can be executed on a single consumer queue through the method
	 * {@link #tryConsume}.
	 *
	 * @param <T> the type of the element in the queue
	 */
	public interface INodeConsumerProcedure<T> {

		/**
		 * Process a node of this single consumer queue.
		 *
		 * @param toConsume node to process
		 *
		 * @return {@code true} if continue consuming, else {@code false}
		 */
		boolean consume(final INode<T> toConsume);

		/**
		 * Performs a step when all elements of the queue have been consumed or if
		 * the procedure fails (see {@link #consume} interrupts itself).
		 */
		void complete();
	}

	/** The queue's head, represented by a dummy node to avoid edge cases. */
	private volatile Node<T> head = new Node<>(null);

	/** The queue's tail. */
	private volatile Node<T> tail = head;

	/**
	 * Offers a new element into this FIFO.
	 *
	 * @param item the element to add
	 */
	public void offer(final T item) {
		// Lock-free append: link from the node whose next is null, then advance tail. tail may
		// briefly lag behind the real last node.
		final Node<T> n = new Node<>(item);
		Node<T> t = tail;
		while (true) {
			final Node<T> tn;
			if ((tn = t.getNext()) == null) {
				// Try to link n from valid tail
				if (t.compareAndSetNext(null, n)) {
					// And try to set it as the new tail
					tail = n;
					return;
				}
			} else if (tn == t) {
				// If next is itself, try to find a new tail or reload
				t = head;
			} else {
				// Otherwise another offer has linked a node that is not yet the designated tail,
				// try to link from it
				t = tn;
			}
		}
	}

	/**
	 * Indicates if the queue is empty.
	 *
	 * @return {@code true} if empty, else {@code false}
	 */
	@SuppressWarnings("resource") // Locks are not resources
	public boolean isEmpty() {
		return head.getNext() == null;
	}

	/**
	 * Tries to consume all contents of the queue by acquiring the lock and applying a {@link IConsumerProcedure procedure}
	 * on each element.
	 *
	 * @param procedure the procedure
	 *
	 * @return the current count of consumed elements. If it's lesser than zero, not consumer locked, no element consumed
	 */
	public int tryConsume(final INodeConsumerProcedure<T> procedure) {
		// A fast path without the lock: nothing to consume gives 0.
		if (head.getNext() == null) {
			return 0;
		}

		int consumed = 0;
		// Loops so that elements offered while the previous holder was unlocking are still
		// consumed. A thread that fails to lock leaves the work to the holder.
		while (tryLock()) {
			Node<T> p = head,
					n = p.getNext();
			// Releases the lock and stops when nothing is queued after acquiring it.
			if (n == null) {
				// This thread seems not to be the first offered and thus is not responsible
				// for the consumption. Yet, if the first has finished consumption then the lock
				// will be acquired thanks to mutual exclusion on try lock. This flow avoids an
				// infinite loop on both cases.
				unlock();
				return consumed;
			}
			// Keeps a trace of previously consumed node to avoid the consumer that may hold/use previous
			// nodes
			Node<T> pp = null;
			RuntimeException exception = null;
			try {
				do {
					try {
						// Content should not be obsolete/invalid at the end of consume since the queue is
						// collected and a new empty node become head (just to be safe)
						if (!procedure.consume(n)) {
							procedure.complete();
							return consumed;
						}
					} catch (final RuntimeException t) {
						// The failing node is still counted and skipped, so the head moves past
						// it.
						exception = t;
					}
					consumed++;
					pp = p;
					p = n;
				} while (((n = p.getNext()) != null) && (exception == null));
				// Exceptional case
				if (exception != null) {
					// Throwing the first exception is sufficient anyway
					throw exception;
				}
				// Else completion
				procedure.complete();
			} finally {
				// Reset the head of the queue to a obsolete empty node, whatever happened
				setHead(this, p);
				// Unlink the previous head for immediate GC
				if (pp != null) {
					// We are sure is has not been touched during its obsolescence, odds are that it has
					// been loaded in the caches again (or even in a register).
					pp.lazySet(pp);
				}
				unlock();
			}
		}

		// If consumers are in churn and offer have been tried but the lock was still active by previous
		// consumer
		// a previously acquired lock was never forwarded to a new consumer.
		return consumed > 0 ? consumed : -1;
	}

	/**
	 * Tries to clear the queue by updating the head element with the tail and setting the obsolete nodes'
	 * next element to themselves.
	 *
	 * @return {@code true} if the consumer queue is already empty or has been successfully cleared, else
	 *         {@code false}.
	 */
	@SuppressWarnings("resource") // Locks are not resources
	public boolean tryClear() {
		// Returns true at once when the queue is empty. Returns false only when the lock is taken
		// by someone else.
		if (head.getNext() == null) {
			return true;
		}

		if (tryLock()) {
			try {
				// Maybe something had been consumed and offered by the time we acquired the lock ?
				if (head.getNext() == null) {
					return true;
				}
				// Walk to the last linked node, starting from the designated tail
				Node<T> t = tail;
				Node<T> tp = null;
				Node<T> tn;
				while ((tn = t.getNext()) != null) {
					if (tn == t) {
						t = head;
						tp = null;
						continue;
					}
					tp = t;
					t = tn;
				}
				// Discards every element by making the last linked node the dummy head.
				setHead(this, t);
				// Unlink tails as well (not as systematic)?
				if (tp != null) {
					tp.lazySet(tp);
				}
				return true;
			} finally {
				unlock();
			}
		}

		return false;
	}

	/**
	 * Consumer procedure working on the item carried by the node.
	 *
	 * @param <T> the type of the element in the queue
	 */
	public interface IConsumerProcedure<T> extends INodeConsumerProcedure<T> {

		@Override
		default boolean consume(final INode<T> toConsume) {
			return consume(toConsume.getItem());
		}

		/**
		 * Process an item of this single consumer queue.
		 *
		 * @param toConsume item to process
		 *
		 * @return {@code true} if continue consuming, else {@code false}
		 */
		boolean consume(final T toConsume);
	}

	/**
	 * Applies the given consumer on each element of this queue. It does not consume nor deletes any element in
	 * the queue.
	 *
	 * @param consumer the consumer
	 */
	public void forEach(final Consumer<T> consumer) {
		// Runs without the lock, so a concurrent consumer may advance the head while this walks.
		// Elements seen are whatever the links show at that moment.
		Node<T> p = head,
				n;
		while ((n = p.getNext()) != null) {
			if (n == p) {
				// An obsolete node links to itself, restart from the current head
				p = head;
				continue;
			}
			consumer.accept(n.item);
			p = n;
		}
	}

	@Override
	public String toString() {
		final List<T> elements = new ArrayList<>();
		forEach(elements::add);
		return elements.toString();
	}

	/**
	 * Sets the head of the queue to the specified node. Resets the item of the node for GC.
	 *
	 * @param queue the queue to operate on
	 * @param n the node to set as new head
	 */
	@SuppressWarnings("unchecked")
	protected static <T> void setHead(final SingleConsumerQueue<T> queue, final Node<T> n) {
		// Unlink the item for GC
		n.item = null;
		queue.head = n;
	}
}
