package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;

/** Creates the {@link ILocationConverter} of each version of a cube. */
public interface ILocationConverterFactory {

	/**
	 * @param pivotVersion a version of a cube
	 * @return the converter of the locations of that version
	 */
	ILocationConverter createLocationConverter(IActivePivotVersion pivotVersion);

}
