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
public class MinHeapFloat implements IPrimitiveIterator {

	/**
	 * The mirrored layout means the root is at queue[length-1], and child slot 2i+1 is at
	 * n-(2i+1).
	 */
	protected final float[] queue;

	protected int size = 0;

	public MinHeapFloat(final int capacity) {
		queue = new float[capacity];
	}

	/**
	 * Tries to add the value to the heap, and removes the smallest element if the heap is full and the argument is
	 * larger.
	 * @param value The value to insert
	 * @see MinHeapFloat#add(float)
	 */
	public void tryAdd(final float value) {
		final int currentSize = size();
		// A value is kept only if it beats the current minimum. For capacity 2 holding {3,5},
		// adding 4 evicts 3.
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
	protected void add(final float value) {
		final int n = queue.length -1;
		int pos = size, parent;

		// Loop and update the heap during the ascent up the heap tree
		while (pos > 0) {
			parent = (pos - 1) >>> 1;
			final float p = queue[n - parent];
			// Equal values stop the ascent, so a newer duplicate stays below the older one.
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
	 * Removes the smallest item in this <tt>MinHeapFloat</tt> and returns it.
	 *
	 * @return the polled element's value
	 */
	public float poll() {
		final int n = queue.length -1;

		final int currentSize = --size;

		final float result = queue[n];
		final float last = queue[n - currentSize];

		if (currentSize == 0) {
			return result;
		}

		// Update the indexes during descent
		int idx = 0, parentOfLast = (currentSize) >>> 1, toPromoteChild;
		// parentOfLast = currentSize/2. With 5 entries left, only slots 0 and 1 have children.
		while (idx < parentOfLast) {
			toPromoteChild = (idx << 1) + 1;

			float c = queue[n - toPromoteChild];

			final int right = toPromoteChild + 1;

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
	 * Returns the smallest element in this {@link MinHeapFloat} without removing it.
	 *
	 * @return the element at the root of the heap
	 */
	public float peek() {
		return queue[queue.length-1];
	}

	@Override
	public double nextDouble() {
		// The result is widened to double.
		return nextFloat();
	}

	@Override
	public float nextFloat() {
		if (size > 0) {
			// Polling and setting the value at the end of the queue. Only works if we do not poll more than this,
			// i.e. the user knows how many values he wants to get. Otherwise, it may modify the queue unexpectedly

			final int position = queue.length - size;
			final float value = poll();
			queue[position] = value;
			return value;
		} else {
			throw new NoSuchElementException("Cannot access next float in the vector.");
		}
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
		return ArrayVectorUtils.floatVector(queue);
	}

	@Override
	public boolean hasNext() {
		return size != 0;
	}

	/**
	 * Returns the number of elements in this {@link MinHeapFloat}
	 *
	 * @return the number of elements in this {@link MinHeapFloat}
	 */
	public int size() {
		return size;
	}

	@Override
	public String toString() {
		// This prints the front size slots, while the entries live at the back of the array.
		return Arrays.toString(Arrays.copyOf(queue, size));
	}

}
