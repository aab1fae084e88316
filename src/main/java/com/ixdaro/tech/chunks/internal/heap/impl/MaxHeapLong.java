package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A bounded max heap that keeps the smallest of the values inserted. Implements {@link IPrimitiveIterator} so that
 * it can be read directly as an array.
 */
public class MaxHeapLong implements IPrimitiveIterator {

	/**
	 * Heap laid out from index 0: children of slot i are at 2i+1 and 2i+2, and the root holds the
	 * largest kept value.
	 */
	protected final long[] queue;

	protected int size = 0;

	public MaxHeapLong(final int capacity) {
		queue = new long[capacity];
	}

	/**
	 * Tries to add the value to the heap, and removes the largest element if the heap is full and the argument is
	 * smaller.
	 * @param value The value to insert
	 * @see MaxHeapLong#add(long)
	 */
	public void tryAdd(final long value) {
		final int currentSize = size();
		// On an empty heap of capacity 0 this calls peek, which reads queue[0] and throws. Equal
		// values are rejected once the heap is full.
		if (currentSize < queue.length || value < peek()) {

			if (currentSize == queue.length) {

				// The heap is full, we remove the root
				poll();
			}

			add(value);
		}
	}

	/**
	 * Inserts the argument into the (non-full) heap, and update it's shape. To be used if we know the heap is not full
	 * @param value The value to insert
	 */
	protected void add(final long value) {
		int pos = size, parent;

		// Loop and update the heap during the ascent up the heap tree
		while (pos > 0) {
			// Parent of slot pos: for pos 5 or 6 this gives 2.
			parent = (pos - 1) >>> 1;
			final long p = queue[parent];
			// Stopping on equality keeps equal values below their parent and saves needless moves.
			if (value <= p) {
				break;
			}
			queue[pos] = p;
			pos = parent;
		}

		queue[pos] = value;

		size++;
	}

	/**
	 * Removes the largest item in this <tt>MaxHeapLong</tt> and returns it.
	 *
	 * @return the polled element's value
	 */
	public long poll() {
		// Calling this when size is 0 drives size to -1 and then reads queue[-1], which throws.
		final int currentSize = --size;

		final long result = queue[0];
		final long last = queue[currentSize];

		if (currentSize == 0) {
			return result;
		}

		// Update the indexes during descent
		int idx = 0, parentOfLast = (currentSize) >>> 1, toPromoteChild;
		// Slots at or past currentSize/2 have no child inside the shrunken heap, so the descent
		// stops there.
		while (idx < parentOfLast) {
			toPromoteChild = (idx << 1) + 1;

			long c = queue[toPromoteChild];

			final int right = toPromoteChild + 1;

			// Promoting the larger child keeps the max-heap order among the remaining entries.
			if (right < currentSize && c < queue[right]) {

				// if right child exist and its value is greater than its sibling's
				// switch to the right child
				toPromoteChild = right;
				c = queue[right];
			}

			if (last >= c) {
				break;
			}

			// Update the queue for the descent
			queue[idx] = c;
			idx = toPromoteChild;
		}

		// Finally update the last item at the new current index
		queue[idx] = last;

		return result;
	}

	/**
	 * Returns the largest element in this {@link MaxHeapLong} without removing it.
	 *
	 * @return the element at the root of the heap
	 */
	public long peek() {
		return queue[0];
	}

	@Override
	public double nextDouble() {
		return nextLong();
	}

	@Override
	public float nextFloat() {
		return nextLong();
	}

	@Override
	public int nextInt() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass()
				.getName());
	}

	@Override
	public long nextLong() {
		if (size > 0) {
			// Polling and setting the value at the end of the queue. Only works if we do not poll more than this,
			// i.e. the user knows how many values he wants to get. Otherwise, it may modify the queue unexpectedly

			final int position = size - 1;
			// After poll, slot size-1 is free, so the popped value is parked there. Repeated calls
			// leave the array ascending from index 0.
			final long value = poll();
			queue[position] = value;
			return value;
		} else {
			throw new NoSuchElementException("Cannot access next long in the vector.");
		}
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		// The whole backing array is wrapped, including slots past size, so it is only meaningful
		// once all values have been drained.
		return ArrayVectorUtils.longVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	/**
	 * Returns the number of elements in this {@link MaxHeapLong}
	 *
	 * @return the number of elements in this {@link MaxHeapLong}
	 */
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(queue, size));
	}

}
