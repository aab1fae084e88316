package com.ixdaro.activepivot.core.intf.internal.postprocessing;

import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;

/**
 * Thrown when trying to add a new post-processor but another measure already has the same name.
 *
 */
public final class DuplicateMeasureNameException extends PostProcessorInitializationException {

	/** serialVersionUID */
	private static final long serialVersionUID = 60109L;

	/**
	 * Constructor.
	 * 
	 * @param measureName The measure name that was already used
	 */
	public DuplicateMeasureNameException(final String measureName) {
		// The name fills the {0} placeholder of this message pattern, so it must stay the only
		// parameter passed.
		super("Trying to add a new post-processed measure but measure name already exists : {0}", measureName);
	}

	/**
	 * Constructor.
	 */
	public DuplicateMeasureNameException() {
	}
}
