package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * @param joinMeasure the root native measure which contains this join
 * @param prefetchLocation the location of the prefetch child
 * @param primitiveProcedures The aggregations to perform directly on primitive measure children
 * @param postProcessedProcedures The aggregations to perform on Joins, the primitive measure
 *     children of which belong to another database store
 * @param standardMeasures The measures calculated during the post processing steps of this join.
 */
public record AggregationNodeParts(
		IJoinMeasure joinMeasure,
		IScopeLocation prefetchLocation,
		Collection<IAnalysisAggregationProcedure<?>> primitiveProcedures,
		Collection<IAnalysisAggregationProcedure<?>> postProcessedProcedures,
		List<IMeasureMember> standardMeasures) {

	/**
	 * Primitive procedures are always passed to the action before post-processed ones.
	 */
	public void forEachProcedure(final Consumer<IAnalysisAggregationProcedure<?>> action) {
		primitiveProcedures().forEach(action);
		postProcessedProcedures().forEach(action);
	}

	/**
	 * True if at least one of the two procedure collections is non-empty; the standard measures
	 * are not taken into account.
	 */
	public boolean hasAggregationProcedures() {
		return !primitiveProcedures().isEmpty() || !postProcessedProcedures().isEmpty();
	}
}
