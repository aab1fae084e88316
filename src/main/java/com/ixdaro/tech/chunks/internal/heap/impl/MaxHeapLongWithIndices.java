package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A bounded max heap that keeps the smallest of the values inserted, together with an index linked to each value.
 * Implements {@link IPrimitiveIterator} so that it can be read directly as an array.
 */
public class MaxHeapLongWithIndices implements IPrimitiveIterator {

	/**
	 * queueIndices runs in parallel with queue: slot k of each always belongs to the same entry,
	 * so every move must touch both arrays.
	 */
	protected final long[] queue;
	protected final int[] queueIndices;

	protected int size = 0;

	public MaxHeapLongWithIndices(final int capacity) {
		queue = new long[capacity];
		queueIndices = new int[capacity];
	}

	/**
	 * Sorts the heap in place and updates the indices array.
	 * The same as to run nextLong until hasNext returns false
	 */
	protected void sort() {
		// Only the entries currently in the heap are polled and sorted.
		final int count = size;
		for (int i = 0; i < count; i++) {

			// The root's index is read before poll overwrites slot 0.
			final int index = queueIndices[0];
			// Values are written from the back because each poll frees the last slot, which leaves
			// the array in ascending order.
			queue[count - 1 - i] = poll();
			queueIndices[count - 1 - i] = index;
		}
	}

	/**
	 * Returns the indices of the values in the array.
	 *
	 * @return the indices array
	 */
	public int[] getArrayIndices() {
		// This drains the heap: afterwards size is 0 and the values are left in sorted order.
		sort();
		return queueIndices;
	}

	/**
	 * Attempts adding a value to the heap and updates the indices vector
	 *
	 * @param value The value to insert
	 * @param index The index linked to the value
	 */
	public void tryAdd(final long value, final int index) {
		final int currentSize = size();
		// Once full, a value equal to the current maximum is dropped, so the entry inserted first
		// is the one kept.
		if (currentSize < queue.length || value < peek()) {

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
	protected void add(final long value, final int index) {

		int pos = size, parent;

		// Loop and update the heap during the ascent up the heap tree
		while (pos > 0) {
			parent = (pos - 1) >>> 1;
			final long p = queue[parent];
			// The parent index is read together with its value so that both shift down as one.
			final int indexParent = queueIndices[parent];
			if (value <= p) {
				break;
			}
			queue[pos] = p;

			// Update the indices for the ascent
			queueIndices[pos] = indexParent;
			pos = parent;
		}

		queue[pos] = value;

		// Update the indices at the new queue position
		queueIndices[pos] = index;

		size++;
	}

	/**
	 * Removes the largest item in this <tt>MaxHeapLongWithIndices</tt> and returns it.
	 *
	 * @return the polled element's value
	 */
	public long poll() {
		final int currentSize = --size;

		final long result = queue[0];
		final long last = queue[currentSize];
		// The last entry's index is captured before the descent overwrites any slots.
		final int lastIndex = queueIndices[currentSize];

		if (currentSize == 0) {
			return result;
		}

		// Update the indexes during descent
		int idx = 0, parentOfLast = (currentSize) >>> 1, toPromoteChild;
		while (idx < parentOfLast) {
			toPromoteChild = (idx << 1) + 1;

			long c = queue[toPromoteChild];
			int queueIndex = queueIndices[toPromoteChild];

			final int right = toPromoteChild + 1;

			// When the value moves to the larger child, that child's index has to come with it.
			if (right < currentSize && c < queue[right]) {

				// if right child exist and its value is greater than its sibling's
				// switch to the right child
				toPromoteChild = right;
				c = queue[right];
				queueIndex = queueIndices[right];
			}

			if (last >= c) {
				break;
			}

			// Update the queue and indices for the descent
			queue[idx] = c;
			queueIndices[idx] = queueIndex;
			idx = toPromoteChild;
		}

		// Finally update the last item at the new current index
		queue[idx] = last;
		queueIndices[idx] = lastIndex;

		return result;
	}

	/**
	 * Returns the largest element in this {@link MaxHeapLongWithIndices} without removing it.
	 *
	 * @return the element at the root of the heap
	 */
	public long peek() {
		return queue[0];
	}

	/**
	 * Peeks at the index linked to the largest element in this {@link MaxHeapLongWithIndices}.
	 *
	 * @return the index at the root of the heap
	 */
	public int peekIndex() {
		return queueIndices[0];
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
			// The root's index is read before poll overwrites slot 0.
			final int indice = queueIndices[0];
			final long value = poll();
			queue[position] = value;
			queueIndices[position] = indice;
			return value;
		} else {
			throw new NoSuchElementException("Cannot access next long in the vector.");
		}
	}

	@Override
	public ITransientVector getUnderlyingArray() {
		return ArrayVectorUtils.longVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	/**
	 * Returns the number of elements in this {@link MaxHeapLongWithIndices}
	 *
	 * @return the number of elements in this {@link MaxHeapLongWithIndices}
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
