package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.List;

/**
 * Abstract implementation of {@link ICopperOperator} that can handle conversion to {@link ICopperFunction} with a cache.
 */
public abstract class ACopperOperator implements ICopperOperator {

  /** The internal function of this operator */
  protected ICopperFunction function;
  
  /**
   * The first call fixes the function for the life of this operator, so later calls get the same
   * instance whatever operands or output type they pass. The field is not synchronized, so two
   * threads on a fresh operator may each build one.
   */
  @Override
  public ICopperFunction toFunction(IInternalCopperContext context,
                                    List<IInternalCopperMeasure> operands,
                                    int outputType) {
    // Only a null field triggers a build, so a subclass that returns null from toFunctionIfNeeded
    // is asked again on every call.
    if (this.function == null) {
      this.function = toFunctionIfNeeded(context);
    }
    return this.function;
  }

  /**
   * Converts this operator into an {@link ICopperFunction}.
   *
   * It is only used internal and serves for caching computation. The results will be used by {@link #toFunction(IInternalCopperContext, List, int)}
   * @param context the {@link IInternalCopperContext context}
   * @return the resulting {@link ICopperFunction function}
   */
  protected abstract ICopperFunction toFunctionIfNeeded(final IInternalCopperContext context);

}
