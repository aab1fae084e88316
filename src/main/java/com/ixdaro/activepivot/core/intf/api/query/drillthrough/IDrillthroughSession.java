package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;

import java.util.Properties;

/**
 * A {@link Properties properties} bundle with a {@link IActivePivotVersion} on
 * a specific version.
 * 
 * 
 */
public interface IDrillthroughSession {

	/**
	 * @return the {@link IActivePivotVersion} which should be used for
	 *         drillthrough operations.
	 */
	IActivePivotVersion getActivePivotVersion();

	/**
	 * @return the properties this session is linked to.
	 */
	Properties getProperties();
}
