/*
 * Supplies a member property evaluator for a given internal axis hierarchy passed as the only
 * argument.
 */
package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IInternalAxisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;

public interface IMemberPropertyEvaluatorProvider {

  IMemberPropertyEvaluator getEvaluator(IInternalAxisHierarchy hierarchy);
}
