/*
 * An unchecked exception recording a size-limit breach: the count before a contribution, the
 * contribution itself, and the limit it went over.
 */
package com.ixdaro.tech.aggregation.internal.tracker;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Indicates that a retrieval result size limit has been exceeded.
 *
 */
public class RetrievalResultSizeException extends IxdaRoRuntimeException {

	private final long originalCount;
	private final long contribution;
	private final long limit;

	public RetrievalResultSizeException(final long originalCount, final long contribution, final long limit) {
		// The message's total size is derived, not stored: for example, originalCount 90 and
		// contribution 20 give 110.
		super(new StringBuilder()
				.append("The query result exceeded the size limit due to either an intermediate or the total result exceeding the limit. Please increase the IQueriesResultLimit context value accordingly.[")
				.append("points size before contribution = ")
				.append(originalCount)
				.append(", contribution size = ")
				.append(contribution)
				.append(", total size = ")
				.append(originalCount + contribution)
				.append(", max limit = ")
				.append(limit)
				.append("]")
				.toString());
		this.originalCount = originalCount;
		this.contribution = contribution;
		this.limit = limit;
	}

	/**
	 * @return the originalCount
	 */
	public long getOriginalCount() {
		return originalCount;
	}

	/**
	 * @return the contribution
	 */
	public long getContribution() {
		return contribution;
	}

	/**
	 * @return the limit
	 */
	public long getLimit() {
		// RetrievalResultTracker passes either its intermediate limit or its transient limit here,
		// depending on which check failed.
		return limit;
	}

}
