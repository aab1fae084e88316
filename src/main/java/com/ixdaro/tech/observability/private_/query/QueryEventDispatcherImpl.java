/*
 * Feeds query events to every registered IQueryEventHandler through the asynchronous queue of
 * AEventDispatcher, on its single daemon dispatch thread.
 */
package com.ixdaro.tech.observability.private_.query;

import com.ixdaro.tech.observability.internal.query.IQueryEvent;
import com.ixdaro.tech.observability.internal.query.IQueryEventHandler;
import com.ixdaro.tech.observability.private_.AEventDispatcher;

/**
 * Query event dispatcher.
 */
public class QueryEventDispatcherImpl
	extends AEventDispatcher<IQueryEvent, IQueryEventHandler> {

	public QueryEventDispatcherImpl() {
		super("activepivot-query-event-dispatcher");
	}

	@Override
	protected boolean isInterestedIn(IQueryEvent event) {
		// Accepting every event means only an empty handler set keeps an event out of the queue.
		return true;
	}

	@Override
	protected void dispatchToHandler(IQueryEventHandler handler, IQueryEvent event) {
		handler.handle(event);
	}
}
