/*
 * Static facade over one shared QueryEventDispatcherImpl. Every method forwards to the same
 * INSTANCE, so a handler added here stays registered for the whole process until it is removed or
 * cleared.
 */
package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.observability.internal.IEventDispatcher;
import com.ixdaro.tech.observability.private_.query.QueryEventDispatcherImpl;

import java.util.function.Supplier;

public class QueryEventDispatcher {

	private QueryEventDispatcher() {}

	private static final IEventDispatcher<IQueryEvent, IQueryEventHandler> INSTANCE =
			new QueryEventDispatcherImpl();

	public static void onEvent(IQueryEvent event) {
		INSTANCE.dispatch(event);
	}

	/**
	 * Passes the supplier itself to the dispatcher, so building the event is left to the
	 * dispatcher.
	 */
	public static void onEvent(Supplier<IQueryEvent> eventSupplier) {
		INSTANCE.dispatch(eventSupplier);
	}

	public static void addHandler(final IQueryEventHandler handler) {
		INSTANCE.addEventHandler(handler);
	}

	public static void removeHandler(final IQueryEventHandler handler) {
		INSTANCE.removeEventHandler(handler);
	}

	public static void clearHandlers() {
		INSTANCE.clearEventHandlers();
	}
}
