package com.ixdaro.activepivot.core.intf.internal.context;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;

import java.util.Collection;

/**
 * Specific context used by ActivePivot internal services.
 *
 */
public interface IActivePivotContext extends IContext {

  /**
   * Computes a context where any measure filter for measures not contained in given base measure
   * names has been translated into equivalent filter on input fields to allow aggregation of base
   * measures only. Measure filters for actual measures of the selection will be kept untouched.
   *
   * @param baseMeasureNames names of the base measures that will be used in the context.
   * @param measuresProvider the measures provider service used to retrieve the Measure
   *     implementations for calculated measures.
   * @param selection the query selection that will be used with this context.
   * @return the translated context.
   */
  IContextSnapshot computeMeasureFilteredContext(
      final Collection<String> baseMeasureNames,
      final IMeasuresProvider measuresProvider,
      final Collection<? extends IAnalysisAggregationProcedure<?>> selection);

  /**
   * Computes a context where any measure filter for measures not contained in given base measure
   * names has been translated into equivalent filter on input fields to allow aggregation of base
   * measures only. Measure filters for actual measures of the selection will be kept untouched.
   *
   * @param baseMeasureNames names of the base measures that will be used in the context.
   * @param measuresProvider the measures provider service used to retrieve the Measure
   *     implementations for calculated measures.
   * @param selection the query selection that will be used with this context.
   * @param result the result cellset to reuse. May be <code>null</code>, in which case a new such
   *     result is to be returned. If provided, the result will be <code>null</code> if no new
   *     context is created, and the given instance if a new context is created. A non <code>null
   *     </code> result is not necessarily a new object.
   * @return the translated context.
   */
  IContextSnapshot computeMeasureFilteredContext(
      final Collection<String> baseMeasureNames,
      final IMeasuresProvider measuresProvider,
      final Collection<? extends IAnalysisAggregationProcedure<?>> selection,
      final IContextSnapshot result);

  /**
   * Creates a clone of this context where the shared context values have been cleared and all
   * shared values are now considered as private, including security values. This is used when
   * caching a snapshot to avoid shared-context values not having been discarding upon query
   * completion clutter the cached context.
   *
   * @return a context clone without any shared value.
   */
  IActivePivotContext spawnWithoutSharedContext();
}
