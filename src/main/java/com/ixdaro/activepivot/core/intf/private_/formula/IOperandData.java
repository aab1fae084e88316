package com.ixdaro.activepivot.core.intf.private_.formula;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.List;

/**
 * List of generic objects corresponding to the value of an operand at each location where the
 * formula has to be evaluated.
 *
 */
public interface IOperandData {
	/**
	 * Returns the values of the operand for the given location.
	 */
	List<Object> getValues(ILocation location);
}
