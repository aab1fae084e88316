package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesRetrievalDefinition;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APostProcessedRetrieval;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMissedPrefetchBehavior;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.PostProcessorEvaluationException;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPostProcessedRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.InefficientPrefetchException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Specific implementation for post processed aggregate retrieval done through an {@link IPostProcessor}.
 */
public class PostProcessedAggregatesRetrieval extends APostProcessedRetrieval implements IPostProcessedRetrieval {

	/** Underlying aggregate retriever. */
	protected final ActivePivotAggregatesRetriever retriever;
	/** The behavior to adopt in case a prefetch is missed at evaluation. */
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;

	/**
	 * Prefetch requests, by name of the {@link IPrefetcher prefetcher} that issued them. <br>
	 * {@link #getPrefetchRequests(String)} returns null for a prefetcher without requests.
	 */
	protected final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequests = new HashMap<>();

	/** Constructor. */
	public PostProcessedAggregatesRetrieval(
			final ISubTask<?> parent,
			final ExecutionPlan executionPlan,
			final IScopeLocation location,
			final int partition,
			final IPostProcessedMeasure measure,
			final IPostProcessor postProcessor,
			final ActivePivotAggregatesRetriever retriever,
			final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior) {
		// Initialize task
		super(parent, executionPlan, location, partition, measure, postProcessor);
		this.retriever = retriever;
		this.missedPrefetchBehavior = missedPrefetchBehavior;
	}

	/**
	 * Sets prefetch requests about this post-processed measure. The {@code prefetchRequests} {@link Collection} is
	 * not defensively copied, and must not be modified afterward.
	 *
	 * @param prefetcherName the name of the {@link IPostProcessor post-processor}'s {@link IPrefetcher prefetcher}
	 *        from which the requests are issued
	 * @param prefetchRequests the requests of this prefetcher
	 *
	 * @throws IllegalArgumentException if another {@link #addPrefetchRequests(String, Collection)} has previously
	 *         been called with the same given {@code prefetcherName}
	 */
	public void addPrefetchRequests(String prefetcherName,
			Collection<? extends IPrefetchRequest<?>> prefetchRequests) {
		// Prefetchers are keyed by name, so a second prefetcher with the same name would silently
		// replace the first one's requests; the message lists every prefetcher sharing that name.
		if (this.prefetchRequests.containsKey(prefetcherName)) {
			throw new IllegalArgumentException(
					"There are at least two prefetchers named " + prefetcherName
					+ " for post-processor " + this.postProcessor.getName() + ": "
					+ this.postProcessor.getPrefetchers().stream()
							.filter(p -> Objects.equals(prefetcherName, p.getName()))
							.collect(Collectors.toList()));
		}
		// The collection is stored as given, so later changes by the caller show up in
		// getMeasureDependencies and getPrefetchRequests.
		this.prefetchRequests.put(prefetcherName, prefetchRequests);
	}

	/** Sets all prefetch requests made by this retrieval for all the {@link IPostProcessor post-processors}. */
	@Override
	public void addPrefetchRequests(Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequests) {
		// Only meant to run once on an empty map; with assertions off, putAll overwrites entries
		// with matching names and keeps the others.
		assert this.prefetchRequests.isEmpty();
		this.prefetchRequests.putAll(prefetchRequests);
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Every prefetch request becomes one retrieval description; requests with equal location,
		// filter and measures collapse into one element of the set. No requests gives an empty
		// set.
		return this.prefetchRequests.values()
				.stream()
				.flatMap(Collection::stream)
				.map(request -> new AggregatesRetrievalDefinition(
						request.getLocation(),
						request.getFilter(),
						request.getMeasures()))
				.collect(Collectors.toSet());
	}

	/**
	 * Computes this retrieval.
	 *
	 * @return The written result
	 * @throws InefficientPrefetchException if the post-processor needs a retrieval that is not already
	 *         in the prefetch result
	 * @throws PostProcessorEvaluationException if an exception thrown by the post-processor is not an
	 *         {@link InefficientPrefetchException}
	 */
	public IInternalAggregatesRetrievalResult evaluate() throws IxdaRoException {
		// The fence is taken before the context is switched and released last in the finally
		// block, so it covers the whole evaluation including the context restore.
		final Object fence = acquireFence();
		// The previous context snapshot is kept so the finally block can put it back even when the
		// post-processor throws.
		final IContextSnapshot oldContext = this.retriever.ensureContext();
		// The retrieval's filter is pushed into the cube context before the post-processor runs,
		// so the retrievals it triggers see this filter rather than the caller's.
		CubeFilter.setInContext(this.retriever.getActivePivot().getContext(), this.getFilter());
		try {
			final AdvancedAggregatesRetriever newRetriever = new AdvancedAggregatesRetriever(
					this,
					this.executionPlan.getMeasuresProvider());
			this.getPostProcessor().compute(this.getLocation(), newRetriever);
			return newRetriever.getWriter().complete();
		} catch (final Throwable t) {
			// These two types are rethrown unchanged: an InefficientPrefetchException must reach
			// the caller as such, and a PostProcessorEvaluationException is not wrapped a second
			// time.
			if (t instanceof InefficientPrefetchException || t instanceof PostProcessorEvaluationException) {
				throw t;
			} else {
				// Any other throwable, errors included, is wrapped with the measure name and
				// location to show which evaluation failed.
				throw new PostProcessorEvaluationException(
						t,
						"An exception occurred during evaluation of post-processed measure {0} on location {1}",
						this.measure.getName(),
						this.location);
			}
		} finally {
			this.retriever.restoreContext(oldContext);
			releaseFence(fence);
		}
	}

	/**
	 * Returns the prefetch requests made by the {@link IPrefetcher prefetcher} of the given name.
	 *
	 * @param prefetcherName the name of a prefetcher used in the post-processor
	 *
	 * @return All locations and measures requested for this prefetcher
	 */
	@Nullable
	public Collection<? extends IPrefetchRequest<?>> getPrefetchRequests(String prefetcherName) {
		// Null when the named prefetcher was never registered, not an empty collection.
		return prefetchRequests.get(prefetcherName);
	}

	/**
	 * Returns the behavior to adopt in case a prefetch request was missed during the
	 * {@link IPostProcessor} evaluation, and a retrieval is performed instead.
	 *
	 * @return the missed prefetch behavior
	 */
	public IMissedPrefetchBehavior.Behavior getMissedPrefetchBehavior() {
		return this.missedPrefetchBehavior;
	}

	/**
	 * The writer is created for this retrieval's partition, matching the partition used by the
	 * underlying retrievals below.
	 */
	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
		return this.executionPlan.createPostProcessedResultWriter(this, this.partition);
	}

	public IInternalAggregatesRetrievalResult getUnderlyingResult(
			final IAggregatesRetrievalDescription retrievalDesc,
			final List<IMeasureMember> missingMeasures) {
		// Retrieves on this retrieval's partition with the plan's measures provider and
		// partitioning; missingMeasures is handed to the retriever, which may fill it with the
		// measures it could not serve.
		return this.retriever.getResult(
				retrievalDesc.getLocation(),
				retrievalDesc.getMeasures(),
				retrievalDesc.getFilter(),
				this.executionPlan.getMeasuresProvider(),
				this.executionPlan.getPartitioning(),
				this.partition,
				missingMeasures);
	}

	/**
	 * Same as getUnderlyingResult for several descriptions at once; missingRetrievals is handed to
	 * the retriever for the descriptions not found.
	 */
	public ScopedAggregatesRetrievalResult getUnderlyingResults(
			final Collection<? extends IAggregatesRetrievalDescription> retrievalDescs,
			final List<IAggregatesRetrievalDescription> missingRetrievals) {
		return this.retriever.getScopedResults(
				retrievalDescs,
				this.executionPlan.getMeasuresProvider(),
				this.executionPlan.getPartitioning(),
				this.partition,
				missingRetrievals);
	}

	/**
	 * Meant to be called with a result and list produced by getUnderlyingResults, on the same
	 * partition.
	 */
	public void performMissingRetrievals(
			final ScopedAggregatesRetrievalResult resultWithMissingRetrievals,
			final List<IAggregatesRetrievalDescription> missingRetrievals) {
		this.retriever.performMissingRetrievals(
				resultWithMissingRetrievals,
				missingRetrievals,
				this.executionPlan.getMeasuresProvider(),
				this.executionPlan.getPartitioning(),
				this.partition);
	}

	/**
	 * Sequentially completes the subtask result.
	 */
	@Override
	protected void completeResult() throws Throwable {
		// The timer spans only evaluate; if it throws, stopElapsedTimer and setRawResult are
		// skipped and the throwable goes to the caller.
		startElapsedTimer();
		final IInternalAggregatesRetrievalResult result = this.evaluate();
		stopElapsedTimer();
		setRawResult(result);
	}
}
