/*
 * Callback that QueryEventDispatcher registers and feeds with query events.
 */
package com.ixdaro.tech.observability.internal.query;

public interface IQueryEventHandler {

	void handle(IQueryEvent event);
}
