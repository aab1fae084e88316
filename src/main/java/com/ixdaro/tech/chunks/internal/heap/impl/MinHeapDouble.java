package com.ixdaro.tech.chunks.internal.heap.impl;

import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A priority queue that keeps the biggest of the values inserted. Implements {@link IPrimitiveIterator} so that
 * it can be read directly as an array.
 * <p>
 * Implementation of a data structure that does not require that the heap is "complete", i.e. does not require the queue
 * to be full before adding an element. The heap is stored from the end of the array.
 */
public class MinHeapDouble implements IPrimitiveIterator {

	/**
	 * Heap slot i is stored at queue[length-1-i], so the root is the last element. For capacity 4,
	 * slots 0..3 map to indices 3..0.
	 */
	protected final double[] queue;

	protected int size = 0;

	public MinHeapDouble(final int capacity) {
		queue = new double[capacity];
	}

	/**
	 * Tries to add the value to the heap, and removes the smallest element if the heap is full and the argument is
	 * larger.
	 * @param value The value to insert
	 * @see MinHeapDouble#add(double)
	 */
	public void tryAdd(final double value) {
		final int currentSize = size();
		// NaN is never greater, so a NaN value is rejected once the heap is full.
		if (currentSize < queue.length || value > peek()) {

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
	protected void add(final double value) {
		final int n = queue.length -1;
		int pos = size, parent;

		// Loop and update the heap during the ascent up the heap tree
		while (pos > 0) {
			parent = (pos - 1) >>> 1;
			// Every heap position p is read through n - p. Indexing the array directly would break
			// the mirrored layout.
			final double p = queue[n - parent];
			if (value >= p) {
				break;
			}
			queue[n - pos] = p;
			pos = parent;
		}

		queue[n - pos] = value;

		size++;
	}

	/**
	 * Removes the smallest item in this <tt>MinHeapDouble</tt> and returns it.
	 *
	 * @return the polled element's value
	 */
	public double poll() {
		final int n = queue.length -1;

		final int currentSize = --size;

		final double result = queue[n];
		// The last heap entry sits at n - currentSize, the lowest occupied array index.
		final double last = queue[n - currentSize];

		if (currentSize == 0) {
			return result;
		}

		// Update the indexes during descent
		int idx = 0, parentOfLast = (currentSize) >>> 1, toPromoteChild;
		while (idx < parentOfLast) {
			toPromoteChild = (idx << 1) + 1;

			double c = queue[n - toPromoteChild];

			final int right = toPromoteChild + 1;

			// The smaller child is promoted so that the minimum stays at the root.
			if (right < currentSize && c > queue[n - right]) {

				// if right child exist and its value is smaller than its sibling's
				// switch to the right child
				toPromoteChild = right;
				c = queue[n - right];
			}

			if (last <= c) {
				break;
			}

			// Update the queue for the descent
			queue[n - idx] = c;
			idx = toPromoteChild;
		}

		// Finally update the last item at the new current index
		queue[n- idx] = last;

		return result;
	}

	/**
	 * Returns the smallest element in this {@link MinHeapDouble} without removing it.
	 *
	 * @return the element at the root of the heap
	 */
	public double peek() {
		return queue[queue.length-1];
	}

	@Override
	public double nextDouble() {
		if (size > 0) {
			// Polling and setting the value at the end of the queue. Only works if we do not poll more than this,
			// i.e. the user knows how many values he wants to get. Otherwise, it may modify the queue unexpectedly

			final int position = queue.length - size;
			final double value = poll();
			queue[position] = value;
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
		return ArrayVectorUtils.doubleVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	/**
	 * Returns the number of elements in this {@link MinHeapDouble}
	 *
	 * @return the number of elements in this {@link MinHeapDouble}
	 */
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		// This copies the first size array slots, but entries are stored at the end of the array,
		// so when the heap is not full the output shows unused slots.
		return Arrays.toString(Arrays.copyOf(queue, size));
	}

}
