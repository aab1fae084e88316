/*
 * Stands in for the database retrieval of an empty database node: it keeps that node's measures
 * but never asks the database for data. Its request is one shared constant whose condition is the
 * always-false base condition. It reports zero start and elapsed times and is left out of printed
 * plans. Its plan entry is a no-op database retrieval entry.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.INoOpSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A databaseRetrieval that should not be executed
 *
 */
public class NoOpDatabaseRetrieval extends ADatabaseRetrieval implements
		INoOpSubTask<IDatabaseRetrievalResult> {
	/**
	 * The retrieved measures in a primitive form.
	 */
	protected final IAggregatedMeasure[] measures;
	/**
	 * A condition that is always false
	 */
	protected static final ICondition ALWAYS_FALSE = BaseConditions.FALSE;
	/**
	 * Static fields initialize in textual order, so ALWAYS_FALSE must stay declared above this
	 * request or the request would be built with a null condition.
	 */
	public static final DatabasePrefetchRequest NOOP_REQUEST = new DatabasePrefetchRequest(
			"_NOOP_",
			Set.of(FieldPath.of("_NOOP_")),
			ALWAYS_FALSE
	);

	public NoOpDatabaseRetrieval(ISubTask<?> parent, int partition, ActivePivotAggregatesRetriever retriever,
			EmptyDatabaseNode node, ADatabaseRetrieval[] partRetrievals, AtomicBoolean executionFlag, AtomicBoolean stoppedFlag) {
		super(parent, partition, retriever, partRetrievals, executionFlag, stoppedFlag);
		// Copied once from the node into an array; getMeasures returns this same array on every
		// call.
		this.measures = node.getMeasures().toArray(IAggregatedMeasure[]::new);
	}

	@Override
	public DatabasePrefetchRequest getRequest() {
		return NOOP_REQUEST;
	}

	@Override
	public IAggregatedMeasure[] getMeasures() {
		return this.measures;
	}

	@Override
	protected void completeResult() throws Throwable {
		//NOTHING TO DO
	}

	@Override
	public long getStartTime() {
		return 0L;
	}

	@Override
	public long getElapsedTime() {
		return 0L;
	}

	@Override
	public void printExecutionDetails(StringBuilder sb, int indentation, long executionStartTime) {
		//no output to do
	}

	@Override
	public boolean shouldBePrinted() {
		return false;
	}

	@Override
	public IDatabaseRetrievalInfo buildRetrieval(final int id, final int filterId, final long executionStartTime) {
		// The filter id and start time are not used; the entry holds only the id and the text of
		// the false condition.
		return DatabaseRetrievalInfo.noop(id, ALWAYS_FALSE.toString());
	}
}
