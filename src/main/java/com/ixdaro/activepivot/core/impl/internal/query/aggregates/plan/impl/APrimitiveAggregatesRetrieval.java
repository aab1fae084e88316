/*
 * Keeps the measure set of a retrieval that computes directly rather than through post-processors,
 * and stores its outcome in the execution plan's partitioned result table under this retrieval's
 * partition. The set starts empty and grows through addMeasures. setRawResult writes either the
 * given result or an empty one, and getFullResult reads that slot back through the inherited
 * getRawResult.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base implementation for {@link IPrimitiveRetrieval}.
 *
 */
public abstract class APrimitiveAggregatesRetrieval extends AAggregatesRetrieval implements IPrimitiveRetrieval {

	/** Measures to compute */
	protected final Set<IMeasureMember> measures;

	/**
	 * Constructor.
	 *
	 * @param parentRetrieval the parent task
	 * @param executionPlan the execution plan of this task
	 * @param location the location from which to compute this
	 */
	protected APrimitiveAggregatesRetrieval(final ISubTask<?> parentRetrieval, final IExecutionPlan executionPlan, final IScopeLocation location, final int partition) {
		super(parentRetrieval, executionPlan, location, partition);
		// A hash set drops duplicates, so addMeasures returns false when every given measure is
		// already present.
		this.measures = new HashSet<>();
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return this.measures;
	}

	@Override
	public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
		return this.measures.addAll(measures);
	}

	@Override
	public void clearMeasures() {
		this.measures.clear();
	}

	@Override
	public IInternalAggregatesRetrievalResult getFullResult() {
		return getRawResult();
	}

	@Override
	public void setRawResult(final IInternalAggregatesRetrievalResult result) {
		// The same translation is used by getRawResult and discardResult, so writes and reads hit
		// the same slot.
		final ILocation adaptedLocation = adaptLocationToGlobalProvider();
		if (result != null) {
			// Requires startElapsedTimer to have run first, otherwise this throws
			// IllegalStateException.
			stopElapsedTimer();
			executionPlan.writePartitionedResults(adaptedLocation, partition, result);
		} else {
			// A null result means no work was done: hasDoneWork turns false, so shouldBePrinted
			// returns false.
			setElapsedTime(0);
			hasDoneWork = false;
			// An empty result is still stored so readers and discardResult never find a null slot.
			executionPlan.writePartitionedResults(adaptedLocation, partition, getEmptyResult());
		}
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Without dependencies, safelyDiscardChildren hands an empty collection to each child
		// retrieval.
		return Collections.emptySet();
	}
}
