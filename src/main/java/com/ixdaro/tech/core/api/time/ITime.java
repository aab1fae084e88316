package com.ixdaro.tech.core.api.time;

import java.io.Serializable;

/**
 * Offers an in-memory representation of time as time stamp in unit *since the epoch*.
 *
 */
public interface ITime extends Serializable {

	/**
	 * Retrieves the time since the epoch.
	 *
	 * @return time in unit of time
	 */
	long getTime();

}
