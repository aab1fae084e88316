package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A priority queue that keeps the biggest of the values inserted, together with an index linked to each value.
 * Implements {@link IPrimitiveIterator} so that it can be read directly as an array.
 * <p>
 * Implementation of a data structure that does not require that the heap is "complete", i.e. does not require the queue
 * to be full before adding an element. The heap is stored from the end of the array.
 */
public class MinHeapDoubleWithIndices implements IPrimitiveIterator {

	/**
	 * Both arrays use the mirrored layout: heap slot i lives at index length-1-i in each.
	 */
	protected final double[] queue;
	protected final int[] queueIndices;

	protected int size = 0;

	public MinHeapDoubleWithIndices(final int capacity) {
		queue = new double[capacity];
		queueIndices = new int[capacity];
	}

	/**
	 * Sorts the heap in place and updates the indices array.
	 * The same as to run nextDouble until hasNext returns false
	 */
	protected void sort() {
		// Only the entries currently in the heap are polled. It fills from index 0, giving ascending
		// values with matching indices.
		for (int i = 0, count = size; i < count; i++) {

			// The root index sits at the last array slot and is taken before poll moves entries.
			final int index = queueIndices[queueIndices.length - 1];
			queue[i] = poll();
			queueIndices[i] = index;
		}
	}

	/**
	 * Returns the indices of the values in the array.
	 *
	 * @return the indices array
	 */
	public int[] getArrayIndices() {
		sort();
		return queueIndices;
	}

	/**
	 * Attempts adding a value to the heap and updates the indices vector
	 *
	 * @param value The value to insert
	 * @param index The index linked to the value
	 */
	public void tryAdd(final double value, final int index) {
		final int currentSize = size();
		// With capacity 0, peek throws on queue[-1].
		if (currentSize < queue.length || value > peek()) {

			if (currentSize == queue.length) {

				// The heap is full, we remove the root
				poll();
			}

			add(value, index);
		}
	}

	/**
	 * Inserts the argument into the (non full) heap, and update it's shape and that of the indices vector.
	 * Usable if the user knows that the heap is not full
	 *
	 * @param value The value to insert
	 * @param index The index linked to the value
	 */
	protected void add(final double value, final int index) {
		final int n = queue.length - 1;
		int pos = size, parent;

		// Loop and update the heap during the ascent up the heap tree
		while (pos > 0) {
			parent = (pos - 1) >>> 1;
			final double p = queue[n - parent];
			// The parent's index is read before a possible break, and it moves in step with its
			// value.
			final int indexParent = queueIndices[n - parent];
			if (value >= p) {
				break;
			}
			queue[n - pos] = p;
			// Update the indices for the ascent
			queueIndices[n - pos] = indexParent;
			pos = parent;
		}

		queue[n - pos] = value;

		// Update the indices at the new queue position
		queueIndices[n - pos] = index;

		size++;
	}

	/**
	 * Removes the smallest item in this <tt>MinHeapDoubleWithIndices</tt> and returns it.
	 *
	 * @return the polled element's value
	 */
	public double poll() {
		final int n = queue.length -1;
		final int currentSize = --size;

		final double result = queue[n];
		final double last = queue[n - currentSize];
		// The last entry's index is saved before the descent can overwrite n - currentSize.
		final int lastIndex = queueIndices[n - currentSize];

		if (currentSize == 0) {
			return result;
		}

		// Update the indexes during descent
		int idx = 0, parentOfLast = (currentSize) >>> 1, toPromoteChild;
		while (idx < parentOfLast) {
			toPromoteChild = (idx << 1) + 1;

			double c = queue[n - toPromoteChild];
			int queueIndex = queueIndices[n - toPromoteChild];

			final int right = toPromoteChild + 1;

			// Ties favor the left child. The right child wins only when it is strictly smaller.
			if (right < currentSize && c > queue[n - right]) {

				// if right child exist and its value is smaller than its sibling's
				// switch to the right child
				toPromoteChild = right;
				c = queue[n-right];
				queueIndex = queueIndices[n-right];
			}

			if (last <= c) {
				break;
			}

			// Update the queue and indices for the descent
			queue[n - idx] = c;
			// The promoted index must be written alongside its value to keep the two arrays
			// paired.
			queueIndices[n - idx] = queueIndex;
			idx = toPromoteChild;
		}

		// Finally update the last item at the new current index
		queue[n - idx] = last;
		queueIndices[n - idx] = lastIndex;
		return result;
	}

	/**
	 * Returns the smallest element in this {@link MinHeapDoubleWithIndices} without removing it.
	 *
	 * @return the element at the root of the heap
	 */
	public double peek() {
		return queue[queue.length-1];
	}

	/**
	 * Peeks at the index linked to the smallest element in this {@link MinHeapDoubleWithIndices}.
	 *
	 * @return the index at the root of the heap
	 */
	public int peekIndex() {
		return queueIndices[queueIndices.length-1];
	}

	@Override
	public double nextDouble() {
		if (size > 0) {

			final int position = queue.length - size;
			// The root index is read before poll moves entries, so the returned value and its
			// index stay paired.
			final int indice = queueIndices[queueIndices.length - 1];
			final double value = poll();
			queue[position] = value;
			queueIndices[position] = indice;
			return value;
		} else {
			throw new NoSuchElementException("Cannot access next double in the vector.");
		}
	}

	@Override
	public float nextFloat() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass()
				.getName());
	}

	@Override
	public int nextInt() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass()
				.getName());
	}

	@Override
	public long nextLong() {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass()
				.getName());
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		// Only the values are exposed. Indices are reached through getArrayIndices.
		return ArrayVectorUtils.doubleVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	/**
	 * Returns the number of elements in this {@link MinHeapDoubleWithIndices}
	 *
	 * @return the number of elements in this {@link MinHeapDoubleWithIndices}
	 */
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		return "Values: " + Arrays.toString(Arrays.copyOf(queue, size))
				+ " - Indices: " + Arrays.toString(Arrays.copyOf(queueIndices, size));
	}

}
