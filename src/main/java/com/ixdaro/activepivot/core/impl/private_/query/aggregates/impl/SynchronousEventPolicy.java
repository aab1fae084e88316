/*
 * Hands stream events and resets to the engine on the calling thread; both consume methods lock
 * this policy, so one event or reset runs at a time, and setEngine must run before the first
 * event.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.realtime.IResettingEvent;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 *  Policy of default engine where events are handled synchronously
 */
public class SynchronousEventPolicy implements AAggregatesContinuousQueryEngine.IEventPolicy {

	private AAggregatesContinuousQueryEngine aggregationEngine;

	@Override
	public void setEngine(AAggregatesContinuousQueryEngine engine) {
		this.aggregationEngine = engine;
	}

	@Override
	public synchronized boolean consumeResetEvent(
		final IStream<?> stream,
		final IResettingEvent event,
		final IEpoch epoch) {
		this.aggregationEngine.reset(event.shouldReset());
		return true;
	}

	@Override
	public synchronized <EventT> boolean consumeEvent(
		final IStream<EventT> stream,
		final EventT event,
		final IEpoch epoch) {
		// A null epoch still reaches doOnEvent; shadow epochs are reported as consumed without the
		// engine seeing them.
		if (epoch != null && epoch.isShadow()) {
			// Ignore events sent to shadow epochs.
			return true;
		}
		return this.aggregationEngine.doOnEvent(stream, event, epoch);
	}

}
