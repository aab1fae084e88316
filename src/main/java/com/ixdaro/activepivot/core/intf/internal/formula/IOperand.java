package com.ixdaro.activepivot.core.intf.internal.formula;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.util.Set;

/** Part of a post-processor configuration: an expression on a one or several measures. */
public interface IOperand extends IExtendedPluginValue {

  /**
   * The separator between a measure name and the parameters JSON to inject in that operation.
   *
   * @see OperatorOnOneMeasureWithParameters
   */
  String PARAMETERS_SEPARATOR = "::";

  /**
   * The opening separator of the parameters JSON.
   *
   * @see OperatorOnOneMeasureWithParameters
   */
  String PARAMETERS_OPENING_SEPARATOR = "[";

  /**
   * The opening separator of the parameters JSON, escaped to be used in a regular expression.
   *
   * @see OperatorOnOneMeasureWithParameters
   */
  String PARAMETERS_OPENING_SEPARATOR_REGEX = "\\" + PARAMETERS_OPENING_SEPARATOR;

  /**
   * The closing separator of the parameters JSON.
   *
   * @see OperatorOnOneMeasureWithParameters
   */
  String PARAMETERS_CLOSING_SEPARATOR = "]";

  /**
   * The closing separator of the parameters JSON, escaped to be used in a regular expression.
   *
   * @see OperatorOnOneMeasureWithParameters
   */
  String PARAMETERS_CLOSING_SEPARATOR_REGEX = "\\" + PARAMETERS_CLOSING_SEPARATOR;

  /**
   * Returns the method to prefetch the scope used to evaluate the operation.
   *
   * @return The method to prefetch the scope used to evaluate the operation. Can be <code>null</code>.
   */
  IPrefetcher<?> getScopePrefetcher();

  /**
   * Returns all the names of the 'actual' measurements used in the computation of this operand.
   *
   * <p>Intermediate results have not been calculated yet at the time of computing the underlying
   * measures, hence they should not appear.<br>
   * For example, the arithmetic mean has two low-level transformations: {@code sum} and {@code
   * count}, which results are used to compute the actual result: {@code sum / count}.
   *
   * <table>
   * <tr><td>Operation</td><td>Underlying measures</td></tr>
   * <tr><td><code>A + B</code></td><td><code>["A", "B"]</code></td></tr>
   * </table>
   *
   * @return The measures underlying this operand.
   */
  Set<String> getUnderlyingMeasures();

  /**
   * Evaluate this operand for a given location.
   *
   * @param location Location on which to compute operand.
   * @param results The results of retrievals made by this operand.
   * @return The result for this operand at the given location.
   * @throws IxdaRoException if the evaluation fails
   */
  IOperandData evaluate(ILocation location, IScopedAggregatesRetrievalResult results)
      throws IxdaRoException;

  /**
   * Returns all the types of context values needed to compute this operand.
   *
   * @return The a set with all the types of context values this operand depends on.
   */
  Set<Class<? extends IContextValue>> getContextDependencies();
}
