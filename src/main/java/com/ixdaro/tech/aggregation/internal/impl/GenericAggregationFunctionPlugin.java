package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.core.internal.registry.impl.VariablePlugin;

/**
 * {@link VariablePlugin} of the aggregation functions: it holds one instance of each function of
 * this package, under its key. The percentile function is a variable plugin value, whose key
 * also carries its parameters.
 */
public class GenericAggregationFunctionPlugin extends VariablePlugin<IGenericAggregationFunction> {

	/** Constructor registering the aggregation functions. */
	public GenericAggregationFunctionPlugin() {
		super();
		// One instance of each function is registered under the key it returns. The distinct
		// counts with and without history, and the min and max variants, are registered side by
		// side under distinct keys.
		add(new ApproxDistinctCountFunction());
		add(new AvgFunction());
		add(new ComparableMaxFunction());
		add(new CopyFunction());
		add(new CountFunction());
		add(new DistinctCountFunction());
		add(new DistinctCountHistoryFunction());
		add(new GrossSumFunction());
		add(new LongFunction());
		add(new MaxFunction());
		add(new MaxAppendOnlyFunction());
		add(new MaxHistoryFunction());
		add(new MedianFunction());
		add(new MinFunction());
		add(new MinAppendOnlyFunction());
		add(new MinHistoryFunction());
		add(new PercentileFunction());
		add(new ShortFunction());
		add(new SingleValueFunction());
		add(new SquareSumFunction());
		add(new SumFunction());
		add(new SumProductFunction());
		add(new TimestampFunction());
	}

}
