package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;

/**
 * Operand implementation to return a null value.
 *
 */
public class OperandNull extends AOperand {

	/** The plugin associated to this operator. */
	public final static String PLUGIN_TYPE = "null";

	/** The constant data holding a single null value. */
	protected final StaticOperandData<Void> opData;
	
	/**
	 * Constructor
	 * 
	 * @param pivotReference 	pivot reference
	 * @param measuresProvider measures provider
	 * @param parameters parameters
	 */
	public OperandNull(final IActivePivot pivotReference, final IMeasuresProvider measuresProvider, final List<String> parameters) {
		super(pivotReference, measuresProvider, parameters);
		// The operand is a single null element, so evaluation yields a one-element list holding
		// null rather than an empty list.
		this.opData = new StaticOperandData<Void>(Collections.<Void>singletonList(null));
	}

	@Override
	public IOperandData evaluate(final ILocation location, final IScopedAggregatesRetrievalResult scope) throws IxdaRoException {
		// The same data instance is returned for every location and scope, since the value never
		// changes.
		return this.opData;
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public String toString() {
		// The location argument is ignored by constant data, so null is passed only to read the
		// stored value.
		return super.toString() +this.opData.getValues(null);
	}
}
