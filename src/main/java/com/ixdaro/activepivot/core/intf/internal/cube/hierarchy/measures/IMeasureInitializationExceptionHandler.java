/*
 * Contract for handling exceptions raised while initializing a measure, returning a boolean per
 * exception and exposing the sets of measures removed and added.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;

import java.util.Set;

public interface IMeasureInitializationExceptionHandler {
	boolean handleException(Exception e, IMeasureMember measure);

	Set<IMeasureMember> getRemovedMeasures();

	Set<IMeasureMember> getAddedMeasures();
}
