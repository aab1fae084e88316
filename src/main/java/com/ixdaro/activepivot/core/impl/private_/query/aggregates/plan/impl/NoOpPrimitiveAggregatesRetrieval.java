package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.RetrievalResultHolder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.INoOpSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * A primitive aggregates retrieval which does nothing. Its result is always empty and is written to the
 * execution plan as soon as the retrieval is created or its measures change.
 */
public class NoOpPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval
		implements INoOpSubTask<IInternalAggregatesRetrievalResult> {

	/** The hierarchical mapping of this retrieval. */
	protected final IHierarchicalMapping mapping;

	/**
	 * Creates a new primitive retrieval which result is already given
	 *
	 * @param parent        The parent sub task
	 * @param location      The location of the retrieval
	 * @param executionPlan The execution plan
	 * @param partitionId   The index of the partition this retrieval is about
	 * @param mapping The hierarchical mapping of this retrieval
	 */
	public NoOpPrimitiveAggregatesRetrieval(
			final ISubTask<?> parent,
			final IScopeLocation location,
			final IExecutionPlan executionPlan,
			final int partitionId,
			final IHierarchicalMapping mapping) {
		// The parent constructor runs first, so getLocation() and measures below already hold the
		// values given here.
		super(parent, executionPlan, location, partitionId);
		this.mapping = mapping;
		// A NoOp must be the first writer of its result slot; finding a result already there means
		// two retrievals were planned for the same location and partition.
		if (executionPlan.readPartitionedResults(location, partitionId) != null) {
			throw new IllegalStateException(
					"Planning a new NoOp with a result already in the holder... hmmm");
		}

		// Create and save the result, which is always empty.
		executionPlan.writePartitionedResults(
				this.getLocation(),
				partitionId,
				RetrievalResultHolder.createEmptyResult(
						this.executionPlan,
						this.getLocation(),
						this.measures));
	}

	@Override
	public boolean addMeasures(final Collection<? extends IMeasureMember> measuresToAdd) {
		// The empty result is rewritten only when the measure set really changed, so the stored
		// result always lists exactly the current measures.
		if (super.addMeasures(measuresToAdd)) {
			// Result needs to be updated
			this.executionPlan.writePartitionedResults(
					this.getLocation(),
					this.partition,
					RetrievalResultHolder.createEmptyResult(
							this.executionPlan,
							this.getLocation(),
							this.getMeasures()));
			return true;
		}
		return false;

	}

	@Override
	public void clearMeasures() {
		// The stored empty result must then be replaced, or it would still carry the measures that
		// were just removed.
		super.clearMeasures();

		//Update result
		this.executionPlan.writePartitionedResults(
				this.getLocation(),
				this.partition,
				RetrievalResultHolder.createEmptyResult(this.executionPlan,
						this.getLocation(),
						this.measures));
	}

	@Override
	protected void completeResult() throws Throwable {
		// A NoOp has no children to wait for, so reaching this method means the plan wired it as a
		// dependent of another task.
		throw new IllegalStateException(
				"NoOp Primitive Retrievals should not be called on completion" + "of another task.");
	}

	@Override
	public void complete() {
		// There is no work to do; the timer is started and stopped at once so timing reports still
		// show an entry for this retrieval.
		this.startElapsedTimer();
		super.stopElapsedTimer();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.mapping;
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// A NoOp reads no other retrieval, so nothing contributes to its result.
		return Collections.emptySet();
	}

	@Override
	public IAggregatesRetrieval getRetrievalToPrint() {
		// Print the first non-null sibling that is not a NoOp retrieval, or this one if there is none.
		final IAggregatesRetrieval[] siblings = this.executionPlan.getSiblings(this);

		for (IAggregatesRetrieval retrieval : siblings) {
			// Null slots and other NoOps are skipped, since a sibling that does real work is more
			// useful in a printed plan.
			if (retrieval != null && !(retrieval instanceof NoOpPrimitiveAggregatesRetrieval)) {
				return retrieval;
			}
		}
		// When every sibling is null or a NoOp, this retrieval stands for the group.
		return this;
	}
}
