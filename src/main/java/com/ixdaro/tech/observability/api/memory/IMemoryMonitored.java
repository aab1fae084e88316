package com.ixdaro.tech.observability.api.memory;

/** Interface for objects that can be memory monitored. */
public interface IMemoryMonitored {

	/**
	 * Gets the statistics about the memory consumption.
	 *
	 * @return the memory statistics
	 */
	public IMemoryStatistic getMemoryStatistic();
}
