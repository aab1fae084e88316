package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;

/**
 * The last step of the builder of a user-defined aggregate function over measures, which are read
 * at leaf levels and aggregated above them.
 */
public interface CopperUserDefinedAggregateFunctionOnMeasuresBuilder {

  /** Step choosing the leaf levels, then the result. */
  interface CopperUserDefinedAggregateFunctionOnMeasuresBuilderToTerminate {

    /**
     * @param leafLevels the levels at which the measures are read
     * @return the step computing the result
     */
    CopperUserDefinedAggregateFunctionBuilder.CopperUserDefinedAggregateFunctionBuilderToTerminate per(
        CopperLevel... leafLevels);
  }
}
