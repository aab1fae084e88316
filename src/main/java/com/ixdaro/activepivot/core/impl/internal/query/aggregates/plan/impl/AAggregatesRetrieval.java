package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.ASubTask;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialExpandLocation;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProvider;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Base implementation for {@link IAggregatesRetrieval}.
 *
 */
public abstract class AAggregatesRetrieval extends ASubTask<IInternalAggregatesRetrievalResult>
		implements IAggregatesRetrieval {

	private static final Logger LOGGER = MessagesQueries.getLogger(AAggregatesRetrieval.class);

	/** Location from which to aggregate the measures */
	protected final IScopeLocation location;
	/** This task's execution plan */
	protected final IExecutionPlan executionPlan;
	/** The partition of this retrieval */
	@Getter
	protected final int partition;

	/** Time at which the measure computation started. 0 if it has not started yet. */
	protected long startTime;
	/** Computation elapsed time in nanoseconds (0 if it has not ended yet) */
	protected long elapsedTime;

	/** The code to signal that the result size number is unknown */
	public static final int DEFAULT_RESULT_SIZE = -1;
	/**
	 * Future of the result size.
	 */
	protected Future<Integer> resultSize = CompletableFuture.completedFuture(DEFAULT_RESULT_SIZE);

	/**
	 * A flag indicating if this aggregate retrieval performed any work before the
	 * &quot;complete&quot; method was called.<br>
	 * That is to say before the results of this task were completely computed.
	 */
	protected volatile boolean hasDoneWork = true;

	/**
	 * All the children that contributed completely or partially to the result of this retrieval, lazily collected.
	 */
	protected volatile Set<IAggregatesRetrieval> contributingChildren = null;

	/**
	 * Whether this result must be discarded in most of cases. This flag can be disabled by calling the method
	 * {@link #disableDiscarding()}.
	 */
	private boolean toDiscard = true;

	/** Whether this is a top level retrieval */
	@Getter
	protected final boolean isTopLevel;

	/**
	 * Constructor.
	 *
	 * @param parentRetrieval the parent task
	 * @param location the location from which to compute this
	 */
	protected AAggregatesRetrieval(final ISubTask<?> parentRetrieval, final IExecutionPlan executionPlan, final IScopeLocation location, final int partition) {
		// The task hangs off the root of its parent, so a parent with no root parent leaves this
		// without one and fails right after.
		super(parentRetrieval.getRootParent());
		if (this.rootParent == null) {
			throw new IllegalStateException(this + " must have a root parent.");
		}
		// A retrieval is top level only when its direct parent is the root itself.
		this.isTopLevel = this.rootParent == parentRetrieval;
		this.executionPlan = executionPlan;
		this.location = location;
		this.partition = partition;
		// This assert runs after parentRetrieval was already dereferenced, so a null parent fails
		// earlier with a NullPointerException.
		assert parentRetrieval != null : " If root parent is not null, parent cannot be null! " + this.rootParent;
		addParentRetrieval(parentRetrieval);
	}

	@Override
	public void addParentRetrieval(final ISubTask<?> parentRetrieval) {
		// The root parent is never linked as a regular parent, so links only exist between
		// intermediate tasks.
		if (parentRetrieval == this.rootParent) {
			return;
		}
		this.addParent(parentRetrieval);
		parentRetrieval.addChild(this);
	}

	/**
	 * Returns an empty result instance.
	 *
	 * @return an {@link IInternalAggregatesRetrievalResult} of the proper implementation and empty content
	 */
	protected IInternalAggregatesRetrievalResult getEmptyResult() {
		// Primitive retrievals need an empty result shaped for their location and measures; others
		// share one constant empty instance.
		if (isPrimitiveRetrieval()) {
			return RetrievalResultHolder.createEmptyResult(
					this.executionPlan,
					getLocation(),
					getMeasures());
		} else {
			return (IInternalAggregatesRetrievalResult) RetrievalResultHolder.EMPTY_RESULT;
		}
	}

	@Override
	public ICubeFilter getFilter() {
		// Without an execution plan the retrieval is treated as unfiltered.
		return this.executionPlan == null ? CubeFilter.NO_FILTER : executionPlan.getFilter();
	}

	/**
	 * Completes the task.
	 *
	 * @throws Throwable if an {@link Throwable} is thrown during the execution of the task
	 */
	@Override
	public void complete() throws Throwable {
		// The result must be complete before its size is computed, and the size task must be
		// started before children are discarded so discardResult can wait on it.
		completeResult();
		computeResultSize();
		safelyDiscardChildren();
	}

	protected void computeResultSize() {
		// When sizes are not needed, resultSize keeps its completed default of -1 and
		// getResultSize returns at once.
		if (this.executionPlan.getRetriever().needsResultSizes()) {
			// Measure names are gathered now, on the calling thread, so the size task does not
			// read the measure set later.
			final List<String> measuresAsString = getMeasures()
					.stream()
					.map(IOlapElement::getName)
					.collect(Collectors.toList());
			Callable<Integer> resultSizeTask = () -> IIterableAggregatesRetrievalResult.computeSize(this.getResult(),
					measuresAsString);

			// Forking inside a fork-join pool lets a worker of that pool run the task; outside
			// one, the shared pool is used instead.
			if (ForkJoinTask.inForkJoinPool()) {
				this.resultSize = ForkJoinTask.adapt(resultSizeTask).fork();
			} else {
				this.resultSize = AtotiPools.commonPool().submit(resultSizeTask);
			}
		}
	}

	/**
	 * Completes the result of the task.
	 *
	 * @throws Throwable if an {@link Throwable} is thrown during the execution of the task
	 */
	protected abstract void completeResult() throws Throwable;

	/**
	 * Starts a timer to compute the elapsed time.
	 *
	 * @throws IllegalStateException if this method is already conducted
	 */
	@Override
	public void startElapsedTimer() {
		// A start time of 0 means "not started", which is why nanoTime's 0 is mapped to 1 below.
		if (this.startTime != 0L) {
			throw new IllegalStateException("The elapsed timer can only be started once");
		}
		final long currentTime = System.nanoTime();

		// Set 1 as start time if 0 is returned by nanoTime (unlikely)
		this.startTime = currentTime != 0L ? currentTime : 1L;
	}

	/**
	 * Stops the elapsed timer for this task.
	 *
	 * @throws IllegalStateException if this method is conducted without starting the timer
	 */
	protected void stopElapsedTimer() {
		// Stopping requires a prior start; the elapsed time is the raw nanoTime difference.
		if (this.startTime == 0L) {
			throw new IllegalStateException("The elapsed timer has not been started");
		}
		setElapsedTime(System.nanoTime() - this.startTime);
	}

	/**
	 * Sets the elapsed time for this task.
	 *
	 * @param elapsedTime the elapsed time to set in nanoseconds
	 */
	protected void setElapsedTime(final long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	@Override
	public long getElapsedTime() {
		return this.elapsedTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void safelyDiscardChildren() {
		// Children learn which of their measures this task depended on so each can release only
		// those dependencies.
		final Collection<IAggregatesRetrievalDescription> requestedMeasures = getMeasureDependencies();
		StreamUtil.filter(getChildren().stream(), IRetrieval.class)
				.forEach(c -> c.discardResult(requestedMeasures, true));
	}

	@Override
	public int getResultSize() {
		// Blocks until the size task ends; any failure is logged and reported as -1 rather than
		// propagated.
		try {
			return resultSize.get();
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				// The interrupt flag is restored so callers up the stack still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			LOGGER.severe(() -> "Unexpected error during computation of the result size: " + e);
			return DEFAULT_RESULT_SIZE;
		}
	}

	@Override
	public void removeParentRetrieval(final ISubTask<?> parentRetrieval) {
		// A task left with children but no parents would be unreachable from the graph, so that
		// state is rejected.
		if (doRemoveParentRetrieval(parentRetrieval)) {
			if (!getChildren().isEmpty()) {
				throw new IllegalStateException(
						"It is not allowed to have a retrieval with children and without parents");
			}
		}
	}

	/**
	 * Really removes the parent retrieval from this task parents. If no parents are left, the task is removed from
	 * the root parent.
	 *
	 * @return true if no parent is left, false otherwise
	 */
	protected boolean doRemoveParentRetrieval(final ISubTask<?> parentRetrieval) {
		// The link is removed on both sides so parent and child stay consistent.
		removeParent(parentRetrieval);

		parentRetrieval.removeChild(this);

		// If there is no parent left, remove the task from the root parent
		if (getParents().isEmpty()) {
			this.rootParent.removeChild(this);
			return true;
		}
		return false;
	}

	@Override
	public IScopeLocation getLocation() {
		return this.location;
	}

	@Override
	public IInternalAggregatesRetrievalResult getRawResult() {
		// Results are stored under the location in the global provider's mapping, so a
		// partial-provider location is translated first.
		final ILocation adaptedLocation = adaptLocationToGlobalProvider();
		return executionPlan.readPartitionedResults(adaptedLocation, partition);
	}

	@Override
	public void discardResult(final Collection<IAggregatesRetrievalDescription> requestedMeasures, boolean throwOnNullResult) {
		// Wait for the result size computation to end
		try {
			// Discarding while the size task still reads the result would race with it, so this
			// waits first.
			this.resultSize.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new IxdaRoRuntimeException("An unexpected error happened during result size computation of " + this + ".", e);
		}

		final ILocation adaptedLocation = adaptLocationToGlobalProvider();
		int adaptedLocationId = executionPlan.getLocationId(adaptedLocation);

		// Only dependencies aimed at this exact location id and filter, and naming one of this
		// task's measures, count; duplicates are collapsed so each measure is decremented once.
		final Collection<IMeasureMember> validMeasures = requestedMeasures.stream()
				.filter(retrievalEntry -> adaptedLocationId == executionPlan.getLocationId(retrievalEntry.getLocation()))
				.filter(retrievalEntry -> getFilter().equals(retrievalEntry.getFilter()))
				.flatMap(retrievalEntry -> retrievalEntry.getMeasures().stream())
				.filter(measure -> getMeasures().contains(measure))
				.distinct()
				.collect(Collectors.toList());

		ExecutionPlan plan = (ExecutionPlan) getExecutionPlan();
		AtomicReference<IInternalAggregatesRetrievalResult> result = plan.getResultHolder(adaptedLocation).results[partition];

		// A missing result is an error only when discarding is enabled and the caller asked for
		// the check.
		final boolean nullResult = null == result.get();
		final boolean shouldThrowOnNullResult = throwOnNullResult && FeatureFlagUtils.Features.DISABLE_AGGREGATE_RESULTS_DISCARD.isDisabled();
		if (nullResult && shouldThrowOnNullResult) {
			throw new IllegalStateException("Can't discard the result of a non-computed retrieval.");
		}
		// The result is kept if discarding was disabled on this task or globally; counters are
		// still decremented either way.
		final boolean shouldKeepResult = !toDiscard || FeatureFlagUtils.Features.DISABLE_AGGREGATE_RESULTS_DISCARD.isEnabled();

		if (nullResult || shouldKeepResult) {
			plan.decrementDependencyInHolder(validMeasures, adaptedLocation, getPartition());
		} else {
			plan.decrementDependencyInHolderAndDiscard(validMeasures, adaptedLocation, getPartition());
		}
	}

	protected ILocation adaptLocationToGlobalProvider() {
		// Same mapping instance means the location is already global; otherwise the partial
		// provider whose delegate shares its mapping supplies the translation, and none matching
		// throws.
		if (location.getHierarchicalMapping() == executionPlan.getHierarchicalMapping()) {
			return location;
		} else {
			final int[] globalToPartialMapping = getExecutionPlan().getRetriever()
					.getPartialProviders()
					.keySet()
					.stream()
					.filter(provider -> provider.getDelegate().getHierarchicalMapping().equals(location.getHierarchicalMapping()))
					.map(IPartialProvider::getGlobalToPartialMapping)
					.findFirst()
					.orElseThrow();

			return new PartialExpandLocation(location, globalToPartialMapping);
		}
	}

	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		return getRawResult();
	}

	/**
	 * Final together with equals so subclasses cannot break identity semantics; equal tasks are
	 * the same object, so the hash stays consistent.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
		result = prime * result + ((getMeasures() == null) ? 0 : getMeasures().hashCode());
		result = prime * result + this.partition;
		result = prime * result + ((executionPlan.getPartitioning() == null) ? 0 : executionPlan.getPartitioning().hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		// Identity equality: two retrievals with the same location and measures are still distinct
		// tasks.
		return this == obj;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
				.append(" [")
				.append("partitioning=")
				.append(executionPlan.printPartitioning())
				.append(", partitionId=")
				.append(this.partition)
				.append(", measures=")
				.append(getMeasures())
				.append(", location=");
		LocationUtil.printLocation(builder, getLocation(), getLocation().getHierarchicalMapping());
		builder.append(", filter=").append(getFilter()).append("]");
		return builder.toString();
	}

	@Override
	public IAggregateRetrievalInfo buildRetrieval(final int id, final int filterId, final long executionStartTime) {
		return AggregateRetrievalInfo.buildRetrievalInfo(
				this,
				id,
				filterId,
				executionStartTime);
	}

	@Override
	public void printExecutionDetails(final StringBuilder sb, final int indentation, final long executionStartTime) {
		final IAggregatesRetrieval[] siblings = this.executionPlan.getSiblings(this);

		if (siblings != null) {
			ExecutionGraphPrinter.printTimingDetails(
					siblings,
					sb,
					indentation,
					executionStartTime);
		}
	}

	@Override
	public boolean shouldBePrinted() {
		// Tasks that did no work, or whose size is unknown (-1), are left out of the printed
		// execution details.
		return this.hasDoneWork && getResultSize() != -1;
	}

	@Override
	public Collection<IAggregatesRetrieval> getSubtaskRetrievals() {
		return collectSubtaskRetrievals(this, this::handleNonRetrievalSubTask);
	}

	@Override
	public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
		Set<IRetrieval> childrenRetrieval = new HashSet<>();
		for (ISubTask<?> child : getChildren()) {
			if (child instanceof IRetrieval retrieval) {
				childrenRetrieval.add(retrieval);
			}
		}
		return childrenRetrieval;
	}

	protected void handleNonRetrievalSubTask(final ISubTask<?> subTask) {
		LOGGER.warning("getSubtaskRetrievals() called on " + this + " which has a non " + IAggregatesRetrieval.class.getSimpleName() + " subtask :" + subTask);
	}

	@Override
	public IExecutionPlan getExecutionPlan() {
		return this.executionPlan;
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		Set<IAggregatesRetrieval> childrenRetrieval;
		// Read once into a local so a concurrent reset is not seen between test and return; two
		// racing threads may both compute, and the last write wins.
		if ((childrenRetrieval = this.contributingChildren) == null) {
			Set<IAggregatesRetrieval> subtaskRetrievals = IAggregatesRetrieval.collectContributingChildren(this);
			this.contributingChildren = subtaskRetrievals;
			childrenRetrieval = subtaskRetrievals;
		}
		return childrenRetrieval;
	}

	@Override
	public void disableDiscarding() {
		this.toDiscard = false;
	}

	/**
	 * Collects and return the {@link IAggregatesRetrieval} direct subtasks of the given one.
	 *
	 * @param nonRetrievalHandler the handler to delegate subtask that do not implements {@link IAggregatesRetrieval}
	 *                interface.
	 * @return direct {@link IAggregatesRetrieval} subtasks
	 */
	public static Collection<IAggregatesRetrieval> collectSubtaskRetrievals(final ISubTask<?> retrieval,
			final Consumer<ISubTask<?>> nonRetrievalHandler) {

		// Only direct children are inspected; non-retrieval subtasks go to the handler instead of
		// the result.
		final Collection<ISubTask<?>> subTasks = retrieval.getChildren();
		final Collection<IAggregatesRetrieval> result = new ArrayList<>(subTasks.size());
		for (final ISubTask<?> child : subTasks) {
			if (child instanceof IAggregatesRetrieval) {
				result.add((IAggregatesRetrieval) child);
			} else {
				nonRetrievalHandler.accept(child);
			}
		}
		return result;
	}
}
