/*
 * Describes, in a query plan, a retrieval that has no measures to compute; the exporter creates
 * one when a retrieval's measure list is null or empty. The id, class simple name, partitioning
 * text and filter id are captured once at construction. Every other getter returns an empty
 * collection, an empty array, a fixed text or null. Lombok derives equality and hash code from the
 * fields.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;

/**
 * Information on a retrieval that did no work at all.
 */
@EqualsAndHashCode
public class NoOpAggregateRetrievalInfo implements IAggregateRetrievalInfo {

	private static final long serialVersionUID = 50900L;

	protected final int retrId;
	protected final String type;
	protected final String partitioning;
	protected final int filterId;

	/**
	 * Constructor.
	 *
	 * @param retrId          the id of the retrieval
	 * @param retrieval       the retrieval
	 * @param filterId        the id of the filter of the retrieval
	 */
	public NoOpAggregateRetrievalInfo(
			int retrId,
			IAggregatesRetrieval retrieval,
			int filterId) {
		this.retrId = retrId;
		// Only the simple class name is kept, so retrieval classes with the same simple name in
		// different packages print the same type.
		this.type = retrieval.getClass().getSimpleName();
		this.partitioning = retrieval.getExecutionPlan().printPartitioning();
		this.filterId = filterId;
	}

	@Override
	public void appendRetrievalDetail(int indentation, StringBuilder sb) {
		// For retrieval 3 of class Foo at indentation 0, this prints "Retrieval #3: Foo". Two
		// lines follow, indented one level deeper: the placeholder note and "Partitioning= " with
		// the stored text, each ending with a newline.
		appendRetrievalHeader(indentation, sb);
		sb.append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1)
				.append("Simple placeholder (no work done in this retrieval)")
				.append(CancellableCountedCompleterWithChildren.NEWLINE);
		CancellableCountedCompleterWithChildren.indent(sb, indentation + 1)
				.append("Partitioning= ")
				.append(this.partitioning)
				.append(CancellableCountedCompleterWithChildren.NEWLINE);
	}

	@Override
	public void appendRetrievalHeader(int indentation, StringBuilder sb) {
		// Writes no trailing newline, so a caller printing only the header must end the line
		// itself.
		CancellableCountedCompleterWithChildren.indent(sb, indentation)
				.append("Retrieval #")
				.append(this.retrId).append(": ").append(this.type);
	}

	@Override
	public void appendTiming(int indentation, StringBuilder sb) {
		// NOTHING TO PRINT
	}

	@Override
	public int getRetrievalId() {
		return this.retrId;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public String getPartitioning() {
		return this.partitioning;
	}

	@Override
	public List<IAggregateRetrievalInfo.RetrievalLocation> getLocation() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getMeasures() {
		return Collections.emptyList();
	}

	@Override
	public int getFilterId() {
		return this.filterId;
	}

	@Override
	public String getPartialProviderName() {
		return "N/A";
	}

	@Override
	public String getMeasureProvider() {
		// Unlike the other text getters, this one returns null, which callers must expect.
		return null;
	}

	@Override
	public Map<IRetrievalInfo.TimingDescription, long[]> getTimingInfo() {
		return Collections.emptyMap();
	}

	@Override
	public List<String> getUnderlyingDataNodes() {
		return Collections.emptyList();
	}

	@Override
	public int[] getResultSizes() {
		// A new empty array is made on each call.
		return new int[0];
	}

	@Override
	public String toString() {
		return String.valueOf(this.retrId);
	}
}
