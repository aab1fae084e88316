package com.ixdaro.activepivot.copper.internal.operation.function;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

import java.io.Serializable;

/**
 * Function computing a result cell from the values read at a location.
 *
 */
public interface ICopperFunction extends Serializable {

  /**
   * Get the type of the output.
   *
   * @return Type
   */
  int getOutputType();

  /**
   * Initialise the function.
   *
   * @param activePivot Active pivot instance the function is deployed from
   */
  void init(final IActivePivot activePivot);

  /**
   * Evaluate the expression.
   *
   * @param location  to evaluate
   * @param values    {@link ICopperFunction} values
   * @param context   {@link ICopperFunction} context
   * @param result to store the result of evaluation
   */
  void evaluate(
          final ILocation location,
          final IRecordReader values,
          final IContext context,
          final IWritableCell result);
}
