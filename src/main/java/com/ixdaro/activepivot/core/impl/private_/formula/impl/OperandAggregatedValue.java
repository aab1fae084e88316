/*
 * Turns one formula parameter into an operand that reads the aggregated value of a single measure.
 * The constructor resolves the name through the measures provider, failing at once if the measure
 * is unknown. It also builds a prefetcher for that measure. At evaluation, the prefetched scope
 * result for the point is wrapped with the measure name into operand data. Context dependencies
 * are taken from the resolved measure.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Get the aggregated value of a measure.
 *
 * <p>This operand has {@link UnderlyingMeasuresPrefetcher} set up by default.
 */
public class OperandAggregatedValue extends AOperand {
  protected static final Logger logger = MessagesCore.getLogger(OperandAggregatedValue.class);
  /** The unique key of this plugin. */
  public static final String PLUGIN_TYPE = "aggregatedValue";
  /** Symbolic name of this measure in an Activepivot cube. */
  protected final String measureName;

  protected final IPrefetcher<?> scopePrefetcher;

  public OperandAggregatedValue(
      final IActivePivot pivot,
      final IMeasuresProvider measuresProvider,
      final List<String> parameters) {
    super(pivot, measuresProvider, parameters);
    // Only the first parameter is read, as the measure name; an empty parameter list makes get(0)
    // throw before any lookup.
    final IMeasureMember measure = measuresProvider.getMeasure(parameters.get(0));
    if (measure == null) {
      throw new UnknownUnderlyingMeasureRuntimeException(
          parameters.get(0),
          "Unknown aggregated value: '"
              + parameters.get(0)
              + "'. Available measures are: "
              + measuresProvider.getAllMeasureNames());
    }
    // The name stored is the one the measure member reports, not the raw parameter. The
    // prefetcher, the underlying measures and the operand data therefore all use the provider's
    // name.
    measureName = measure.getName();
    // Because this prefetcher is never null, Formula's CompiledOperand always retrieves scoped
    // aggregates and passes them to evaluate, rather than passing a null scope.
    scopePrefetcher = new UnderlyingMeasuresPrefetcher(measuresProvider, measureName);
  }

  @Override
  public IPrefetcher<?> getScopePrefetcher() {
    return scopePrefetcher;
  }

  /** It supports CompiledOperands: if an operand is used in a formula. */
  @Override
  public IOperandData evaluate(
      final ILocation pointLocation, final IScopedAggregatesRetrievalResult scope)
      throws IxdaRoException {
    // Needs a non-null scope. The result is read at the point location, restricted by the cube
    // filter of the pivot's current context.
    return new OperandAggregatedValueData(scope.getResult(pointLocation,
        CubeFilter.getFromContext(pivotReference.get().getContext())), measureName);
  }

  @Override
  public Set<String> getUnderlyingMeasures() {
    return Collections.singleton(measureName);
  }

  @Override
  public Set<Class<? extends IContextValue>> getContextDependencies() {
    final IMeasureMember measure = getMeasure(measureName);
    // Returns null rather than an empty set; Formula.getContextDependencies skips operands whose
    // dependencies are null.
    if (null == measure) {
      logger.log(Level.WARNING, "Formula operand could not find a measure with name " + measureName);
      return null;
    }
    return measure.getContextDependencies();
  }

  @Override
  public String getType() {
    return PLUGIN_TYPE;
  }

  @Override
  public String toString() {
    return super.toString() + "[" + measureName + "]";
  }
}
