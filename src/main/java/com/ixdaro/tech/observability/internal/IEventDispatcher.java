package com.ixdaro.tech.observability.internal;

import java.util.function.Supplier;

/**
 * Basic stream of events defining a simple observable object.
 *
 */
public interface IEventDispatcher<E, H> {

	/**
	 * Dispatches an event to all linked handlers.
	 *
	 * @param event the event to dispatch
	 */
	void dispatch(final E event);

	/**
	 * Dispatches an event to all linked handlers.
	 *
	 * @param eventSupplier a supplier of the event to dispatch, this event will only be instantiated if the dispatcher
	 *                      has registered handlers.
	 */
	void dispatch(final Supplier<E> eventSupplier);

	/**
	 * Adds an event handler.
	 *
	 * @param handler an handler that will executed each time the event is dispatched
	 */
	void addEventHandler(final H handler);

	/**
	 * Removes an handler.
	 *
	 * @param handler the handler to be detached
	 */
	void removeEventHandler(final H handler);

	/**
	 * Removes all handlers.
	 */
	void clearEventHandlers();
}
