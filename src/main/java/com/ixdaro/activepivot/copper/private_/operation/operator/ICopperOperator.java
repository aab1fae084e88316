package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Collection;
import java.util.List;

/**
 * Interface implemented by all API elements able to apply operations to measures in a location context.
 */
public interface ICopperOperator {

  /** Constant for the method {@link #toFunction(IInternalCopperContext, List, int)} representing no known output type*/
  int NO_OUTPUT_TYPE_SUGGESTED = -1;

  /**
   * Converts this operator into an {@link ICopperFunction}.
   *
   * @param context the {@link IInternalCopperContext context}
   * @param operands the {@link IInternalCopperMeasure operands}
   * @param suggestedOutputType the suggested output type of the operator. It can be {@link #NO_OUTPUT_TYPE_SUGGESTED} if no type is suggested.
   * @return the resulting {@link ICopperFunction function}
   */
  ICopperFunction toFunction(final IInternalCopperContext context,
                             List<IInternalCopperMeasure> operands,
                             int suggestedOutputType);

  /**
   * @return The name of this operator, by default derived from the class name.
   */
  default String name() {
    // Default name is the lowercased part of the simple name before the first "Operator". For
    // example, "LevelValueOperator" gives "levelvalue".
    String simpleName = getClass().getSimpleName();
    int index = simpleName.indexOf("Operator");
    // Uses greater than zero, not zero or more, so a class named "Operator" or one starting with
    // it keeps its full simple name. So does a name without "Operator" in it.
    if (index > 0) {
      return simpleName.substring(0, index).toLowerCase();
    }
    return simpleName;
  }

  /**
   * @return The {@link HierarchyIdentifier hierarchies} needed to compute the function with the given operands.
   */
  Collection<HierarchyIdentifier> getHierarchyDependencies();

  /**
   * Throws an exception if this operator is not valid.
   */
  void validate(IInternalCopperContext context);
}
