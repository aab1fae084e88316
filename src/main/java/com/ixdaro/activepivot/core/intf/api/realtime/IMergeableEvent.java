package com.ixdaro.activepivot.core.intf.api.realtime;

/**
 * This interface is implemented by classes that can be aggregate in a single event. This process
 * should associative, i.e. the order in which template objects are merged should not matter.
 *
 */
public interface IMergeableEvent<T> {

	/**
	 * Defines the merge of this event with another event.
	 *
	 * @param another the candidate that will be merged in this.
	 * @return the result of the merger.
	 */
	T mergeEvents(T another);

}
