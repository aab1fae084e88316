/*
 * Runs one just-in-time aggregate query for a group of per-partition primitive retrievals. All
 * members of the group share one executed flag and one array of members, so the first member to
 * flip the flag acts for the whole group. Through onExceptionalCompletion, it fails every member.
 * Through submitAsyncWork, it starts every member's timer, then either completes all members at
 * once or builds a single query from the provider base. That query receives every member's
 * completion callback through the result acceptor. After the flag is set, later calls on any
 * member do nothing.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.AJustInTimeQuery;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JITQueryResultAcceptor;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.CompletionCallback;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAsyncSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

public class JITPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval
		implements IAsyncSubTask<IInternalAggregatesRetrievalResult> {


	protected final IAggregateProviderExecutionContext executionContext;
	/**
	 * Shared by the whole group and set by the first member to submit or to fail, so the
	 * group-wide work runs only once.
	 */
	protected final AtomicBoolean executed;
	/**
	 * Members of the group; null entries are skipped by every loop in this class.
	 */
	protected final JITPrimitiveAggregatesRetrieval[] partitionRetrievals;
	protected final JustInTimeAggregateProviderVersion providerPartition;
	protected final IPartitioning queryPartitioning;

	/**
	 * Completer of this member; retrieveAggregatesAsync collects these from every non-null member
	 * for the acceptor.
	 */
	@Getter
	private final CompletionCallback<IInternalAggregatesRetrievalResult> completionCallback =
			new CompletionCallback<>(this);

	public JITPrimitiveAggregatesRetrieval(
			final ISubTask<?> parent,
			final IScopeLocation location,
			final IExecutionPlan executionPlan,
			final JustInTimeAggregateProviderVersion providerPartition,
			final IAggregateProviderExecutionContext executionContext,
			final AtomicBoolean executed,
			final JITPrimitiveAggregatesRetrieval[] allRetrievals,
			final IPartitioning queryPartitioning,
			final int partition) {
		super(parent, executionPlan, location, partition);
		// The shared flag must still be false, so every member of a group has to be built before
		// any member is submitted or failed; a later construction throws.
		if (executed.get()) {
			throw new IllegalStateException("The executed flag should be false when creating a new " +
					"JITPrimitiveAggregatesRetrieval");
		}
		this.executed = executed;
		this.partitionRetrievals = allRetrievals;
		this.executionContext = executionContext;
		this.providerPartition = providerPartition;
		this.queryPartitioning = queryPartitioning;
	}

	@Override
	public void onExceptionalCompletion(final Throwable ex) {
		// Only the member that wins the flag fails the group; if any member has already submitted,
		// this call does nothing.
		if (this.executed.compareAndSet(false, true)) {
			exceptionallyCompleteAllRetrievals(ex);
		}
	}

	@Override
	public void submitAsyncWork() {
		if (!this.executed.compareAndSet(false, true)) {
			return;
		}

		for (IPrimitiveRetrieval partitionRetrieval : this.partitionRetrievals) {
			if (partitionRetrieval != null) {
				partitionRetrieval.startElapsedTimer();
			}
		}

		// Only this member's measures are checked: with none, every member is completed directly
		// and no query is built.
		if (this.getMeasures().isEmpty()) {
			for (IAsyncSubTask<?> retrieval : this.partitionRetrievals) {
				if (retrieval != null) {
					retrieval.triggerCompletion();
				}
			}
		} else {
			retrieveAggregatesAsync();
		}
	}

	void retrieveAggregatesAsync() {
		final Span span = createJitSpanWithAttributes();

		final IScopeLocation location = getLocation();
		final IHierarchicalMapping mapping = this.getHierarchicalMapping();

		// Null entries are kept, so the completer array stays aligned index by index with
		// partitionRetrievals.
		@SuppressWarnings("unchecked")
		final CancellableCountedCompleter<IInternalAggregatesRetrievalResult>[] dependencyCompleters
				= Arrays.stream(this.partitionRetrievals)
				.map(r -> r == null ? null : r.completionCallback)
				.toArray(CancellableCountedCompleter[]::new);

		final JITQueryResultAcceptor acceptor = new JITQueryResultAcceptor(dependencyCompleters, span);

		try (final Scope ignored = span.makeCurrent()) {
			// Checked only when assertions are enabled: the location must carry no analysis-level
			// coordinates.
			assert InternalLocationUtil.hasAnalysisLevelCoordinates(location, mapping) == InternalLocationUtil.HasAnalysisLevelCoordinatesResult.NO;

			// The tracker factory is a method reference bound to this retrieval's execution plan;
			// the query's results reach the members through the acceptor, not through
			// completeResult.
			final AJustInTimeQuery query =
					this.providerPartition.getBase().createQuery(
							this,
							this.executionContext,
							this.executionPlan::spawnRetrievalResultTracker,
							this.queryPartitioning);

			query.submit(this.completionCallback, acceptor);
		} catch (Exception ex) {
			// On synchronous failure the span is ended here, because the acceptor will never
			// receive a result to end it; for the same reason the retrievals are completed here
			// (the completer running this one waits for their callbacks, a throw would be lost).
			span.setStatus(StatusCode.ERROR)
					.recordException(ex)
					.end();
			exceptionallyCompleteAllRetrievals(ex);
		}
	}


	private Span createJitSpanWithAttributes() {
		final Span span = Observability.getSpanBuilder("just-in-time query")
				.startSpan();
		Observability.decorateSpanWithOperation(span, Observability.OperationType.QUERY);
		// The measures attribute flattens the measure names of every non-null member without
		// removing duplicates, for example two members each asking for a and b give [a, b, a, b].
		span
				.setAttribute(
						"cube.name",
						this.providerPartition.getBase().getProviderCoordinate()
								.getPivotId())
				.setAttribute(
						"provider.name",
						this.providerPartition.getBase().getProviderCoordinate()
								.getProviderName())
				.setAttribute(
						AttributeKey.stringArrayKey("measures"),
						Arrays.stream(this.partitionRetrievals)
								.filter(Objects::nonNull)
								.flatMap(part -> part.getMeasures()
										.stream()
										.map(IOlapElement::getName))
								.toList());
		return span;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.providerPartition.getHierarchicalMapping();
	}

	@Override
	protected void completeResult() {
		// Nothing to do. (See JITQueryResultAcceptor)
	}

	/**
	 * Serves both a failure before submission and a synchronous failure while submitting; each
	 * non-null member receives the same throwable.
	 */
	private void exceptionallyCompleteAllRetrievals(final Throwable t) {
		for (IAsyncSubTask<?> partitionRetrieval : this.partitionRetrievals) {
			if (partitionRetrieval != null) {
				partitionRetrieval.triggerExceptionalCompletion(t);
			}
		}
	}

	/**
	 * No child retrieval feeds this one; its data comes from the query built on the provider.
	 */
	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		return Collections.emptySet();
	}
}
