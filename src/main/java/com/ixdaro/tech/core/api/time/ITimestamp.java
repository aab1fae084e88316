package com.ixdaro.tech.core.api.time;

import java.io.Serializable;
import java.util.Date;

/**
 * Offers an in-memory representation of time as a comparable timestamp since the epoch.
 * <p>
 * See ITime
 *
 */
public interface ITimestamp extends Comparable<ITimestamp>, Serializable, ITime {

	/**
	 * Returns a new date representing this instance.
	 *
	 * @return new date instance.
	 */
	public Date getDate();
}
