package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.List;

/**
 * Implementation of {@link IOperand} that represents a constant {@code double} value.
 */
public class OperandDouble extends AOperand {

	public static final String PLUGIN_TYPE = "double";

	/**
	 * The data associated with this operand. It stays fixed for everything during the query so it
	 * is instantiated at construction time.
	 */
	protected final StaticOperandData<Double> opData;

	/**
	 * Builds an {@link OperandDouble}.
	 * 
	 * @param pivot
	 *            The pivot to which this operand belongs.
	 * @param measuresProvider
	 *            The provider of measures to which this operand must be notified.
	 * @param parameters
	 *            The attributes describing the value of the constant.
	 *            <ul>
	 *            <li>The 1st is the {@link Double} value of the operand.</li>
	 *            </ul>
	 * @throws NumberFormatException
	 *             If no {@link Double} can be parsed.
	 */
	public OperandDouble(final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final List<String> parameters) {
		super(pivot, measuresProvider, parameters);

		// The value is parsed once here; a non-numeric parameter throws NumberFormatException at
		// construction, not at query time.
		this.opData = new StaticOperandData<>(Double.parseDouble(parameters.get(0)));
	}

	@Override
	public IOperandData evaluate(final ILocation location,
			final IScopedAggregatesRetrievalResult prefetchResults) throws IxdaRoException {
		// The same data instance is returned for every location, since the constant does not
		// depend on it or on the prefetched results.
		return this.opData;
	}

	@Override
	public String getType() {
		return OperandDouble.PLUGIN_TYPE;
	}

	@Override
	public String toString() {
		// Passing null is fine here because static data ignores the location.
		return super.toString() + this.opData.getValues(null);
	}

}
