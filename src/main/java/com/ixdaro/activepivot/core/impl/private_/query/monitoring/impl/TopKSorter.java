package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import java.util.List;
import java.util.TreeSet;

/**
 * Class used to compute a Top K in an incremental way.
 * <p>
 * The sorter only keeps track of the top k elements with higher values for this implementation
 * (relying on a {@link TreeSet}), but the implementation can be adapted to keep track of the k
 * smallest ones.
 *
 */
public class TopKSorter {

	/** The number of elements to keep in the TopK. */
	protected final int k;
	/** The current Top K. */
	protected final TreeSet<TimingWithIdentifier> sortedElements = new TreeSet<>((t1, t2) -> {
		// Descending order; equal timings never compare as equal so that duplicates are kept

		final var cmp = Long.compare(t1.getTiming(), t2.getTiming());
		// Returning 1 even when an element is compared with itself means contains and remove never
		// find an element; only first, last and polling are reliable.
		if (cmp == 0)
			return 1;
		return -cmp;
	});

	/**
	 * Class used to compute a Top K in an incremental way. The sorter only keeps track of the top k
	 * elements with higher values for this implementation (relying on a {@link TreeSet}), but the
	 * implementation can be adapted to keep track of the k smallest ones.
	 *
	 * @param k Size of the Top K list.
	 */
	public TopKSorter(final int k) {
		// A non-positive k would leave nothing to keep, and last() would throw on the empty set.
		if (k <= 0) {
			throw new IllegalArgumentException("k must be positive");
		}
		this.k = k;
	}

	/**
	 * The sorter only keeps track of the top k elements with higher values for this implementation
	 * (relying on a {@link TreeSet}), but the implementation can be adapted to keep track of the k
	 * smallest ones.
	 *
	 * @param id      The identifier of the element to record in the Top K.
	 * @param duration Timing of the element to record in the Top K.
	 */
	public void add(final String id, final long duration) {
		// Until k elements are held, every element is accepted whatever its timing.
		if (this.sortedElements.size() < this.k) {
			this.sortedElements.add(new TimingWithIdentifier(id, duration));
		} else if (this.sortedElements.last().timing < duration) {
			this.sortedElements.pollLast();
			this.sortedElements.add(new TimingWithIdentifier(id, duration));
		}
	}

	/**
	 * Returns an immutable list of the current Top K.
	 *
	 * @return a list of the currently recorded Top K.
	 */
	public List<TimingWithIdentifier> getSortedList() {
		// The copy keeps the descending order of the set and does not change when later elements
		// are added.
		return List.copyOf(this.sortedElements);
	}
}
