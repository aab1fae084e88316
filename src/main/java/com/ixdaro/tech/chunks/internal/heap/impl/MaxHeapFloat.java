package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * An heap implementation to have a priority queue used to fill and store top values
 */
public class MaxHeapFloat implements IPrimitiveIterator {

	/** The backing queue */
	protected final float[] queue;

	/** The number of elements in the backing queue*/
	protected int size = 0;

	/**
	 * Creates a new queue with the given maximum number of elements
	 *
	 * @param capacity The maximum number of elements in the queue
	 */
	public MaxHeapFloat(final int capacity) {
		// Capacity is fixed for the life of the heap; zero makes tryAdd read queue[0] and throw.
		this.queue = new float[capacity];
	}

	/**
	 * Adds an element to the queue, keeping it ordered,
	 * and removes the highest element to ensure that the queue does not exceed its maximum size
	 *
	 * @param candidate The element to add to the queue
	 */
	public void tryAdd(final float candidate) {
		final int size = size();
		// Keeps the capacity smallest values seen: once full, only a candidate strictly below the
		// current maximum replaces it. NaN never enters a full heap.
		if(size < queue.length || candidate < peek()) {
			if(size == queue.length) {
				poll();
			}
			add(candidate);
		}
	}

	/**
	 * Adds an element to the queue and keep it ordered
	 *
	 * @param candidate The element to add to the queue
	 */
	protected void add(final float candidate) {
		int i = size;
		while (i > 0) {
			// Parent of slot i, e.g. slots 5 and 6 both have parent 2.
			final int parent = (i - 1) >>> 1;
			final float value = queue[parent];
			if (candidate <= value) {
				break;
			}
			queue[i] = value;
			i = parent;
		}
		queue[i] = candidate;
		++size;
	}

	/**
	 * Removes and returns the current highest value
	 */
	public float poll() {
		// No emptiness check: polling an empty heap makes size negative and reads queue[-1].
		final int last = --size;
		final float result = queue[0];
		final float candidate = queue[last];
		if(last != 0) {
			int i = 0;
			final int half = last >>> 1;
			while (i < half) {
				int child = (i << 1) + 1;
				float value = queue[child];
				final int right = child + 1;
				// Follows the larger child so each parent stays at least as large as both
				// children.
				if (right < last && value < queue[right]) {
					child = right;
					value = queue[right];
				}
				if (candidate >= value) {
					break;
				}
				queue[i] = value;
				i = child;
			}
			queue[i] = candidate;
		}
		return result;
	}

	/**
	 * Returns the current highest value
	 *
	 * @return the current highest value
	 */
	public float peek() {
		return queue[0];
	}

	@Override
	public double nextDouble() {
		// Widens the float result; values go through the same draining as nextFloat.
		return this.nextFloat();
	}

	@Override
	public float nextFloat() {
		if(size > 0) {
			final int indexLastValidElement = size -1;
			// Drains in descending order; each result goes into the slot just freed, so a full
			// drain leaves the array sorted ascending.
			final float res = poll();
			// invalidated value we put it at the end
			queue[indexLastValidElement] = res;
			return res;
		}
		throw new NoSuchElementException("Cannot access next float in the vector.");
	}

	@Override
	public int nextInt() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public long nextLong() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		// Wraps the whole backing array, including slots beyond size.
		return ArrayVectorUtils.floatVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	public int size() {
		return size;
	}

	@Override
	public String toString() {
		return Arrays.toString(Arrays.copyOf(queue, size));
	}
}
