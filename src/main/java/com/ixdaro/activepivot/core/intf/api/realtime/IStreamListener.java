package com.ixdaro.activepivot.core.intf.api.realtime;

import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * Listener of a streaming service. Registered in this listener, all the queries linked with an
 * {@link com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot} associated with an
 * {@link IStream} will be managed.
 *
 */
public interface IStreamListener {

	/**
	 * Method called when a new event is received from a version manager.
	 *
	 * @param stream the stream from which the event comes from.
	 * @param event the value of the event.
	 * @param epoch The epoch associated with the event.
	 * @return success of the handle of the event.
	 */
	<EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch);

	/**
	 * Callback called when this listener is unregistered from a stream. Does nothing by default but
	 * subclasses can override it.
	 */
	default void unregistered() {
		// nothing to do here
	}

}
