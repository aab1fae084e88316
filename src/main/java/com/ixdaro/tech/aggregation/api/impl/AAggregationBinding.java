package com.ixdaro.tech.aggregation.api.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;

/**
 * <strong>Abstract class for consistency.</strong>.<br/>
 *
 * <p>
 * It should be created with the arrays used for storage.
 *
 * <p>
 * Each instance should be kept as safe as possible to reinforce the developer safety. In practice
 * in any aggregation function, there are two types of writes:
 * <ol>
 * <li>Read and write the same position of different arrays. For instance it appears when
 * creating the initial state of an item (at position X into the destination array, the value from
 * position Y of the input array).
 * <li>Update an existing value (especially in vector aggregation function, when adding a value into
 * an aggregate).
 * </ol>
 * In the first case, one has to be careful not to override the source data.
 *
 * <p>
 * In the second case, the preferred approach is to mark the value to be mutated as non mutable.
 * <ul>
 * <li>When initializing the value at position X, the normal value is written into the
 * array, and mark that the object <b>is not mutable</b> (meaning
 * that if we do an update, one has to write a copy).
 * <li>When starting to aggregate into an existing position, the object already in
 * the destination is read, and if not mutable, a copy is written, before
 * aggregation.
 * </ul>
 */
public abstract class AAggregationBinding implements IAggregationBinding {

	/**
	 * Holds no state; subclasses own the input and output arrays they bind to.
	 */
	protected AAggregationBinding() {
		// NOTHING
	}

}
