package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.lic.licensing.internal.Licensing;

import java.util.concurrent.TimeUnit;

import lombok.Value;

/**
 * The identity of a cube: its id and its description; and whether the licence lets it run.
 */
@Value
public class PivotMetadata {

	/** How long, in milliseconds, a stopping cube waits for its pending notifications. */
	public static final long STOP_WAIT_DURATION = TimeUnit.MINUTES.toMillis(1);

	/** Id of the cube. */
	String id;

	/** Description of the cube. */
	IActivePivotDescription description;

	/**
	 * @return whether the installed licence is valid, as the licensing checks it
	 */
	public boolean isLicenseValid() {
		// Nothing is cached here: each call asks the licensing again. The id and the description
		// play no part in the answer.
		return Licensing.checkLicense();
	}
}
