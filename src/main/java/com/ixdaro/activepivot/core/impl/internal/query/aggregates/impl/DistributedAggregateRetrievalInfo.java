package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.AggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalInfo;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Class providing information on an elementary retrieval of an aggregate, together with the data
 * nodes it was dispatched to.
 */
@EqualsAndHashCode(callSuper = true)
public class DistributedAggregateRetrievalInfo extends AggregateRetrievalInfo {

	/** Serial version UID. */
	static final long serialVersionUID = 60100L;

	/** The list of the data nodes used for this retrieval. */
	protected final List<String> underlyingDataNodes;

	/** Information on the horizontal dispatching of the query. */
	@Getter
	protected final transient QueryDispatchingInfo horizontalDispatching;


	/**
	 * Constructor from a single {@link QueryDispatchingInfo}.
	 *
	 * @param retrId - Retrieval Id.
	 * @param retrieval - Retrieval definition.
	 * @param filterId - the Id of the filter of the retrieval.
	 * @param timingInfo - array of durations for each step of the retrieval
	 * @param clusterMembers - The list of data node IDs targeted by the query
	 * @param dispatchingInfo the horizontal dispatching information
	 */
	public DistributedAggregateRetrievalInfo(int retrId, IAggregatesRetrieval retrieval, int filterId,
			Map<IRetrievalInfo.TimingDescription, long[]> timingInfo, List<String> clusterMembers, QueryDispatchingInfo dispatchingInfo) {
		super(retrId, retrieval, filterId, timingInfo);
		this.underlyingDataNodes = clusterMembers;
		this.horizontalDispatching = dispatchingInfo;
	}

	/**
	 * Appends the retrieval information, including the filter and measure description, to the specified string builder.
	 *
	 * @param indentation indentation to apply.
	 * @param sb string builder.
	 */
	@Override
	public void appendRetrievalDetail(int indentation, StringBuilder sb) {
		super.appendRetrievalDetail(indentation, sb);
		// Dispatching info is transient and is null after deserialization, in which case it is skipped.
		if (this.horizontalDispatching != null && !this.horizontalDispatching.isEmpty()) {
			CancellableCountedCompleterWithChildren.indent(sb, indentation + 1)
					.append("Horizontal dispatching= ")
					.append(this.horizontalDispatching)
					.append(CancellableCountedCompleterWithChildren.NEWLINE);
		}
	}

	/**
	 * Appends the retrieval timing information to the specified string builder.
	 *
	 * @param indentation indentation to apply.
	 * @param sb string builder.
	 */
	@Override
	public void appendTiming(int indentation, StringBuilder sb) {
		Map<IRetrievalInfo.TimingDescription, long[]> timingInfo = getTimingInfo();
		if (timingInfo != null) {
			// Output follows the map's key iteration order, so the layout depends on the map type
			// passed in.
			timingInfo.keySet().stream()
					.forEachOrdered(k -> {
						// Adding data nodes on their own line before the timing of the third step
						if (k.ordinal() == 2) {
							CancellableCountedCompleterWithChildren.indent(sb, indentation).append("Members= ").append(this.underlyingDataNodes).append(CancellableCountedCompleterWithChildren.NEWLINE);
						}
						CancellableCountedCompleterWithChildren.indent(sb, indentation).append(k).append(Arrays.toString(timingInfo.get(k))).append(CancellableCountedCompleterWithChildren.NEWLINE);
					});
		}
	}

	@Override
	public List<String> getUnderlyingDataNodes() {
		return this.underlyingDataNodes;
	}
}
