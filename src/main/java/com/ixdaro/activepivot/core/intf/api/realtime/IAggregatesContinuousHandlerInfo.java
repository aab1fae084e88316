package com.ixdaro.activepivot.core.intf.api.realtime;

/** Information about an aggregates continuous handler. */
public interface IAggregatesContinuousHandlerInfo {

	/** @return plugin key */
	String getPluginKey();

	/** @return stream key associated with the handler. */
	String getStreamKey();

}
