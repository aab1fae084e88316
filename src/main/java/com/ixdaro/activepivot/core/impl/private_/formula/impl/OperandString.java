/*
 * Formula operand that returns a fixed string taken from its first parameter, for every location
 * and scope.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.List;

/**
 * Operand returning a string value.
 *
 */
public class OperandString extends AOperand {

	/** The plugin type. */
	public final static String PLUGIN_TYPE = "string";

	/** The constant data holding the string value. */
	protected final StaticOperandData<String> opData;

	/** Constructor */
	public OperandString(final IActivePivot pivotReference, final IMeasuresProvider measuresProvider, final List<String> parameters) {
		super(pivotReference, measuresProvider, parameters);
		// Only the first parameter is used; the data object is built once and shared by every
		// evaluate call.
		this.opData = new StaticOperandData<>(parameters.get(0));
	}

	@Override
	public IOperandData evaluate(final ILocation location, final IScopedAggregatesRetrievalResult scope) throws IxdaRoException {
		// Location and scope are ignored, so the same instance is returned each time.
		return this.opData;
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public String toString() {
		return super.toString() +this.opData.getValues(null);
	}

}
