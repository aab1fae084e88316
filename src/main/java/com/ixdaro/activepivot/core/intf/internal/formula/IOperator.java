package com.ixdaro.activepivot.core.intf.internal.formula;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.List;

/** Part of a post-processor configuration: an {@link IPluginValue} describing an operator. */
public interface IOperator extends IPluginValue {

  /**
   * Applies this operator on the given arguments.
   *
   * @param arguments The list of aggregated values this operator is applied on
   * @return The list of values resulting from applying this operator on the list of properties
   * @throws IxdaRoException if something goes wrong during evaluation.
   */
  List<Object> evaluate(List<Object> arguments) throws IxdaRoException;

  /**
   * Returns the number of operands this operator applies on.
   *
   * @return the number of operands this operator applies on.
   */
  int getNbOfOperands();
}
