/*
 * A single shared exception handler for measure initialization that never absorbs a failure and
 * reports no measure changes; reuse INSTANCE, since the constructor is private.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureInitializationExceptionHandler;

import java.util.Collections;
import java.util.Set;

/**
 * This {@link IMeasureInitializationExceptionHandler} doesn't handle any exception.
 *
 */
public class StrictMeasureInitializationExceptionHandler implements IMeasureInitializationExceptionHandler {

	/**
	 * The unique instance of the handler
	 */
	public static final StrictMeasureInitializationExceptionHandler INSTANCE =
			new StrictMeasureInitializationExceptionHandler();

	/** Private ctor to avoid instantiation. */
	private StrictMeasureInitializationExceptionHandler() {}

	@Override
	public boolean handleException(final Exception exception, final IMeasureMember measure) {
		// Neither argument is read, so any exception and any measure, null included, gets false.
		return false;
	}

	@Override
	public Set<IMeasureMember> getRemovedMeasures() {
		// No exception is ever handled here, so no measure is dropped or replaced.
		return Collections.emptySet();
	}

	@Override
	public Set<IMeasureMember> getAddedMeasures() {
		return Collections.emptySet();
	}

}
