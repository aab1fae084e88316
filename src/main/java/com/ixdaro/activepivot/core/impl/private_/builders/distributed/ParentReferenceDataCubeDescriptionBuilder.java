/*
 * Builds the description of a data cube that takes part in a cluster. It can either start a
 * cluster definition sub-builder over the wrapped cube builder or attach a ready-made data cluster
 * definition. The ready-made path registers a result-consumer step that puts the definition on a
 * clone of the built description.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.distributed;

import com.ixdaro.activepivot.core.impl.api.description.impl.DataClusterDefinition;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IClusterDefinitionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;

public final class ParentReferenceDataCubeDescriptionBuilder implements IDataCubeDescriptionBuilder {

  protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate;

  public ParentReferenceDataCubeDescriptionBuilder(
      final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> delegate) {
    this.delegate = delegate;
  }

  @Override
  public IClusterDefinitionBuilder.IDataClusterDescriptionBuilder withClusterDefinition() {
    // The sub-builder shares the wrapped builder but gets a fresh DataClusterDefinitionBuilder on
    // each call.
    return new DelegatingDataClusterDefinitionBuilder(
        this.delegate,
        new DataClusterDefinition.DataClusterDefinitionBuilder()
    );
  }

  @Override
  public ICanBuildCubeDescription<IActivePivotInstanceDescription> withClusterDefinition(
      final IDataClusterDefinition dataClusterDefinition) {
    return this.delegate.withResultConsumer(d -> {
      // The description is cloned so that the given one is left untouched.
      try {
        final IActivePivotInstanceDescription result = d.clone();
        result.setClusterDefinition(dataClusterDefinition);
        return result;
      } catch (Throwable thrown) {
        // clone can throw a checked exception that the lambda cannot declare, and sneakyThrow
        // rethrows it as it is. The leading throw tells the compiler that this path ends, because
        // the helper never returns normally.
        throw sneakyThrow(thrown);
      }
    });
  }

  /** Rethrows any throwable without having to declare it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so the cast is never checked at runtime
    // and the original throwable, checked or not, propagates unchanged.
    throw (T) thrown;
  }
}
