package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

/**
 * Interface of a refinement of {@link IContinuousQueryUpdate IContinuousQueryUpdate} that retrieves
 * the event id on which it was generated.
 *
 */
public interface IContinuousQueryUpdateWithId<R> extends IContinuousQueryUpdate<R> {

	/** @return The event id on which this update has been made. */
	long getEventId();

}
