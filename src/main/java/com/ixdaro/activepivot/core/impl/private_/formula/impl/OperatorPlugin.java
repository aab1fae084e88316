/*
 * Registers the basic formula operators in a Plugin of IOperator; creating it adds twelve operator
 * instances, one per class listed.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.internal.formula.IOperator;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

/**
 * Plugin with all basic operators.
 *
 */
public class OperatorPlugin extends Plugin<IOperator> {

	/**
	 * Constructor.
	 */
	public OperatorPlugin() {
		super();
		// Each operator is created once here and kept by the plugin, so evaluate runs on that
		// shared instance for every formula that uses it.
		this.add(new OperatorAdd());
		this.add(new OperatorAggregation());
		this.add(new OperatorConcatenation());
		this.add(new OperatorDisaggregation());
		this.add(new OperatorDivide());
		this.add(new OperatorTernaryDivide());
		this.add(new OperatorMinus());
		this.add(new OperatorMultiply());
		this.add(new OperatorSubVector());
		this.add(new OperatorPercentile());
		this.add(new OperatorAbsoluteValue());
		this.add(new OperatorSquareRoot());
	}

}
