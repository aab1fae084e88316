package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 *
 * An heap implementation to have a priority queue used to fill and store top values
 *
 * Values are sorted thanks to an inner array,
 * and Indices are sorted as a consequence.
 *
 */
public class MaxHeapFloatWithIndices implements IPrimitiveIterator {

	/** The backing queue used for values */
	protected final float[] queue;

	/** The backing queue used for indices */
	protected final int[] queueIndices;

	/** The number of elements in the backing queue*/
	protected int size = 0;

	/**
	 * Creates a new tuple of queue with the given maximum number of elements
	 *
	 * @param capacity The maximum number of elements in the queue
	 */
	public MaxHeapFloatWithIndices(final int capacity) {
		// Both arrays always move together, so queueIndices[k] is the index of queue[k] at every
		// slot.
		this.queue = new float[capacity];
		this.queueIndices = new int[capacity];
	}

	/**
	 * Polls the current elements only, filling slots below size. The index is read from the top
	 * before poll moves it.
	 */
	protected void sort(){
		final int n = size;
		for(int i=0; i<n; ++i){
			final int value = queueIndices[0];
			// Filling from the end puts the largest value last, leaving values and indices in
			// ascending value order and the heap empty.
			queue[n - 1 - i] = poll();
			queueIndices[n - 1 - i] = value;
		}
	}

	public int[] getArrayIndices(){
		// Consumes the heap; afterwards size is zero and the values can no longer be read by
		// iteration.
		sort();
		return queueIndices;
	}

	/**
	 * Adds an element to the queue, keeping it ordered,
	 * and removes the highest element to ensure that the queue does not exceed its maximum size
	 *
	 * @param candidate The element to add to the queue
	 */
	public void tryAdd(final float candidate, final int index) {
		final int size = size();
		// Keeps the capacity smallest values with their indices; a value equal to the current
		// maximum is rejected, so among ties the earlier index stays.
		if(size < queue.length || candidate < peek()) {
			if(size == queue.length) {
				poll();
			}
			add(candidate, index);
		}
	}

	/**
	 * Adds an element to the queue and keep it ordered
	 *
	 * @param candidate The element to add to the queue
	 */
	protected void add(final float candidate, final int index) {
		int i = size;
		while (i > 0) {
			final int parent = (i - 1) >>> 1;
			final float value = queue[parent];
			// The index is read together with the value so a shifted parent carries its index down
			// with it.
			final int indexValue = queueIndices[parent];
			if (candidate <= value) {
				break;
			}
			queue[i] = value;
			queueIndices[i] = indexValue;
			i = parent;
		}
		queue[i] = candidate;
		queueIndices[i] = index;
		++size;
	}

	/**
	 * Removes and returns the current highest value
	 */
	public float poll() {
		final int last = --size;
		final float result = queue[0];
		final float candidate = queue[last];
		// The last element's index is saved before sift-down so it can be placed together with its
		// value at the final slot.
		final int indexLast = queueIndices[last];
		if(last != 0) {
			int i = 0;
			final int half = last >>> 1;
			while (i < half) {
				int children = (i << 1) + 1;
				float value = queue[children];
				// The child's index moves with the child's value whenever it is chosen and shifted
				// up.
				int indexChild = queueIndices[children];
				final int right = children + 1;
				if (right < last && value < queue[right]) {
					children = right;
					value = queue[right];
					indexChild = queueIndices[right];
				}
				if (candidate >= value) {
					break;
				}
				queue[i] = value;
				queueIndices[i] = indexChild;
				i = children;
			}
			queue[i] = candidate;
			queueIndices[i] = indexLast;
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

	/**
	 * Returns the current index of the highest value
	 *
	 * @return the current index of the highest value
	 */
	public int peekIndex() {
		return queueIndices[0];
	}

	@Override
	public double nextDouble() {
		return this.nextFloat();
	}

	@Override
	public float nextFloat() {
		if(size > 0) {
			final int indexLastValidElement = size -1;
			// This reads the index of the top value before poll moves it, so each value stored at
			// the end keeps its own index.
			final int token = this.queueIndices[0];
			final float res = poll();
			// invalidated value we put it at the end
			queue[indexLastValidElement] = res;
			this.queueIndices[indexLastValidElement] = token;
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
		// Exposes only the values, across the whole backing array; indices are returned by
		// getArrayIndices.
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
		return "Values: "+Arrays.toString(Arrays.copyOf(queue, size))+" - Indices: "+Arrays.toString(Arrays.copyOf(queueIndices, size));
	}
}
