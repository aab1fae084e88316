package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.function.TriFunction;

import java.util.Collection;

/**
 * Default implementation of a factory for {@link IAnalysisAggregationProcedure} from a given
 * description and a list of hierarchies.
 *
 */
public class AnalysisAggregationProcedureFactory<C> extends PluginValue
    implements IAnalysisAggregationProcedure.IFactory<C> {

  /** The key of this plugin */
  protected final String key;

  /** The factory from this plugin */
  protected final TriFunction<
          IAnalysisAggregationProcedureDescription,
          Collection<? extends IHierarchy>,
          IAggregationHierarchyCreationContext,
          IAnalysisAggregationProcedure<C>>
      factory;

  /**
   * @param key The key of the plugin
   * @param factory The factory from this plugin
   */
  public AnalysisAggregationProcedureFactory(
      String key,
      TriFunction<
              IAnalysisAggregationProcedureDescription,
              Collection<? extends IHierarchy>,
              IAggregationHierarchyCreationContext,
              IAnalysisAggregationProcedure<C>>
          factory) {
    this.key = key;
    this.factory = factory;
  }

  /**
   * Convenience method to build an {@link AnalysisAggregationProcedureFactory} from a factory of an
   * {@link IAnalysisAggregationProcedure} that sticks on exactly one hierarchy.
   */
  public static <C> AnalysisAggregationProcedureFactory<C> simple(
      final String key,
      final TriFunction<
              IAnalysisAggregationProcedureDescription,
              IHierarchy,
              IAggregationHierarchyCreationContext,
              IAnalysisAggregationProcedure<C>>
          factory) {
    // Adapts a single-hierarchy factory to the collection-based signature.
    return new AnalysisAggregationProcedureFactory<>(
        key,
        (description, infos, context) -> {
          // Exactly one hierarchy is required; an empty collection or two or more hierarchies fail
          // at creation time rather than picking one.
          if (infos.size() == 1) {
            return factory.apply(description, infos.iterator().next(), context);
          } else {
            throw new IllegalArgumentException(
                "Procedure " + description + " must have one and only one handled hierarchy");
          }
        });
  }

  @Override
  public IAnalysisAggregationProcedure<C> create(
      IAnalysisAggregationProcedureDescription description,
      Collection<? extends IHierarchy> hierarchies,
      IAggregationHierarchyCreationContext creationContext) {
    return this.factory.apply(description, hierarchies, creationContext);
  }

  @Override
  public String description() {
    // The same description is shared by every plugin key.
    return "Factory of " + IAnalysisAggregationProcedure.class.getSimpleName();
  }

  @Override
  public String key() {
    return this.key;
  }
}
